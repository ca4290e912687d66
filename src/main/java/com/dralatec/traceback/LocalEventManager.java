package com.dralatec.traceback;

import com.dralatec.traceback.analytics.StorageHolder;

import org.json.JSONObject;

public final class LocalEventManager {
    /**
     * Delivers the event to every LocalEvent registered under name, on the main looper.
     */
    public static void post(String name, JSONObject json, Object... args) {
        StorageHolder.getInstance().getEventBus().post(name, json, args);
    }

    private LocalEventManager() {
    }
}
