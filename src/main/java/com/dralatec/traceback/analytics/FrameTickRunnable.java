/*
 * Runs one frame tick: it notifies every listener, then either schedules the next tick or ends the
 * chain. While the app is in the foreground and not stopped, it re-arms through Choreographer on
 * API 16+ or a 50 ms handler delay. Otherwise it resets the dispatcher's flag so a later
 * scheduleFrame can restart.
 */
package com.dralatec.traceback.analytics;

import android.os.Build;
import android.view.Choreographer;

import com.dralatec.traceback.FrameListener;
import com.dralatec.traceback.SafeRunnable;

final class FrameTickRunnable extends SafeRunnable {
    private FrameDispatcher dispatcher;

    FrameTickRunnable(FrameDispatcher dispatcher) {
        this.dispatcher = dispatcher;
    }

    @Override
    public final void safeRun() {
        synchronized (dispatcher.listeners) {
            for (FrameListener listener : dispatcher.listeners) {
                listener.onFrameChanged();
            }
        }

        synchronized (dispatcher) {
            if (StorageHolder.getInstance().getState().isInForeground()) {
                synchronized (FrameDispatcher.class) {
                    // Returning here leaves scheduled true, so later scheduleFrame calls post
                    // nothing.
                    if (FrameDispatcher.sStopped) {
                        return;
                    }
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    // The callback is created once per chain and reused for each later frame.
                    if (dispatcher.frameCallback == null) {
                        dispatcher.frameCallback = new FrameCallbackImpl(this);
                    }
                    Choreographer.getInstance().postFrameCallback(dispatcher.frameCallback);
                }
                else {
                    // Older platforms lack Choreographer, so this runnable re-posts itself about
                    // every 50 ms.
                    dispatcher.handler.postDelayed(this, 50);
                }
            }
            else {
                // Clearing both lets the next scheduleFrame start a fresh chain with a new
                // callback.
                dispatcher.scheduled = false;
                dispatcher.frameCallback = null;
            }
        }
    }
}
