package com.e.hds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.e.hds.service.DaemonService;
import com.e.hds.service.WorkService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

public class BootAndDaemonTest extends AppTestBase {
    static String nextService(ShadowApplication app) {
        Intent started = app.getNextStartedService();
        return started == null ? null : started.getComponent().getClassName();
    }

    @Test
    public void bootAndDaemonStartWorkService() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowApplication shadowApp = shadowOf(app);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));  // no activity has run
        shadowOf(Looper.getMainLooper()).idle();
        Intent screen = shadowApp.getNextStartedActivity();
        assertEquals(ItemListActivity.class.getName(), screen.getComponent().getClassName());
        assertTrue((screen.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertEquals(WorkService.class.getName(), nextService(shadowApp));

        DaemonService daemon = Robolectric.buildService(DaemonService.class).create().startCommand(0, 1).get();
        try {
            assertEquals(WorkService.class.getName(), nextService(shadowApp));
            assertNull(nextService(shadowApp));
            Thread.sleep(9000);  // the watch thread checks every 10 s
            waitFor("WorkService restarted", () -> WorkService.class.getName().equals(nextService(shadowApp)));
        } finally {
            daemon.running = false;
            daemon.thread.interrupt();
        }
    }
}
