/*
 * Checks PlatformHelpshift against the Helpshift Core and Support classes used here, which write
 * each install or screen request to the log under tag "Helpshift"; PlatformHelpshift's own errors
 * are expected under "BPC_HS". logged looks for an exact message under a tag in Robolectric's
 * captured log.
 */
package com.quaratra.griffin;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PlatformHelpshiftTest {

    private static boolean logged(String tag, String text) {
        // Matches the whole message, not a substring.
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(l -> l.msg.equals(text));
    }

    @Before
    public void handInActivity() {
        PlatformUtils.setActivity(Robolectric.buildActivity(Activity.class).setup().get());
    }

    @Test
    public void supportScreensGetTheParsedCustomFields() {
        PlatformHelpshift.init(RuntimeEnvironment.getApplication(), "key", "game.helpshift.test", "game_app");
        assertTrue(logged("Helpshift", "Installed for game_app at game.helpshift.test"));
        // An empty apiKey makes Core.install throw InstallException, which PlatformHelpshift is
        // expected to catch and log with its own prefix.
        PlatformHelpshift.init(RuntimeEnvironment.getApplication(), "", "game.helpshift.test", "game_app");
        assertTrue(logged("BPC_HS", "Error installing helpshift: apiKey, domain and appId must not be empty"));

        PlatformHelpshift.setUserId("player-42");
        assertTrue(logged("Helpshift", "User id player-42"));

        // Each field name maps to an object with a type and a value. The expected log shows level
        // becoming [n, 12] and vip becoming [b, true], listed in name order.
        String fields = "{\"level\":{\"type\":\"n\",\"value\":\"12\"},\"vip\":{\"type\":\"b\",\"value\":\"true\"}}";
        PlatformHelpshift.showHelpshift(fields);
        assertTrue(logged("Helpshift", "Show FAQs, custom fields {level=[n, 12], vip=[b, true]}"));
        PlatformHelpshift.showFaqSection(fields, "77");
        assertTrue(logged("Helpshift", "Show FAQ section 77, custom fields {level=[n, 12], vip=[b, true]}"));
        PlatformHelpshift.showSingleFaq(fields, "912");
        assertTrue(logged("Helpshift", "Show FAQ 912, custom fields {level=[n, 12], vip=[b, true]}"));

        PlatformHelpshift.queryNotificationCount();
        // Core's notification count reply goes to the failure handler; the test checks only that
        // the request was made.
        assertTrue(logged("Helpshift", "Notification count: no support server"));
    }

    @Test
    public void badFieldJsonKeepsFieldsReadSoFarAndStillOpens() {
        // The vip field has no "value", so reading it fails with org.json's "No value for value".
        // The test expects level to be kept, vip to be dropped, and the FAQs to open anyway.
        PlatformHelpshift.showHelpshift("{\"level\":{\"type\":\"n\",\"value\":\"12\"},\"vip\":{\"type\":\"b\"}}");
        assertTrue(logged("BPC_HS", "Error loading json fields for helpshift: No value for value"));
        assertTrue(logged("Helpshift", "Show FAQs, custom fields {level=[n, 12]}"));
    }
}
