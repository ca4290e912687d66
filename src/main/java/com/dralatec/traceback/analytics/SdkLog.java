package com.dralatec.traceback.analytics;

import android.util.Log;

final class SdkLog {
    /**
     * Logs at debug level when debugOnly is set, else as an error.
     */
    static void log(String tag, String msg, Throwable tr, boolean debugOnly) {
        if (debugOnly) {
            Log.d(tag, msg, tr);
        } else {
            Log.e(tag, msg, tr);
        }
    }

    private SdkLog() {
    }
}
