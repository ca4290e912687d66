/*
 * Carries a key and its fetched value to a listener; FetchTask posts it to the main looper, so the
 * callback runs on the main thread.
 */
package com.dralatec.traceback.analytics;

import com.dralatec.traceback.OnValueReceivedListener;
import com.dralatec.traceback.SafeRunnable;

final class ValueDeliveryRunnable extends SafeRunnable {
    private OnValueReceivedListener listener;
    private String key;
    private String value;

    ValueDeliveryRunnable(OnValueReceivedListener onValueReceivedListener, String key, String value) {
        this.listener = onValueReceivedListener;
        this.key = key;
        this.value = value;
    }

    @Override
    public final void safeRun() {
        // The listener is called without a null check, so callers must supply one.
        this.listener.onValueReceived(this.key, this.value);
    }
}
