/*
 * Builds and shows the upgrade dialog on ItemListActivity.instance when the handler runs it. Back
 * and outside touches cannot dismiss it, so the user must press a button: confirm hands this task
 * to BrowserOpenListener, which reads url and version from it, and cancel only closes the dialog.
 */
package com.e.hds;

import android.app.AlertDialog;

public class UpgradeDialogTask implements Runnable
{
    public final String url;
    public final String version;
    public final UpdateChecker updateChecker;
    
    public UpgradeDialogTask(final UpdateChecker updateChecker, final String url, final String version) {
        this.updateChecker = updateChecker;
        this.url = url;
        this.version = version;
    }
    
    @Override
    public void run() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(ItemListActivity.instance);
        builder.setCancelable(false);
        builder.setTitle("\u5f53\u524d\u5e94\u7528\u9700\u8981\u5347\u7ea7\uff0c\u662f\u5426\u5347\u7ea7\uff1f");
        builder.setPositiveButton("\u786e\u5b9a", new BrowserOpenListener(this)).setNegativeButton("\u53d6\u6d88", null);
        builder.show();
    }
}
