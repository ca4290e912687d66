/*
 * Adapts Choreographer's per-frame callback to a FrameTickRunnable, running it once for each
 * doFrame and ignoring the frame time.
 */
package com.dralatec.traceback.analytics;

import android.view.Choreographer;

final class FrameCallbackImpl implements Choreographer.FrameCallback {
    private final FrameTickRunnable tick;

    FrameCallbackImpl(FrameTickRunnable tick) {
        this.tick = tick;
    }

    @Override
    public void doFrame(long frameTimeNanos) {
        tick.run();
    }
}
