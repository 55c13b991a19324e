package com.tencent.beacon.a.a;

/**
 * A listener registered on a channel of the event bus b_2.
 */
public interface d_2 {
    void onEvent(c_2 event);
}
