/*
 * log writes t's toString as a warning with its stack trace; a null t throws.
 */
package com.tencent.beacon.base.util;

import android.util.Log;

/**
 * Error log of the bus.
 */
public final class ErrorLog {
    public static void log(Throwable t) {
        Log.w("beacon", t.toString(), t);
    }
}
