package com.tencent.beacon.a.a;

import java.util.Map;

public final class c_2 {
    public int a;
    public Map<String, Object> b;

    public c_2(int channel, Map<String, Object> params) {
        this.a = channel;
        this.b = params;
    }

    /**
     * params stays null, for example "BusEvent{channel=3, params=null}".
     */
    public c_2(int channel) {
        this.a = channel;
    }

    @Override
    public String toString() {
        return "BusEvent{channel=" + this.a + ", params=" + this.b + '}';
    }
}
