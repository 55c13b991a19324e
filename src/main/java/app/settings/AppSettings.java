/*
 * Keeps the session token, shop id and privacy-consent flag in static fields, persisted in the
 * "conf.ss" SharedPreferences file under the keys "ss", "shopid" and "pri". loadSettings fills the
 * fields, with empty strings and false when nothing is stored, and saveSettings writes all three
 * back in one commit. The setters change memory only, so a change survives a restart only after
 * saveSettings. Every accessor synchronizes on the class, but the fields are public and can also
 * be reached directly.
 */
package app.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

public class AppSettings {

    public static String shopId = "";
    public static String session = "";
    public static boolean privacyAccepted = false;

    public static synchronized void loadSettings(Context context)
    {
        try {
            SharedPreferences pref = context.getSharedPreferences("conf.ss", Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
            session = pref.getString("ss", "");
            shopId = pref.getString("shopid", "");
            privacyAccepted = pref.getBoolean("pri", false);
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public static synchronized void setShopId(String id)
    {
        shopId = id;
    }

    public static synchronized void setPrivacyAccepted(boolean ok)
    {
        privacyAccepted = ok;
    }

    public static synchronized boolean isPrivacyAccepted()
    {
        return privacyAccepted;
    }

    public static synchronized String getShopId() { return shopId; }

    public static synchronized void saveSettings(Context context)
    {
        try {
            SharedPreferences userDetails = context.getSharedPreferences("conf.ss", Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
            SharedPreferences.Editor edit = userDetails.edit();
            edit.putString("ss", session);
            edit.putString("shopid", shopId);
            edit.putBoolean("pri", privacyAccepted);
            // commit writes synchronously and returns false on failure, which is only logged.
            if (!edit.commit()) {
                Log.d("[SharedPreferences]", "commit conf failed");
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public static synchronized void setSession(String s)
    {
        session = s;
    }

    public static synchronized String getSession() { return session; }

    /**
     * An empty session string means no session is held, which is also what loadSettings yields
     * when nothing was saved.
     */
    public static synchronized boolean hasSession() { return session.length() > 0; }
}
