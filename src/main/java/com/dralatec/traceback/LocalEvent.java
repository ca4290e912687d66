package com.dralatec.traceback;

import org.json.JSONObject;

/**
 * A handler registered under an event name with the LocalBroadcaster.
 */
public abstract class LocalEvent {
    public abstract void onEvent(JSONObject json, Object... args);

    /**
     * The handle this event is registered under; LocalBroadcaster.unregisterReceiver takes it.
     */
    public final LocalEvent getBroadcastReceiver() {
        return this;
    }
}
