package com.tencent.beacon.a.b;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * The bus's executor: one background thread, so tasks run one at a time in posting order.
 */
public final class a_2 {
    public static volatile a_2 b;
    public final ExecutorService c = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "beacon-bus");
            thread.setDaemon(true);
            return thread;
        }
    });

    public static a_2 a() {
        if (b == null) {
            synchronized (a_2.class) {
                if (b == null) {
                    b = new a_2();
                }
            }
        }
        return b;
    }

    public void a(Runnable task) {
        this.c.execute(task);
    }
}
