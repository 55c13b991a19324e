package app.permission.ui;

import android.content.DialogInterface;

import com.github.dfqin.grantor.PermissionActivity;

public class SettingsClickListener implements DialogInterface.OnClickListener {
    public final PermissionActivity activity;

    public SettingsClickListener(PermissionActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The button pressed is ignored, and every click opens the app's settings page.
        PermissionActivity.openAppSettings(activity);
    }
}
