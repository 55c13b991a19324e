package com.e.hds;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;

import java.util.Arrays;

import app.order2.OrderManager;
import app.printer.PrinterManager;
import stubs.WifiPrinterStub;

public class PrintFromOrderRowTest extends PrintingTestBase {
    static String xpText(View row) {
        return ((TextView) row.findViewById(R.id.ol_xpok)).getText().toString();
    }

    static void print(ItemListActivity activity, int pos) {
        row(activity, pos).findViewById(R.id.ol_printer).performClick();
        confirm("确定打印小票吗？");
    }

    @Test
    public void printsReceiptFromRowAndReportsFailures() throws Exception {
        WifiPrinterStub printer = WifiPrinterStub.start(0);
        ItemListActivity activity = openOrders();
        setWifi(activity, "127.0.0.1:" + printer.port());
        String did = OrderManager.getOrder(2).orderNo;  // #15, with a note
        View row = row(activity, 2);
        assertEquals("未打印", xpText(row));
        synchronized (PrinterManager.class) {  // keeps the print in progress
            print(activity, 2);
            row.findViewById(R.id.ol_printer).performClick();
            assertToast("正在打印订单，稍后再试");
        }
        waitFor("printed on the server", () -> server.order(did).optInt("xpok") == 1);
        assertFalse(server.printQueue().contains(did));
        waitFor("row printed", () -> xpText(row(activity, 2)).isEmpty());

        byte[] bytes = printer.received();
        // ESC @ and GS ! first, ESC d 4 (feed) last, centring and bold on the way
        assertArrayEquals(new byte[] {0x1B, 0x40, 0x1D, 0x21, 0x11}, Arrays.copyOf(bytes, 5));
        assertArrayEquals(new byte[] {0x1B, 0x64, 0x04}, Arrays.copyOfRange(bytes, bytes.length - 3, bytes.length));
        String text = new String(bytes, GBK);
        assertTrue(text.contains("\u001ba\u0001") && text.contains("\u001bE\u0001"));
        int at = 0;
        for (String part : new String[] {"#15 示例商家", "示例便利店", "备注：多给两个袋子",
                "可乐 - 330ml", "x2", "￥6\n", "饼干", "x1", "￥8\n", "配送费", "￥4.00", "用户付款", "￥18.00",
                "地址：示例路88号1栋1602", "顾客：林*（138****0015）", "单号：" + did,
                "下单：" + server.order(did).getString("ct")}) {
            int next = text.indexOf(part, at);
            assertTrue("'" + part + "' after position " + at + " in\n" + text, next >= at);
            at = next + part.length();
        }

        // the Wi-Fi printer is still set but can't be reached, then there is no printer at all:
        // neither counts as printed
        printer.stop();
        String did1 = OrderManager.getOrder(1).orderNo;
        print(activity, 1);
        waitForToast("打印失败，请检查打印机是否正常工作");
        assertEquals(0, server.order(did1).getInt("xpok"));
        assertEquals("未打印", xpText(row(activity, 1)));
        setWifi(activity, "");
        String did0 = OrderManager.getOrder(0).orderNo;
        print(activity, 0);
        waitForToast("打印失败，请检查打印机是否正常工作");
        assertEquals(0, server.order(did0).getInt("xpok"));
        assertEquals("未打印", xpText(row(activity, 0)));

        OrderManager.getOrder(2).items = null;  // an order without its details
        print(activity, 2);
        waitForToast("打印失败，数据不完整，稍后再试");
    }
}
