/*
 * Thin static wrappers over android.util.Log at debug and error level, with an error overload that
 * also logs a Throwable's stack trace.
 */
package com.dralatec.traceback;

import android.util.Log;

public final class LogUtils {
    public static void LogDebug(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void LogError(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void LogError(String tag, String msg, Throwable tr) {
        Log.e(tag, msg, tr);
    }

    private LogUtils() {
    }
}
