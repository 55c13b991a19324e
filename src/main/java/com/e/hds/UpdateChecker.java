/*
 * Asks the server whether a newer build exists and, if one does, shows the upgrade dialog. run
 * deletes the cached apk named after the installed versionCode (for example 12.apk), posts that
 * versionCode as ver, and on a reply with code 0 posts an UpgradeDialogTask carrying the reply's
 * url and ver to ItemListActivity.mainHandler, which runs it to build the dialog.
 */
package com.e.hds;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import app.network.util.NetworkUtils;

import org.json.JSONObject;

public class UpdateChecker implements Runnable
{
    public final ItemListActivity activity;
    
    public UpdateChecker(final ItemListActivity activity) {
        this.activity = activity;
    }
    
    @Override
    public void run() {
        try {
            final PackageManager packageManager = this.activity.getPackageManager();
            final PackageInfo packageInfo = packageManager.getPackageInfo(this.activity.getPackageName(), 0);
            NetworkUtils.deleteFile(ItemListActivity.instance.getCacheDir(), packageInfo.versionCode + ".apk");
            final JSONObject jsonObject = new JSONObject();
            jsonObject.put("ver", packageInfo.versionCode);
            final JSONObject result = new JSONObject(NetworkUtils.httpPost("https://api.example/s/aph/check/update", jsonObject.toString()));
            if (result.getInt("code") == 0) {
                final String apkUrl = result.getString("url");
                final String version = result.getString("ver");
                ItemListActivity.mainHandler.post(new UpgradeDialogTask(this, apkUrl, version));
            }
        }
        catch (Exception ex) {
            // Any other code, or any exception from the lookup, network or JSON, ends with only
            // this line; the empty-string concatenation turns a null message into the text null,
            // because Log rejects a null message.
            Log.d("ERROR", "" + ex.getMessage());
        }
    }
}
