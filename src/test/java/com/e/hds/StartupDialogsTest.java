/*
 * Covers the dialogs and requests the app makes around start. The runtime-permission check either
 * starts WorkService and DaemonService or goes through PermissionActivity and its help dialog.
 * Further tests cover the prompt to open notification settings, the upgrade path (a browser
 * chooser, a cached apk, or a download, including one cut off partway) and the privacy agreement
 * and QR dialogs. serveVersion sets the version the server offers, and press waits for a titled
 * dialog and clicks one of its buttons.
 */
package com.e.hds;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.widget.ImageView;

import com.e.hds.service.DaemonService;
import com.e.hds.service.WorkService;
import com.github.dfqin.grantor.PermissionActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import app.network.util.NetworkUtils;
import app.permission.ui.PermissionHelper;
import app.settings.AppSettings;
import stubs.ShopServer;

public class StartupDialogsTest extends AppTestBase {
    /**
     * These are the permissions the app asks for, in the order PermissionActivity is expected to
     * request them; the same array is granted or denied on the shadow application.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.RECEIVE_BOOT_COMPLETED,
            Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.CALL_PHONE};
    private static final String UPGRADE = "当前应用需要升级，是否升级？";
    private Application app;

    @Before
    public void reset() {
        app = RuntimeEnvironment.getApplication();
        // callbacks is static, so entries left by PermissionActivity in an earlier test would
        // otherwise still be there.
        PermissionHelper.callbacks.clear();
    }

    /** Restarts the server stand-in with shop.json offering the given newest versionCode. */
    private static void serveVersion(int versionCode) throws Exception {
        // The unchanged shop.json offers 101. Together the tests show the app runs as 100, since
        // 101 raises the upgrade prompt and 100 raises nothing.
        serve("\"versionCode\": 101", "\"versionCode\": " + versionCode);
    }

