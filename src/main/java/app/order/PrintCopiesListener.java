/*
 * Confirm handler for the copy-count dialog. It applies the static printCopies value set by
 * CopyCountListener to PrinterManager, saves the printer config and toasts the count; for example,
 * 2 gives "每个订单打印2份".
 */
package app.order;

import android.content.DialogInterface;
import android.widget.Toast;

import com.e.hds.ItemListActivity;

import app.printer.PrinterManager;
import app.text.XmlStringHelper;

public class PrintCopiesListener implements DialogInterface.OnClickListener {

    public PrintCopiesListener(ItemListActivity itemListActivity) {

    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        PrinterManager.setCopies(ItemListActivity.printCopies);
        PrinterManager.saveConfig();
        Toast.makeText(ItemListActivity.instance,
                XmlStringHelper.newBuilder("每个订单打印").append(ItemListActivity.printCopies).append("份")
                .toString(), Toast.LENGTH_LONG).show();
    }
}
