/*
 * Lazily creates one shared holder with double-checked locking and runs every submitted task on a
 * single thread, in submission order. The thread is marked daemon, so it does not keep the JVM
 * alive, and tasks still queued when the JVM exits never run.
 */
package com.tencent.beacon.a.b;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * The bus's executor: one background thread, so tasks run one at a time in posting order.
 */
public final class BusExecutor {
    public static volatile BusExecutor instance;
    public final ExecutorService executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "beacon-bus");
            thread.setDaemon(true);
            return thread;
        }
    });

    public static BusExecutor getInstance() {
        if (instance == null) {
            synchronized (BusExecutor.class) {
                if (instance == null) {
                    instance = new BusExecutor();
                }
            }
        }
        return instance;
    }

    public void execute(Runnable task) {
        this.executor.execute(task);
    }
}
