/*
 * Runs the order polling and printing loop as a long-lived service. onCreate takes a wake lock
 * and, on Android 8.0 and later, creates the notification channel and posts the foreground
 * notification. It then starts a worker that polls every six seconds once the settings have a
 * session. Each poll reads a list of order ids, alerts about unprinted and newly seen ids, then
 * fetches and prints each order, marking the ids that fail. The static id sets are shared across
 * threads through synchronized static accessors, and the static instance field is the Context the
 * poll uses.
 */
package com.e.hds.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import com.e.hds.ItemListActivity;
import com.e.hds.R;

import app.order2.OrderManager;
import app.printer.PrinterManager;
import app.settings.AppSettings;
import app.network.util.NetworkUtils;
import app.network.util.NoticeSender;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class WorkService extends Service {
    /**
     * Holds ids whose order could not be fetched or whose print failed. An id leaves the set only
     * when a later print of it succeeds.
     */
    public static final Set<String> printingIds = new HashSet<String>();
    /**
     * Holds every id seen in any poll. Nothing here clears it, so each id triggers the new-order
     * notice at most once per process.
     */
    public static final Set<String> knownOrderIds = new HashSet<String>();
    /**
     * Set in onCreate. The worker reads it as its Context, so it points at the most recently
     * created instance.
     */
    public static WorkService instance = null;
    public NotificationManager notificationManager = null;
    public NotificationChannel notificationChannel = null;
    public PowerManager powerManager = null;
    public PowerManager.WakeLock wakeLock = null;
    public Thread workThread = null;
    /**
     * Controls the worker loop. onDestroy and startWorkLoop set it false so the loop exits after
     * its current pass.
     */
    public boolean running = false;

    public void pollOrders() {
        try {
            String text = NetworkUtils.httpGet("https://orders.example/s/aph/list");
            JSONObject json = new JSONObject(text);
            // A non-zero code abandons the whole poll, and so does an empty id list below. In both
            // cases there are no alerts, printer checks or prints.
            int code = json.getInt("code");
            if (code != 0) {
                return;
            }

            JSONArray dids = json.getJSONArray("dids");
            if (dids.length() == 0) {
                return;
            }

            PrinterManager.loadConfig(instance);
            OrderManager.loadShopName(instance);
            // isAllPrinting stays true only if every id is already marked as failing. hasNoNew
            // stays true only if every id was seen before. Example: for ids [a, b], where a is
            // marked and b is new, both flags end false, so the audio tip can play and the
            // new-order notice is shown.
            boolean isAllPrinting = true, hasNoNew = true;
            for (int i = 0; i < dids.length(); i++) {
                String did = dids.getString(i);
                if (!isPrinting(did)) {
                    isAllPrinting = false;
                }
                if (!isKnownOrder(did)) {
                    hasNoNew = false;
                    // Recording the id during the scan means an id counts as new on this poll
                    // only.
                    addKnownOrderId(did);
                }
            }

            // When every listed id is already marked, no sound or notice is given. Those ids are
            // still retried in the print loop below.
            if (!isAllPrinting) {
                if (PrinterManager.isAudioTip()) {
                    NoticeSender.playAudioTip(instance);
                }
                if (!hasNoNew) {
                    Log.d("INFO", "NoticeMainNewOrder");
                    // Id 2 keeps the new-order notice apart from the id 1 running notice posted in
                    // onCreate.
                    showNotification(2, "接单中...", formatNewOrderTime(), false);
                    sendNewOrderBroadcast();
                } else {
                    Log.d("INFO", "not NoticeMainNewOrder");
                }
            }

            // With no selected printer, the poll falls back to a USB printer that has both a
            // connection and an endpoint, or to a configured Wi-Fi printer. With neither, it asks
            // the server to clear and returns before printing, so the marked ids stay as they
            // were.
            if (!PrinterManager.hasSelectedPrinter()) {
                boolean isPrinterConnected = PrinterManager.usbPrinter.connection != null
                        && PrinterManager.usbPrinter.endpoint != null;
                if (!isPrinterConnected) {
                    isPrinterConnected = PrinterManager.wifiPrinter.isConfigured();
                }
                if (!isPrinterConnected) {
                    try {
                        NetworkUtils.httpGet("https://orders.example/s/aph/clear/xp");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    Log.d("WorkService", "no sel printer");
                    return;
                }
            }

            // Each id is fetched and printed in list order. A successful print clears the id's
            // mark and broadcasts it. A failed print of an already marked id only sends the
            // printing notice. Every other case, including a fetch that returns null, marks the
            // id.
            for (int i = 0; i < dids.length(); i++) {
                String did = dids.getString(i);
                OrderManager.Order od = OrderManager.fetchOrder(did);
                boolean printed = false;
                if (od != null) {
                    printed = PrinterManager.printOrder(did, od);
                    if (printed) {
                        removePrintingId(did);
                        sendPrintedBroadcast(did);
                        continue;
                    } else if (isPrinting(did)) {
                        NoticeSender.noticePrinting(instance);
                        continue;
                    }
                }

                addPrintingId(did);
            }
        } catch (Exception e) {
            // Any exception, including network or JSON errors, ends this poll with a log line. The
            // loop tries again after its next sleep.
            Log.d("[ERROR] WorkService ol:", "" + e.getMessage());
        }
    }

    public String formatNewOrderTime() {
        try {
            // The pattern carries literal text after the time, so the result is the current time
            // followed by that text. If formatting fails, the text alone is returned.
            return new SimpleDateFormat("HH:mm:ss  有新订单！").format(new Date());
        } catch (Exception e) {

        }

        return "有新订单！";
    }

    public void showNotification(int id, String title, String text, boolean automatic) {
        try {
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, ItemListActivity.class), 0);

            // On Android 8.0 and later, the notification uses the channel created in onCreate and
            // is posted through startForeground, which keeps the service in the foreground. Older
            // versions post it as an ordinary notification.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Notification notification = new Notification.Builder(this)
                        .setChannelId("HDSWorkService")
                        .setAutoCancel(automatic)
                        .setContentTitle(title)//设置通知栏标题
                        .setContentText(text) //设置通知栏显示内容
                        .setShowWhen(true)
                        .setContentIntent(pendingIntent)
                        .setWhen(System.currentTimeMillis())
                        .setSmallIcon(R.drawable.icon16) //设置通知小ICON
                        .setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.drawable.icon)).build();

                notification.flags |= Notification.FLAG_AUTO_CANCEL;
                startForeground(id, notification);
            } else {
                Notification notification = new Notification.Builder(this)
                        .setContentTitle(title)//设置通知栏标题
                        .setContentText(text) //设置通知栏显示内容
                        .setAutoCancel(automatic)
                        .setContentIntent(pendingIntent)
                        .setSmallIcon(R.drawable.icon16) //设置通知小ICON
                        .build();
                notification.flags |= Notification.FLAG_AUTO_CANCEL;
                NotificationManager manager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
                manager.notify(id, notification);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * These static synchronized accessors lock on the WorkService class, so calls made through
     * them never touch the sets at the same time.
     */
    public static synchronized void addPrintingId(String did) {
        printingIds.add(did);
    }

    public static synchronized void addKnownOrderId(String did) {
        knownOrderIds.add(did);
    }

    public void sendNewOrderBroadcast() {
        try {
            Intent localIntent = new Intent();
            // Receivers match on this action string. No extras are attached.
            localIntent.setAction("local.action.new.order");
            sendBroadcast(localIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static synchronized void removePrintingId(String did) {
        printingIds.remove(did);
    }

    /**
     * startWorkLoop runs on a fresh thread because it may join an old worker. Run from onCreate,
     * that join would block the main thread.
     */
    public void startWorkThread() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                startWorkLoop();
            }
        }).start();
    }

    public static synchronized boolean isPrinting(String did) {
        return printingIds.contains(did);
    }

    /**
     * Synchronized on this instance, so concurrent calls set up one worker at a time. A live
     * worker makes the call return at once. A finished worker is joined, which returns
     * immediately, and then replaced.
     */
    public synchronized void startWorkLoop() {
        try {
            if (workThread != null) {
                if (workThread.isAlive()) {
                    return;
                }

                running = false;
                workThread.join();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        Log.d("WorkService", "work run");
        // Connects the USB printer once per worker start, before the first poll.
        PrinterManager.usbPrinter.connect(this);
        running = true;
        workThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Every 6 seconds, make sure settings and printers are loaded, then poll for orders
                while (running) {
                    try {
                        Log.d("WorkService", "beat");
                        Thread.sleep(6000);
                        // Settings are reloaded only while there is no session. If loading still
                        // gives none, the pass is skipped and the loop waits for the next tick.
                        if (!AppSettings.hasSession()) {
                            Log.d("WorkService", "conf is not ok");
                            AppSettings.loadSettings(instance);
                            if (!AppSettings.hasSession()) {
                                Log.d("WorkService", "conf is not ok2");
                                continue;
                            }
                        }

                        // Printer config is reloaded on every pass so that changes take effect. A
                        // second load is tried when the count is zero, but the poll runs either
                        // way.
                        PrinterManager.loadConfig(instance);
                        if (PrinterManager.getPrinterCount() == 0) {
                            Log.d("WorkService", "no printer");
                            PrinterManager.loadConfig(instance);
                            if (PrinterManager.getPrinterCount() == 0) {
                                Log.d("WorkService", "no printer2");
                            }
                        }

                        pollOrders();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        workThread.start();
    }

    public static synchronized boolean isKnownOrder(String did) {
        return knownOrderIds.contains(did);
    }

    public void sendPrintedBroadcast(String did) {
        try {
            Intent localIntent = new Intent();
            localIntent.setAction("local.action.printed");
            // The order id goes in the "did" extra so receivers can tell which order was printed.
            localIntent.putExtra("did", did);
            sendBroadcast(localIntent);
            Log.d("INFO", "NoticeMainPrinted");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


    @Override
    public void onCreate() {
        super.onCreate();
        Log.d("INFO", "WorkService onCreate");
        // Stored before the worker starts, because the poll code uses instance as its Context.
        instance = this;
        try {
            Log.d("INFO", "WorkService onStartCommand");
            if (wakeLock != null) {
                wakeLock.release();
            }
            powerManager = (PowerManager)getSystemService(POWER_SERVICE);
            // Unlike the partial lock in DaemonService, this lock keeps the screen on, dimmed.
            // ON_AFTER_RELEASE keeps it on a little longer after release.
            wakeLock = powerManager.newWakeLock(
                    PowerManager.SCREEN_DIM_WAKE_LOCK |
                            PowerManager.ON_AFTER_RELEASE, WorkService.class.getName());
            wakeLock.acquire();
            Log.d("INFO", "WorkService onStartCommand after wakeLock.acquire");

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
                if (notificationChannel != null) {
                    try {
                        notificationManager.cancel(100);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                String name = "接单中...";
                String description = "请保持运行";
                int importance = NotificationManager.IMPORTANCE_HIGH;
                // This channel id must match the one set in showNotification. Creating a channel
                // whose id already exists does not change that channel's importance.
                notificationChannel = new NotificationChannel("HDSWorkService", name, importance);

                notificationChannel.enableLights(false);

                notificationChannel.setShowBadge(true);
                notificationChannel.setDescription(description);
                notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                if (notificationManager != null) {
                    notificationManager.createNotificationChannel(notificationChannel);
                }

                // Posting a foreground notification here meets the startForegroundService contract
                // used by DaemonService and by onDestroy.
                showNotification(1, "接单中...", "请保持运行", false);
            }

            // NoticeSender is set up before the worker starts, because a poll can call it for
            // audio tips and printing notices.
            NoticeSender.init(this);
            startWorkThread();
        } catch (Exception e) {
            Log.d("ERROR", e.getMessage());
        }
    }

    @Override
    public void onDestroy() {
        try {
            // this instance's poll thread ends here; the restarted service starts its own
            running = false;
            if (workThread != null) {
                workThread.interrupt();
            }
            if (wakeLock != null) {
                wakeLock.release();
                wakeLock = null;
            }

            {
                // Right after being destroyed, the service asks to be started again. It also
                // restarts DaemonService so the watcher runs again.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    startForegroundService(new Intent(getApplicationContext(), WorkService.class));
                } else {
                    startService(new Intent(getApplicationContext(), WorkService.class));
                }
            }

            startService(new Intent(getApplicationContext(), DaemonService.class));
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY lets the system recreate the service after a kill. All setup happens in
        // onCreate, so further start commands add no work.
        return START_STICKY;
    }
}
