/*
 * The request runs in steps spread over lifecycle calls. onCreate reads the names and key from the
 * intent; the first onResume either finishes at once when everything is already granted or asks
 * the system; onRequestPermissionsResult finishes on a full grant or shows the dialog; and after
 * the settings page, the next onResume checks again. Every outcome goes through PermissionHelper,
 * which calls the callback and finishes this activity.
 */
package com.github.dfqin.grantor;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import app.permission.ui.CancelClickListener;
import app.permission.ui.PermissionHelper;
import app.permission.ui.SettingsClickListener;

/**
 * Asks the system for the permissions in the "permission" extra and reports the answer to the
 * callback that PermissionHelper keeps under the "key" extra. A refusal shows the
 * missing-permission dialog: cancel reports the refusal, settings opens the app's settings page.
 */
public class PermissionActivity extends AppCompatActivity {
    public static final int REQUEST_CODE = 64;
    public String[] permissions;
    public String key;
    /**
     * Set on the first resume, so later resumes, such as the one after the system prompt closes,
     * do not ask again.
     */
    public boolean requested = false;
    /**
     * Set by openAppSettings just before leaving and cleared by the next onResume, so only that
     * resume checks again.
     */
    public boolean inSettings = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        permissions = getIntent().getStringArrayExtra("permission");
        key = getIntent().getStringExtra("key");
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!requested) {
            requested = true;
            if (PermissionHelper.hasPermissions(this, permissions)) {
                PermissionHelper.finishRequest(this, true);
            } else {
                ActivityCompat.requestPermissions(this, permissions, REQUEST_CODE);
            }
        } else if (inSettings) {
            // back from the settings page
            inSettings = false;
            if (PermissionHelper.hasPermissions(this, permissions)) {
                PermissionHelper.finishRequest(this, true);
            } else {
                // Still missing after settings: the same dialog appears again, so the user can
                // retry or cancel.
                showMissingPermissionDialog();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] names, int[] results) {
        super.onRequestPermissionsResult(requestCode, names, results);
        if (requestCode != REQUEST_CODE) return;
        // Starts false for an empty result array, which the system gives when the request is
        // interrupted, so that case counts as refused. Example: results GRANTED, DENIED give true,
        // then true, then false.
        boolean granted = results.length > 0;
        for (int result : results) {
            granted &= result == PackageManager.PERMISSION_GRANTED;
        }
        if (granted) {
            PermissionHelper.finishRequest(this, true);
        } else {
            showMissingPermissionDialog();
        }
    }

    public void showMissingPermissionDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setTitle("帮助");
        builder.setMessage("当前应用缺少必要权限。请点击\"设置\"-\"权限\"-打开所需权限。");
        builder.setNegativeButton("取消", new CancelClickListener(this));
        builder.setPositiveButton("设置", new SettingsClickListener(this));
        builder.show();
    }

    /**
     * Opens this app's settings page, where the user can grant the permissions.
     */
    public static void openAppSettings(PermissionActivity activity) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.parse("package:" + activity.getPackageName()));
        activity.inSettings = true;
        activity.startActivity(intent);
    }
}
