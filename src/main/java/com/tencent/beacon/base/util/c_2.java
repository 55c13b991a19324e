package com.tencent.beacon.base.util;

import android.util.Log;

/**
 * Error log of the bus.
 */
public final class c_2 {
    public static void a(Throwable t) {
        Log.w("beacon", t.toString(), t);
    }
}
