package com.e.hds;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Arrays;

import app.order2.OrderManager;
import stubs.WifiPrinterStub;

public class ReceiptTest extends PrintingTestBase {
    @Test
    public void receiptReadBackFromWifiPrinter() throws Exception {
        WifiPrinterStub printer = WifiPrinterStub.start(0);
        try {
            ItemListActivity activity = openOrders();
            setWifi(activity, "127.0.0.1:" + printer.port());
            String did = OrderManager.getOrder(2).orderNo;  // #15, with a note
            row(activity, 2).findViewById(R.id.ol_printer).performClick();
            confirm("确定打印小票吗？");
            waitFor("receipt", () -> new String(printer.received(), GBK).contains("\u001bd\u0004"));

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
        } finally {
            printer.stop();
        }
    }
}
