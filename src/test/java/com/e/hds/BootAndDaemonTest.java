/*
 * Checks the two ways the app brings its work service back. A boot-completed broadcast must open
 * the order screen in a new task and start WorkService. DaemonService must start WorkService at
 * once and then again from its watch thread. A second start command must replace that thread, and
 * destroying the service must end it. The finally block clears running and interrupts the thread,
 * so a failed assertion leaves no watch thread polling into later tests.
 */
package com.e.hds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

public class BootAndDaemonTest extends AppTestBase {
    /**
     * Takes the next intent off the shadow's started-service queue and returns its class name, or
     * null when the queue is empty; each call consumes one entry, so repeated calls walk the
     * starts in order.
     */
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

        ServiceController<DaemonService> controller = Robolectric.buildService(DaemonService.class).create().startCommand(0, 1);
        DaemonService daemon = controller.get();
        try {
            assertEquals(WorkService.class.getName(), nextService(shadowApp));
            // Null here shows the daemon's start command queued exactly one WorkService start, so
            // the next start seen can only come from the watch thread.
            assertNull(nextService(shadowApp));
            Thread.sleep(9000);  // the watch thread checks every 10 s
            waitFor("WorkService restarted", () -> WorkService.class.getName().equals(nextService(shadowApp)));

            // a second start command replaces the watch thread, and destroying the service ends it
            Thread first = daemon.thread;
            controller.startCommand(0, 2);
            // The join is bounded so a thread that never ends fails the isAlive assertion instead
            // of hanging the test.
            first.join(2000);
            assertFalse(first.isAlive());
            controller.destroy();
            daemon.thread.join(2000);
            assertFalse(daemon.thread.isAlive());
        } finally {
            daemon.running = false;
            daemon.thread.interrupt();
        }
    }
}
