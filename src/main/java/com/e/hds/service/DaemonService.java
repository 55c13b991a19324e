/*
 * Keeps WorkService running. Each start command takes a partial wake lock, replaces a watch thread
 * and asks for WorkService to start. The watch thread wakes every ten seconds, looks for
 * WorkService among the running services and starts it again when it is missing. On destroy, the
 * service interrupts its thread, asks to be started again, releases its lock and starts
 * WorkService once more.
 */
package com.e.hds.service;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import java.util.List;

public class DaemonService extends Service {
    public PowerManager powerManager = null;
    /**
     * Held from onStartCommand until onDestroy. Each new start command releases the previous lock
     * before it takes a new one.
     */
    public PowerManager.WakeLock wakeLock = null;
    public Thread thread = null;
    /**
     * The watch loop reads this flag. startWatchThread sets it false and then true again right
     * away, so an old thread stops because of the interrupt, not because of this flag.
     */
    public boolean running = false;

    public void startWorkService() {
        try {
            // From Android 8.0, this path expects WorkService to call startForeground soon after
            // it starts. WorkService does this in onCreate.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(new Intent(getApplicationContext(), WorkService.class));
            } else {
                startService(new Intent(getApplicationContext(), WorkService.class));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each start command replaces the watch thread. The old one is interrupted, and an interrupted
     * loop ends.
     */
    public synchronized void startWatchThread() {
        try {
            if (thread != null) {
                running = false;
                thread.interrupt();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        running = true;
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Every 10 seconds, restart WorkService if it is no longer running
                while (running) {
                    try {
                        Log.d("DaemonService", "beat");
                        Thread.sleep(10000);
                        boolean workAlive = false;
                        ActivityManager manager = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
                        // Integer.MAX_VALUE asks for all running services visible to the app, so
                        // no result limit can hide WorkService from the match below.
                        List<ActivityManager.RunningServiceInfo> runningServiceInfos = manager.getRunningServices(Integer.MAX_VALUE);
                        for(ActivityManager.RunningServiceInfo info : runningServiceInfos) {
                            // The match uses the literal class name, so this string must change if
                            // WorkService is moved or renamed.
                            if(info.service.getClassName().equals("com.e.hds.service.WorkService")) {
                                workAlive = true;
                                break;
                            }
                        }
                        if (!workAlive) {
                            startWorkService();
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        break;
                    }
                }
            }
        });
        thread.start();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d("INFO", "DaemonService onCreate");
    }

    @Override
    public void onDestroy() {
        if (thread != null) {
            thread.interrupt();  // the restarted service starts its own watch thread
        }
        try {
            // Asks the system to start this service again right away, so a destroy is followed by
            // a new onStartCommand and a new watch thread.
            startService(new Intent(getApplicationContext(), DaemonService.class));
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            if (wakeLock != null) {
                wakeLock.release();
                wakeLock = null;
            }

            startWorkService();
        } catch (Exception e) {
            e.printStackTrace();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            if (wakeLock != null) {
                wakeLock.release();
            }
            powerManager = (PowerManager)getSystemService(POWER_SERVICE);
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, DaemonService.class.getName());
            wakeLock.acquire();
            Log.d("INFO", "DaemonService onCreate after wakeLock.acquire");

            startWatchThread();
        } catch (Exception e) {
            e.printStackTrace();
        }

        startWorkService();

        // START_STICKY asks the system to recreate the service after its process is killed.
        // onStartCommand then runs again, possibly with a null intent.
        return START_STICKY;
    }
}
