/*
 * Checks that once SdkCore is initialised, a started activity flips the shared AppState to
 * foreground and posts EVENT_APP_TO_FOREGROUND on the event bus, and that stopping the activity
 * clears the state.
 */
package com.dralatec.traceback.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;

import com.dralatec.traceback.LocalEvent;
import com.dralatec.traceback.LocalEventConsts;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SdkCoreTest {

    @Test
    public void startedActivityBringsAppToForegroundAndPostsIt() {
        Application app = RuntimeEnvironment.getApplication();
        SdkCore.getInstance().init(app);
        List<String> posted = new ArrayList<>();
        // Subscribed before any activity exists, so the single foreground post is caught.
        EventBus.register(app, LocalEventConsts.EVENT_APP_TO_FOREGROUND, new LocalEvent() {
            @Override
            public void onEvent(JSONObject json, Object... args) {
                posted.add(LocalEventConsts.EVENT_APP_TO_FOREGROUND);
            }
        });
        AppState state = StorageHolder.getInstance().getState();
        assertFalse(state.isInForeground());

        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        // Bus deliveries wait on the main looper, so it is idled before the posts are counted.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(state.isInForeground());
        // Exactly one post, from the single transition to foreground.
        assertEquals(1, posted.size());

        activity.pause().stop();
        // No idle is needed here: the state is already cleared when stop returns.
        assertFalse(state.isInForeground());
    }
}
