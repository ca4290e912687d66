/*
 * Checks the analytics bridge: before platformInitialize, events are refused with a warning; after
 * it, events are logged with parameters taken from a flat key, value, key, value array; and an
 * odd-length array is refused.
 */
package com.quaratra.futurama.firebase;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.quaratra.griffin.PlatformUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PlatformFirebaseTest {

    /**
     * True if any message logged under the tag contains the text.
     */
    private static boolean logged(String tag, String text) {
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(l -> l.msg.contains(text));
    }

    // The layer's statics live for the whole test class, as for the app's process, so the
    // uninitialised case comes first in the one test.
    @Test
    public void logsEventWithItsParamsOnlyAfterInitializeAndWithEvenArgs() {
        // The bridge gets its activity from PlatformUtils, so one is handed in first.
        PlatformUtils.setActivity(Robolectric.buildActivity(Activity.class).setup().get());

        PlatformFirebase.platformLogEvent("early", new String[] {"k", "v"});
        assertTrue(logged("Firebase", "has not been initialized"));
        assertFalse(logged("FirebaseAnalytics", "early"));

        PlatformFirebase.platformInitialize();
        // Two pairs: level=3 and mode=hard each show up in the analytics log.
        PlatformFirebase.platformLogEvent("level_up", new String[] {"level", "3", "mode", "hard"});
        assertTrue(logged("FirebaseAnalytics", "Logged event level_up"));
        assertTrue(logged("FirebaseAnalytics", "level=3"));
        assertTrue(logged("FirebaseAnalytics", "mode=hard"));

        PlatformFirebase.platformLogEvent("odd", new String[] {"level", "3", "mode"});
        assertTrue(logged("Firebase", "params need to be an even number"));
        assertFalse(logged("FirebaseAnalytics", "odd"));
        // A null array is not caught and throws NullPointerException.
        assertThrows(NullPointerException.class, () -> PlatformFirebase.platformLogEvent("none", null));
    }
}
