/*
 * A double-checked lazy singleton whose report writes one error-level line with the throwable's
 * stack trace. Example: report("7", "x", t) logs report 7: x.
 */
package com.tencent.beacon.a.b;

import android.util.Log;

/**
 * Reports errors by code; each report goes to the log under the "beacon" tag.
 */
public final class ErrorReporter {
    public static volatile ErrorReporter instance;

    public static ErrorReporter getInstance() {
        if (instance == null) {
            synchronized (ErrorReporter.class) {
                if (instance == null) {
                    instance = new ErrorReporter();
                }
            }
        }
        return instance;
    }

    public void report(String code, String message, Throwable t) {
        Log.e("beacon", "report " + code + ": " + message, t);
    }
}
