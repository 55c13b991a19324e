/*
 * Keeps pending permission callbacks in a static map keyed by the request's start time in
 * nanoseconds. requestPermissions stores the callback and starts PermissionActivity with the names
 * and the key; that activity later calls finishRequest or cancelRequest, which take the callback
 * out of the map and call it. Both synchronized methods lock the class, so storing and removing do
 * not interleave.
 */
package app.permission.ui;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import com.github.dfqin.grantor.PermissionActivity;

import java.util.HashMap;

/**
 * Checks permissions, and asks for missing ones through PermissionActivity. The callback waits in
 * callbacks under the request's key until PermissionActivity reports the answer.
 */
public class PermissionHelper {
    public static final HashMap<String, PermissionCallback> callbacks = new HashMap<>();

    /**
     * Stops at the first permission not granted; an empty array returns true.
     */
    public static boolean hasPermissions(Context ctx, String[] permissions) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(ctx, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public static synchronized void requestPermissions(Context ctx, PermissionCallback callback, String[] permissions) {
        String key = String.valueOf(System.nanoTime());
        callbacks.put(key, callback);
        Intent intent = new Intent(ctx, PermissionActivity.class);
        intent.putExtra("permission", permissions);
        intent.putExtra("key", key);
        ctx.startActivity(intent);
    }

    public static synchronized void finishRequest(PermissionActivity activity, boolean granted) {
        // Removing the entry means a second finish for the same key calls nothing, and an unknown
        // key still finishes the activity.
        PermissionCallback callback = callbacks.remove(activity.key);
        if (callback != null) {
            if (granted) {
                callback.onPermissionGranted(activity.permissions);
            } else {
                callback.onPermissionDenied(activity.permissions);
            }
        }
        activity.finish();
    }

    public static void cancelRequest(PermissionActivity activity) {
        finishRequest(activity, false);
    }
}
