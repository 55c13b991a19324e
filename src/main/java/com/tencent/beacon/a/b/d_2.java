package com.tencent.beacon.a.b;

import android.util.Log;

/**
 * Reports errors by code; each report goes to the log under the "beacon" tag.
 */
public final class d_2 {
    public static volatile d_2 a;

    public static d_2 b() {
        if (a == null) {
            synchronized (d_2.class) {
                if (a == null) {
                    a = new d_2();
                }
            }
        }
        return a;
    }

    public void a(String code, String message, Throwable t) {
        Log.e("beacon", "report " + code + ": " + message, t);
    }
}
