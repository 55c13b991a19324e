/*
 * Shared helpers for the printing tests. openOrders signs in and waits for order details, row
 * scrolls a row into place and returns its view, and setWifi fills in the Wi-Fi printer dialog.
 * unreachablePrinter selects and saves a Bluetooth printer while Bluetooth is off. The @After step
 * resets the static receipt connection, copy count and WorkService's printing and known order ids,
 * so one test's prints don't leak into the next.
 */
package com.e.hds;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.e.hds.service.WorkService;

import org.junit.After;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import app.order2.OrderManager;
import app.printer.PrinterManager;
import app.printer.ReceiptPrinter;

/** The steps the printing tests share; clears the printing statics. */
public abstract class PrintingTestBase extends AppTestBase {
    /**
     * Receipts are GBK-encoded, so the tests decode printer bytes with this charset to search for
     * text.
     */
    static final Charset GBK = Charset.forName("GBK");

    @After
    public void resetPrinting() {
        ReceiptPrinter.connection = null;
        ItemListActivity.printCopies = 1;
        WorkService.printingIds.clear();
        WorkService.knownOrderIds.clear();
    }

    /** Signs in, opens the order list and waits until its first three rows have their details. */
    static ItemListActivity openOrders() throws Exception {
        signIn();
        ItemListActivity activity = startApp();
        waitFor("order details", () -> OrderManager.getOrderCount() > 2
                && OrderManager.containsOrder(OrderManager.getOrder(2).orderNo));
        return activity;
    }

    static View row(ItemListActivity activity, int pos) {
        RecyclerView list = activity.findViewById(R.id.item_list);
        // Scrolls to the position and idles the main looper so its holder is bound; for an unbound
        // position the holder lookup returns null.
        list.scrollToPosition(pos);
        shadowOf(Looper.getMainLooper()).idle();
        return list.findViewHolderForAdapterPosition(pos).itemView;
    }

    /** A selected Bluetooth printer that cannot be reached: Bluetooth is off. */
    static void unreachablePrinter() {
        // Bluetooth is off, yet BT-1 is selected and saved, so prints are aimed at a printer that
        // cannot be reached.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        PrinterManager.setPrinters(new ArrayList<>(List.of(new PrinterManager.BluetoothPrinter("BT-1", "00:11:22:33:44:01", true))));
        PrinterManager.saveConfig();
    }

    /** The user's Wi-Fi printer dialog: menu, "ip:port", 确定. */
    static void setWifi(ItemListActivity activity, String value) {
        shadowOf(activity).clickMenuItem(R.id.menu_set_wifi);
        ((EditText) shadowOf(dialog()).getView()).setText(value);
        confirm("设置wifi打印机");
    }
}
