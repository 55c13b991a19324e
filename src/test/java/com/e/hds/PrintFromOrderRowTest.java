package com.e.hds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;

import app.order2.OrderManager;
import app.printer.PrinterManager;
import stubs.WifiPrinterStub;

public class PrintFromOrderRowTest extends PrintingTestBase {
    static String xpText(View row) {
        return ((TextView) row.findViewById(R.id.ol_xpok)).getText().toString();
    }

    @Test
    public void printsFromRowAndReportsFailures() throws Exception {
        WifiPrinterStub printer = WifiPrinterStub.start(0);
        ItemListActivity activity = openOrders();
        setWifi(activity, "127.0.0.1:" + printer.port());
        String did = OrderManager.getOrder(0).orderNo;
        View row = row(activity, 0);
        assertEquals("未打印", xpText(row));
        synchronized (PrinterManager.class) {  // keeps the print in progress
            row.findViewById(R.id.ol_printer).performClick();
            confirm("确定打印小票吗？");
            row.findViewById(R.id.ol_printer).performClick();
            assertToast("正在打印订单，稍后再试");
        }
        waitFor("printed on the server", () -> server.order(did).optInt("xpok") == 1);
        assertFalse(server.printQueue().contains(did));
        assertTrue(new String(printer.received(), GBK).contains("单号：" + did));
        waitFor("row printed", () -> xpText(row(activity, 0)).isEmpty());

        printer.stop();
        setWifi(activity, "");
        unreachablePrinter();
        String did1 = OrderManager.getOrder(1).orderNo;
        row(activity, 1).findViewById(R.id.ol_printer).performClick();
        confirm("确定打印小票吗？");
        waitForToast("打印失败，请检查打印机是否正常工作");
        assertEquals(0, server.order(did1).getInt("xpok"));
        assertEquals("未打印", xpText(row(activity, 1)));

        OrderManager.getOrder(2).items = null;  // an order without its details
        row(activity, 2).findViewById(R.id.ol_printer).performClick();
        confirm("确定打印小票吗？");
        waitForToast("打印失败，数据不完整，稍后再试");
    }
}
