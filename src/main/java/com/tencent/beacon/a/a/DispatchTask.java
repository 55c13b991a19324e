/*
 * Pairs a bus with one event, so that EventBus.dispatch can run later on the executor thread
 * instead of the posting thread.
 */
package com.tencent.beacon.a.a;

/**
 * Dispatches one event on the bus; the bus hands it to its executor so posting never blocks.
 */
public final class DispatchTask implements Runnable {
    public final EventBus bus;
    public final BusEvent event;

    public DispatchTask(EventBus bus, BusEvent event) {
        this.bus = bus;
        this.event = event;
    }

    @Override
    public void run() {
        this.bus.dispatch(this.event);
    }
}
