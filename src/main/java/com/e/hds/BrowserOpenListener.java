/*
 * Handles the confirm button of the upgrade dialog. It tries to open the update URL in an app
 * picked from a chooser; if no app can view the URL, or starting one throws, it falls back to
 * ItemListActivity.downloadApk with the same URL and version, reached through the
 * UpgradeDialogTask and its UpdateChecker.
 */
package com.e.hds;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

public class BrowserOpenListener implements DialogInterface.OnClickListener
{
    public final UpgradeDialogTask upgradeDialogTask;
    
    @Override
    public void onClick(final DialogInterface dialogInterface, final int which) {
        final Context context = ItemListActivity.instance;
        final String url = this.upgradeDialogTask.url;
        boolean browserOpened = false;
        try {
            final Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            // resolveActivity returns null when nothing can handle the URI, which avoids the
            // ActivityNotFoundException that startActivity would throw.
            if (intent.resolveActivity(context.getPackageManager()) != null) {
                context.startActivity(Intent.createChooser(intent, "\u8bf7\u9009\u62e9\u6d4f\u89c8\u5668"));
                browserOpened = true;
            }
            else {
                Toast.makeText(context.getApplicationContext(), "\u8bf7\u4e0b\u8f7d\u6d4f\u89c8\u5668", Toast.LENGTH_SHORT).show();
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        // no browser available: download the apk directly
        if (!browserOpened) {
            this.upgradeDialogTask.updateChecker.activity.downloadApk(this.upgradeDialogTask.url, this.upgradeDialogTask.version);
        }
    }
    
    public BrowserOpenListener(final UpgradeDialogTask upgradeDialogTask) {
        this.upgradeDialogTask = upgradeDialogTask;
    }
}
