package com.dralatec.traceback;

/**
 * A Runnable whose failures are logged instead of ending the thread that runs it.
 */
public abstract class SafeRunnable implements Runnable {
    private static final String TAG = "SafeRunnable";

    public abstract void safeRun();

    @Override
    public final void run() {
        try {
            safeRun();
        } catch (Exception e) {
            LogUtils.LogError(TAG, "Task failed: " + e, e);
        }
    }
}
