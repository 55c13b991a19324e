/*
 * onEvent runs while the bus holds that channel's lock; anything it throws is logged.
 */
package com.tencent.beacon.a.a;

/**
 * A listener registered on a channel of the event bus EventBus.
 */
public interface BusListener {
    void onEvent(BusEvent event);
}
