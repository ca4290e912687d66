package com.dralatec.traceback.analytics;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.dralatec.traceback.LocalEvent;
import com.dralatec.traceback.SafeRunnable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * The process's one registry of local events. Events are delivered on the main looper, each
 * through a SafeRunnable, so a failing handler is logged and the others still run.
 */
public final class LocalBroadcaster {
    private static LocalBroadcaster sInstance;

    private final HashMap<String, List<LocalEvent>> receivers = new HashMap<>();
    private final Handler handler = new Handler(Looper.getMainLooper());

    // The context is not needed: delivery is on the main looper.
    public static synchronized LocalBroadcaster getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new LocalBroadcaster();
        }
        return sInstance;
    }

    private LocalBroadcaster() {
    }

    public synchronized void registerReceiver(String name, LocalEvent event) {
        List<LocalEvent> events = receivers.get(name);
        if (events == null) {
            events = new ArrayList<>();
            receivers.put(name, events);
        }
        events.add(event);
    }

    public synchronized void unregisterReceiver(LocalEvent receiver) {
        for (List<LocalEvent> events : receivers.values()) {
            events.remove(receiver);
        }
    }

    public void post(String name, final JSONObject json, final Object... args) {
        List<LocalEvent> events;
        synchronized (this) {
            events = receivers.get(name);
            if (events == null) {
                return;
            }
            events = new ArrayList<>(events);
        }
        for (final LocalEvent event : events) {
            handler.post(new SafeRunnable() {
                @Override
                public final void safeRun() {
                    event.onEvent(json, args);
                }
            });
        }
    }
}
