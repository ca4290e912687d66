/*
 * Drives per-frame callbacks to registered FrameListeners on the main thread. Adding a listener,
 * or the app-to-foreground event, calls scheduleFrame. scheduleFrame posts one FrameTickRunnable,
 * which notifies listeners and re-arms itself while the app stays in the foreground. The scheduled
 * flag, guarded by this object's lock, keeps at most one tick chain running. The listener list is
 * locked on itself and read directly by the tick runnable.
 */
package com.dralatec.traceback.analytics;

import android.os.Handler;
import android.os.Looper;

import com.dralatec.traceback.FrameListener;
import com.dralatec.traceback.LocalEvent;
import com.dralatec.traceback.LocalEventConsts;
import com.dralatec.traceback.SafeRunnable;

import java.util.ArrayList;

import org.json.JSONObject;

public class FrameDispatcher {

    /**
     * Shared by all instances and read by ticks under the class lock; once true, ticks stop
     * re-arming.
     */
    static boolean sStopped = false;

    public static synchronized void markStopped() {
        sStopped = true;
    }

    FrameDispatcher() {
        EventBus.subscribe(StorageHolder.getInstance().getEventBus(), LocalEventConsts.EVENT_APP_TO_FOREGROUND, new LocalEvent() {
            @Override
            public void onEvent(JSONObject eventJson, Object... args) {
                scheduleFrame();
            }
        });
    }

    /**
     * Duplicates are ignored, and scheduling afterwards lets the first listener start the chain.
     */
    public final void addListener(FrameListener listener) {
        synchronized (listeners) {
            if (!listeners.contains(listener))
                listeners.add(listener);
        }
        scheduleFrame();
    }

    public final void removeListener(final FrameListener listener) {
        // Removal runs on the main thread between ticks; a direct remove from inside
        // onFrameChanged would hit a ConcurrentModificationException.
        handler.post(new SafeRunnable() {
            @Override
            public final void safeRun() {
                synchronized (listeners) {
                    listeners.remove(listener);
                }
            }
        });
    }

    ArrayList<FrameListener> listeners = new ArrayList<FrameListener>();

    boolean scheduled = false;
    Handler handler = new Handler(Looper.getMainLooper());
    FrameCallbackImpl frameCallback;

    private void scheduleFrame() {
        synchronized (listeners) {
            // With no listeners there is nothing to tick, so no chain starts.
            if (listeners.isEmpty()) {
                return;
            }
        }

        // The check and set share one lock, so concurrent callers post only one runnable.
        synchronized (this) {
            if (scheduled)
                return;

            scheduled = true;
        }

        handler.post(new FrameTickRunnable(this));
    }
}
