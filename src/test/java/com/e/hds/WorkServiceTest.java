/*
 * Runs WorkService against the test server and a local Wi-Fi printer. Its own poll thread first
 * announces the three queued orders with a beep, a foreground notification and a switch to the
 * pending tab, but cannot print them. After the service is destroyed, direct pollOrders calls
 * check three things: the unprinted warning, the emptied queue when no printer is set, and, once
 * the orders are queued again and the printer switched on, printed receipts, xpok on the server
 * and accepted rows.
 */
package com.e.hds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.media.ToneGenerator;
import android.view.View;

import com.e.hds.service.WorkService;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToneGenerator;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import app.network.util.NetworkUtils;
import app.order2.OrderManager;
import app.printer.PrinterManager;
import stubs.WifiPrinterStub;

public class WorkServiceTest extends PrintingTestBase {
    @Test
    public void pollsAnnouncesPrintsAndRetries() throws Exception {
        WifiPrinterStub printer = WifiPrinterStub.start(0);
        ItemListActivity activity = openOrders();
        List<String> queued = server.printQueue();  // #15-#17, new and unprinted
        unreachablePrinter();
        // Switching to the all tab (index 1) first lets the return to the pending tab at index 0
        // show that the service switched it.
        activity.findViewById(R.id.shop_order_all).performClick();
        assertEquals(1, activity.tabIndex);
        NotificationManager notifications = activity.getSystemService(NotificationManager.class);
        ServiceController<WorkService> controller = Robolectric.buildService(WorkService.class).create();
        WorkService service = controller.get();
        try {
            // the service's own loop: announces the new orders, fails to print them
            waitFor("the first poll", () -> WorkService.printingIds.equals(new HashSet<>(queued)));
            waitFor("pending tab", () -> activity.tabIndex == 0);
            assertEquals(ToneGenerator.TONE_PROP_BEEP2, ShadowToneGenerator.getPlayedTones().get(0).type());
            assertEquals(2, shadowOf(service).getLastForegroundNotificationId());
            assertTrue(shadowOf(service).getLastForegroundNotification().extras
                    .getCharSequence(Notification.EXTRA_TEXT).toString().endsWith("有新订单！"));
            // Notification 4, the unprinted warning, is absent after the service's first failed
            // print and appears only after the next poll fails.
            assertNull(shadowOf(notifications).getNotification(4));
            controller.destroy();  // ends its poll thread
            // Joining confirms the thread ended, so the direct pollOrders calls below are the only
            // polls and nothing races them.
            service.workThread.join(2000);
            assertFalse(service.workThread.isAlive());

            service.pollOrders();  // fails again
            assertEquals("有订单未打印", shadowOf(notifications).getNotification(4).extras
                    .getCharSequence(Notification.EXTRA_TITLE).toString());
            // A failed print leaves the queue as it was.
            assertEquals(queued, server.printQueue());

            PrinterManager.setPrinters(new ArrayList<>());  // no printer at all
            PrinterManager.saveConfig();
            service.pollOrders();
            // With no printer configured, the poll empties the queue instead of keeping the orders
            // waiting.
            assertEquals(List.of(), server.printQueue());

            for (String did : queued) {  // asked to print again
                NetworkUtils.httpPost("https://api.example/s/aph/xp", new JSONObject().put("did", did).toString());
            }
            setWifi(activity, "127.0.0.1:" + printer.port());  // switched on
            OrderManager.ordersById.remove(queued.get(0));  // not at hand: fetched
            service.pollOrders();
            assertEquals(List.of(), server.printQueue());
            assertTrue(WorkService.printingIds.isEmpty());
            String receipts = new String(printer.received(), GBK);
            for (String did : queued) {
                // xpok 1 on the server records each print.
                assertEquals(1, server.order(did).getInt("xpok"));
                assertTrue(receipts.contains("单号：" + did));
            }
            for (String did : queued.subList(1, 3)) {
                waitFor("row status of " + did, () -> OrderManager.findOrder(did).status == 4);
            }
            // the server has them accepted too: a reload shows them accepted and printed
            activity.findViewById(R.id.shop_order_all).performClick();
            waitFor("all orders", () -> OrderManager.getOrderCount() == 17);
            for (String did : queued) {
                assertEquals(4, OrderManager.findOrder(did).status);
                // Accepted rows hide the receive button and show no xpok mark.
                assertEquals(View.GONE, row(activity, did).findViewById(R.id.ol_layout_recv).getVisibility());
                assertEquals("", text(row(activity, did), R.id.ol_xpok));
            }
        } finally {
            // This stops the thread even when an assertion failed, so it does not keep polling
            // into later tests; interrupting it cuts short a sleep or blocking wait it may be in.
            service.running = false;
            if (service.workThread != null) service.workThread.interrupt();
            printer.stop();
        }
    }
}
