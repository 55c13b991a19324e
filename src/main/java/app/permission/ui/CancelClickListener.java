/*
 * Dialog button listener that, whichever button is pressed, passes its stored PermissionActivity
 * to PermissionHelper.cancelRequest.
 */
package app.permission.ui;

import android.content.DialogInterface;

import com.github.dfqin.grantor.PermissionActivity;

public class CancelClickListener implements DialogInterface.OnClickListener {
    public final PermissionActivity activity;

    public CancelClickListener(PermissionActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

        PermissionHelper.cancelRequest(activity);
    }
}
