/*
 * Checks that the frame dispatcher held by StorageHolder calls its listeners on each vsync only
 * while an activity is in the foreground, resumes after a restart, and stops for good after
 * markStopped.
 */
package com.dralatec.traceback.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class FrameDispatcherTest {
    private int frames = 0;

    // Each vsync is one main-looper task; while frames keep coming the looper is never idle.
    private static void runMainTasks() {
        // A fixed batch of 50 tasks is used because idle() would not return while each frame
        // schedules the next.
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
    }

    @Test
    public void framesRunOnlyInTheForegroundUntilStopped() {
        SdkCore.getInstance().init(RuntimeEnvironment.getApplication());
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();

        StorageHolder.getInstance().getFrameDispatcher().addListener(() -> frames++);
        runMainTasks();
        assertTrue(frames > 10);

        activity.pause().stop();
        // The first batch after stopping may still drain frames already queued, so the count is
        // taken after it and must not move during the next batch.
        runMainTasks();
        int inBackground = frames;
        runMainTasks();
        assertEquals(inBackground, frames);

        activity.restart();
        runMainTasks();
        assertTrue(frames > inBackground + 10);

        FrameDispatcher.markStopped();
        runMainTasks();
        int stopped = frames;
        runMainTasks();
        assertEquals(stopped, frames);
    }
}
