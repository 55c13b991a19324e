/*
 * Before each test it restarts the shop server on NetworkUtils.SERVER's port and resets the app's
 * static settings, orders and printers; after each test it stops the server. A typical test signs
 * in, starts the app, then polls with waitFor, which keeps running the main looper so results
 * posted from background threads reach the UI.
 */
package com.e.hds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import app.network.util.NetworkUtils;
import app.order2.OrderManager;
import app.printer.PrinterManager;
import app.settings.AppSettings;
import stubs.ShopServer;

/**
 * Starts a fresh server stand-in (on the port of -Dhds.server) for each test and clears the app's
 * static state, which outlives a test under Robolectric.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    public static final String TEL = "13800000000";
    /**
     * Static so that serve can replace it; each test gets a new instance, and stopServer stops
     * whichever one is current.
     */
    public static ShopServer server;

    @Before
    public void startServer() throws Exception {
        server = ShopServer.start(URI.create(NetworkUtils.SERVER).getPort());
        // Runs before any activity starts, so the app begins with no session, no shop and privacy
        // not accepted.
        AppSettings.setSession("");
        AppSettings.setShopId("");
        AppSettings.setPrivacyAccepted(false);
        OrderManager.clearOrders();
        OrderManager.ordersById.clear();
        OrderManager.lastUpdate = 0;
        OrderManager.status = 0;
        PrinterManager.printers.clear();
        PrinterManager.copies = 1;
        PrinterManager.audioTip = true;
        PrinterManager.wifiPrinter = new PrinterManager.WifiConnection();
        PrinterManager.usbPrinter = new PrinterManager.UsbPrinter();
        ItemListActivity.toast = null;
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Restarts the server stand-in with a copy of shop.json in which from is replaced by to. */
    public static void serve(String from, String to) throws Exception {
        // String.replace swaps every literal occurrence of from, not a pattern; the file path is
        // relative to the working directory.
        String data = new String(Files.readAllBytes(new File("stubs/server/shop.json").toPath()), StandardCharsets.UTF_8)
                .replace(from, to);
        File f = File.createTempFile("shop", ".json");
        f.deleteOnExit();
        Files.write(f.toPath(), data.getBytes(StandardCharsets.UTF_8));
        // The old server is stopped first, so the new one can bind the same port.
        server.stop();
        server = ShopServer.start(URI.create(NetworkUtils.SERVER).getPort(), f);
    }

    /** Logs in through the server as the login screen does, and saves the session. */
    public static void signIn() throws Exception {
        // The code request must come first, so that lastCode has a code to return for the login.
        NetworkUtils.httpPost("https://api.example/s/aph/vc", new JSONObject().put("tel", TEL).toString());
        JSONObject res = new JSONObject(NetworkUtils.httpPost("https://api.example/s/aph/login",
                new JSONObject().put("tel", TEL).put("vc", server.lastCode(TEL)).toString()));
        AppSettings.setSession(res.getString("ss"));
        AppSettings.setShopId(res.getString("shopid"));
        AppSettings.saveSettings(RuntimeEnvironment.getApplication());
    }

    public static ItemListActivity startApp() {
        return Robolectric.setupActivity(ItemListActivity.class);
    }

    /** Runs the main looper until the condition holds, while the app's threads work. */
    public static void waitFor(String what, BooleanSupplier condition) {
        // Ten-second deadline. Each pass first runs all ready main-looper tasks, then checks, then
        // sleeps 20 ms, so a condition that is already true still costs one looper pass.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("timed out waiting for " + what);
    }

    public static void waitForToast(String text) {
        // Matches only the latest toast, so a later toast hides an earlier match.
        waitFor("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    public static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    public static String dialogTitle() {
        return String.valueOf(shadowOf(dialog()).getTitle());
    }

    /** Checks the latest dialog's title and presses its OK button. */
    public static void confirm(String title) {
        // The title check keeps the click from landing on an older dialog's OK; idling afterwards
        // runs what the click posted.
        waitFor("dialog " + title, () -> dialog() != null && title.equals(dialogTitle()));
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The order row showing the order, after a layout pass of the order list. */
    public static View row(ItemListActivity activity, String did) {
        RecyclerView list = activity.findViewById(R.id.item_list);
        // A fixed exact layout of 480 by 40000 makes the list lay out rows without a window,
        // including rows far below a normal screen.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(40000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 40000);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Rows are matched by the Order tagged on their ol_id_copy view; null means no
            // laid-out row shows that order.
            if (did.equals(((OrderManager.Order) row.findViewById(R.id.ol_id_copy).getTag()).orderNo)) return row;
        }
        return null;
    }

    public static String text(View row, int id) {
        return ((android.widget.TextView) row.findViewById(id)).getText().toString();
    }

    /** Today's order number seq, as the server numbers it. */
    public static String today(int seq) {
        java.util.Calendar c = java.util.Calendar.getInstance();
        // One year digit, two digits for the month (Calendar months start at 0, hence the +1), two
        // for the day, then seq padded to four, so seq 7 ends in 0007 and seq 12345 takes five
        // digits.
        return String.format("%d%02d%02d%04d", c.get(java.util.Calendar.YEAR) % 10, c.get(java.util.Calendar.MONTH) + 1,
                c.get(java.util.Calendar.DAY_OF_MONTH), seq);
    }

    public static void assertToast(String text) {
        assertEquals(text, ShadowToast.getTextOfLatestToast());
    }
}
