/*
 * Carries one event: the channel it is posted on and an optional map of parameters. Both fields
 * are public and mutable, and the map is kept by reference, so later changes to it show through.
 */
package com.tencent.beacon.a.a;

import java.util.Map;

public final class BusEvent {
    public int channel;
    public Map<String, Object> params;

    public BusEvent(int channel, Map<String, Object> params) {
        this.channel = channel;
        this.params = params;
    }

    /**
     * params stays null, for example "BusEvent{channel=3, params=null}".
     */
    public BusEvent(int channel) {
        this.channel = channel;
    }

    @Override
    public String toString() {
        return "BusEvent{channel=" + this.channel + ", params=" + this.params + '}';
    }
}
