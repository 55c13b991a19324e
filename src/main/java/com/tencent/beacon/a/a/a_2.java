package com.tencent.beacon.a.a;

/**
 * Dispatches one event on the bus; the bus hands it to its executor so posting never blocks.
 */
public final class a_2 implements Runnable {
    public final b_2 a;
    public final c_2 b;

    public a_2(b_2 bus, c_2 event) {
        this.a = bus;
        this.b = event;
    }

    @Override
    public void run() {
        this.a.c(this.b);
    }
}