    private static void press(String title, int which) {
        // Waiting for the title as well as the showing state keeps a still-open dialog from an
        // earlier step from being clicked instead.
        waitFor("dialog " + title, () -> dialog() != null && dialog().isShowing() && title.equals(dialogTitle()));
        dialog().getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper for a while, for what must not happen. */
    private static void idleFor(long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        // Sleeping between idles lets wall time pass for work off the looper, and each idle then
        // runs what that work posted.
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    private void assertServicesStarted() {
        // getNextStartedService consumes its queue in start order, WorkService then DaemonService,
        // so a later call sees only starts made after this one.
        assertEquals(WorkService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(DaemonService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void permissionsGrantedStartServicesRefusedAskThroughPermissionActivity() throws Exception {
        serveVersion(100);
        shadowOf(app).grantPermissions(PERMISSIONS);
        startApp();
        assertServicesStarted();
        assertNull(shadowOf(app).getNextStartedActivity());

        shadowOf(app).denyPermissions(PERMISSIONS);
        startApp();
        // The first launch's two starts were consumed above, so null means the second launch
        // started nothing while the permissions are refused.
        assertNull(shadowOf(app).getNextStartedService());
        Intent ask = shadowOf(app).getNextStartedActivity();
        assertEquals(PermissionActivity.class.getName(), ask.getComponent().getClassName());
        ActivityController<PermissionActivity> c = Robolectric.buildActivity(PermissionActivity.class, ask).setup();
        PermissionActivity pa = c.get();
        assertArrayEquals(PERMISSIONS, shadowOf(pa).getLastRequestedPermission().requestedPermissions);

        int d = PackageManager.PERMISSION_DENIED;
        // Refusing all four brings up the help dialog; its positive button opens the system's
        // details page for this package.
        pa.onRequestPermissionsResult(PermissionActivity.REQUEST_CODE, PERMISSIONS, new int[]{d, d, d, d});
        press("帮助", DialogInterface.BUTTON_POSITIVE);
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals(Uri.parse("package:com.e.hds"), settings.getData());

        c.pause().resume();                                            // back without granting
        // Coming back without granting raises the help dialog again. Its negative button finishes
        // PermissionActivity, and the services start anyway.
        press("帮助", DialogInterface.BUTTON_NEGATIVE);
        assertTrue(pa.isFinishing());
        assertServicesStarted();
    }

    @Test
    public void notificationsOffAskToOpenTheirSettings() throws Exception {
        serveVersion(100);
        shadowOf(app).grantPermissions(PERMISSIONS);
        shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationsEnabled(false);
        startApp();
        confirm("请打开消息通知");
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals("android.settings.APP_NOTIFICATION_SETTINGS", intent.getAction());
        assertEquals("com.e.hds", intent.getStringExtra("android.provider.extra.APP_PACKAGE"));
    }

    @Test
    public void upgradeOpensBrowserOrDownloadsAndInstallsUnlessNothingNewer() throws Exception {
        shadowOf(app).grantPermissions(PERMISSIONS);
        ItemListActivity activity = startApp();
        // The apk is named after the offered versionCode. Deleting it first keeps a file from an
        // earlier run from counting as already downloaded.
        File apk = new File(app.getCacheDir(), "101.apk");
        apk.delete();

        // no browser: the apk is downloaded into the cache and handed to the installer
        confirm(UPGRADE);
        Intent install = waitForStarted();
        assertEquals(Uri.parse("content://com.e.hds.fileprovider/cache/101.apk"), install.getData());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue(new String(Files.readAllBytes(apk.toPath()), StandardCharsets.UTF_8).contains("versionCode 101"));

        // a file already there is installed as it is
        Files.write(apk.toPath(), "kept".getBytes(StandardCharsets.UTF_8));
        shadowOf(activity).clickMenuItem(R.id.menu_upgrade);
        press(UPGRADE, DialogInterface.BUTTON_POSITIVE);
        assertEquals(install.getData(), waitForStarted().getData());
        assertEquals("kept", new String(Files.readAllBytes(apk.toPath()), StandardCharsets.UTF_8));

        // a download cut off partway: its part is removed, not installed later as the whole apk
        apk.delete();
        shadowOf(activity).clickMenuItem(R.id.menu_upgrade);
        // The dialog must be up before the server stops, since the version check that raises it is
        // answered by the server.
        waitFor("dialog " + UPGRADE, () -> dialog() != null && dialog().isShowing() && UPGRADE.equals(dialogTitle()));
        // The cut-off host takes the server's own port so that the app's download address reaches
        // it.
        int port = URI.create(NetworkUtils.SERVER).getPort();
        server.stop();
        try (ServerSocket cut = new ServerSocket(port, 1, InetAddress.getLoopbackAddress())) {
            Thread host = new Thread(() -> {
                try (Socket s = cut.accept()) {
                    s.getInputStream().read(new byte[4096]);
                    // The headers promise 100000 bytes but only two follow, so the download cannot
                    // complete.
                    s.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 100000\r\n\r\nPK".getBytes(StandardCharsets.UTF_8));
                    // The connection is held open until the app creates the apk file or about 5 s
                    // (250 × 20 ms) pass. Closing the socket then cuts the download short.
                    for (int i = 0; i < 250 && !apk.exists(); i++) Thread.sleep(20);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });
            host.start();
            press(UPGRADE, DialogInterface.BUTTON_POSITIVE);
            host.join();
        }
        waitFor("the part removed", () -> !apk.exists());
        assertNull(shadowOf(app).getNextStartedActivity());
        server = ShopServer.start(port);

        // a browser: a chooser for the apk's address
        String url = "https://dl.example/apk/101.apk";
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "com.example.browser";
        browser.activityInfo.name = "com.example.browser.Main";
        // With an activity resolving ACTION_VIEW on the apk's address, the app offers a chooser
        // for it instead of downloading.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(url)), browser);
        shadowOf(activity).clickMenuItem(R.id.menu_upgrade);
        press(UPGRADE, DialogInterface.BUTTON_POSITIVE);
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(Uri.parse(url), ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getData());

        // nothing newer: no dialog
        serveVersion(100);
        // Forgets earlier dialogs, so only one raised by this tap could be found.
        ShadowAlertDialog.reset();
        shadowOf(activity).clickMenuItem(R.id.menu_upgrade);
        idleFor(1500);
        assertNull(dialog());
    }

    private Intent waitForStarted() {
        Intent[] started = new Intent[1];
        // getNextStartedActivity removes what it returns, so the intent is kept in the same call
        // that tests for it. The array is needed because the lambda cannot assign a local.
        waitFor("started activity", () -> (started[0] = shadowOf(app).getNextStartedActivity()) != null);
        return started[0];
    }

    @Test
    public void privacyAgreementIsSavedAndQrCodeShown() throws Exception {
        serveVersion(100);
        ItemListActivity activity = startApp();
        shadowOf(activity).clickMenuItem(R.id.menu_private);
        confirm("隐私政策");                                          // never 暂不使用: System.exit
        // Clearing the flag in memory and reloading from stored settings shows that the acceptance
        // was saved, not just held.
        AppSettings.setPrivacyAccepted(false);
        AppSettings.loadSettings(app);
        assertTrue(AppSettings.isPrivacyAccepted());

        shadowOf(activity).clickMenuItem(R.id.menu_xcx);
        ImageView qr = (ImageView) shadowOf(dialog()).getView();
        assertNotNull(((BitmapDrawable) qr.getDrawable()).getBitmap());
    }
}
