/*
 * One no-argument callback, onFrameChanged, for code that reacts to a frame change.
 */
package com.dralatec.traceback;

public interface FrameListener {
    void onFrameChanged();
}
