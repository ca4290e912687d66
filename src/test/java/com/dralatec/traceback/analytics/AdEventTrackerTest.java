/*
 * Drives the ad event tracker through the local event bus. Each test posts an ad payload, runs the
 * main looper so the tracker's handlers fire, then checks the AdListener calls and the keys the
 * tracker wrote back into that same JSON object. Displays are remembered per ad hash, so repeated
 * full-screen displays are dropped unless forced. Advertiser ids come from the final or
 * destination URL, and safe mode lets a click or close report a display the tracker never saw.
 */
package com.dralatec.traceback.analytics;

import static com.dralatec.traceback.LocalEventConsts.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.dralatec.traceback.AdListener;
import com.dralatec.traceback.Advertising.AdType;
import com.dralatec.traceback.Advertising.AdvertiserIdType;
import com.dralatec.traceback.LocalEventManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

// Every event the tracker sends stops where its hidden name is decoded: these check what comes before.
@RunWith(RobolectricTestRunner.class)
public class AdEventTrackerTest {
    /**
     * Listener calls in arrival order, as "displayed|closed integration type"; JUnit builds a new
     * test instance per test, so each test starts with an empty list.
     */
    private final List<String> calls = new ArrayList<>();

    @Before
    public void registerTracker() {
        Application app = RuntimeEnvironment.getApplication();
        // The library core is initialised with the application before the tracker subscribes to ad
        // events on it.
        SdkCore.getInstance().init(app);
        AdEventTracker tracker = new AdEventTracker();
        tracker.registerEvents(app);
        tracker.setAdListener(new AdListener() {
            @Override
            public void adDisplayed(String integration, AdType adType) {
                calls.add("displayed " + integration + " " + adType);
            }

            @Override
            public void adClosed(String integration, AdType adType) {
                calls.add("closed " + integration + " " + adType);
            }
        });
    }

    /**
     * Minimal ad payload: displays are remembered by the hash, the type goes in as its ordinal,
     * and the integration is always "net", which shows up in every recorded call.
     */
    private static JSONObject ad(String hash, AdType type) throws JSONException {
        return new JSONObject().put(EVENT_KEY_AD_HASH, hash).put(EVENT_KEY_AD_TYPE, type.ordinal()).put(EVENT_KEY_INTEGRATION, "net");
    }

    /**
     * Returns the posted object itself, so a test can read the fields the tracker added to it;
     * idling the main looper runs the bus delivery that post queued.
     */
    private static JSONObject post(String name, JSONObject json) {
        LocalEventManager.post(name, json);
        shadowOf(Looper.getMainLooper()).idle();
        return json;
    }

    @Test
    public void displayReachesListenerAndDoNotSendIsOnlyRecorded() throws Exception {
        JSONObject shown = post(EVENT_AD_DISPLAYED, ad("h1", AdType.INTERSTITIAL)
                .put(EVENT_KEY_FINAL_URL, "https://play.google.com/store/apps/details?id=com.example.farm"));
        assertEquals(List.of("displayed net INTERSTITIAL"), calls);
        assertEquals("com.example.farm", shown.getString(EVENT_KEY_ADVERTISER_ID));
        assertEquals(AdvertiserIdType.PACKAGE_NAME.getValue(), shown.getInt(EVENT_KEY_ADVERTISER_ID_TYPE));
        // The send stopped at the hidden event name, logged by the bus and not fatal.
        assertTrue(ShadowLog.getLogsForTag("SafeRunnable").stream().anyMatch(l -> l.throwable instanceof IndexOutOfBoundsException));

        // The do-not-send display reaches no listener but still marks h2 as displayed, so the
        // plain repeat below is dropped as a duplicate interstitial and the count stays at 1.
        post(EVENT_AD_DISPLAYED, ad("h2", AdType.INTERSTITIAL).put(EVENT_KEY_DO_NOT_SEND_EVENT, true));
        post(EVENT_AD_DISPLAYED, ad("h2", AdType.INTERSTITIAL));
        assertEquals(1, calls.size());

        post(EVENT_AD_CLOSED, ad("h1", AdType.INTERSTITIAL));
        assertEquals("closed net INTERSTITIAL", calls.get(1));
    }

    @Test
    public void advertiserIdComesFromStoreLinksThenDomain() throws Exception {
        String[][] cases = {
                {"market://details?id=com.example.farm", "com.example.farm", "PACKAGE_NAME"},
                {"amzn://apps/android?asin=B00FARM", "B00FARM", "AMAZON_ID"},
                {"https://www.amazon.com/gp/mas/dl/android?asin=B01FARM", "B01FARM", "AMAZON_ID"},
                {"https://www.example.com/promo?id=7", "example.com", "DOMAIN"},
        };
        for (String[] c : cases) {
            JSONObject closed = post(EVENT_AD_CLOSED, ad("c", AdType.BANNER).put(EVENT_KEY_DESTINATION_URL, c[0]));
            assertEquals(c[0], c[1], closed.getString(EVENT_KEY_ADVERTISER_ID));
            assertEquals(c[0], AdvertiserIdType.valueOf(c[2]).getValue(), closed.getInt(EVENT_KEY_ADVERTISER_ID_TYPE));
        }
        JSONObject finalFirst = post(EVENT_AD_CLOSED, ad("c", AdType.BANNER)
                .put(EVENT_KEY_FINAL_URL, "https://final.example.org/").put(EVENT_KEY_DESTINATION_URL, "https://www.example.com/"));
        assertEquals("final.example.org", finalFirst.getString(EVENT_KEY_ADVERTISER_ID));
    }

    @Test
    public void onlyBannerLikeAdsAreReportedTwice() throws Exception {
        // Every type is displayed twice under one hash; the expected list shows banner and native
        // reported both times, interstitial and rewarded video once.
        for (AdType type : new AdType[] {AdType.BANNER, AdType.NATIVE, AdType.INTERSTITIAL, AdType.REWARDED_VIDEO}) {
            post(EVENT_AD_DISPLAYED, ad("twice-" + type, type));
            post(EVENT_AD_DISPLAYED, ad("twice-" + type, type));
        }
        // Forcing the send re-reports an interstitial whose hash was already displayed, which
        // gives the last entry.
        post(EVENT_AD_DISPLAYED, ad("twice-INTERSTITIAL", AdType.INTERSTITIAL).put(EVENT_KEY_FORCE_SEND_EVENT, true));
        assertEquals(List.of("displayed net BANNER", "displayed net BANNER", "displayed net NATIVE", "displayed net NATIVE",
                "displayed net INTERSTITIAL", "displayed net REWARDED_VIDEO", "displayed net INTERSTITIAL"), calls);
    }

    @Test
    public void safeModeReportsTheMissedDisplayFirst() throws Exception {
        // A click on a full-screen ad never reported as displayed reports the display first.
        post(EVENT_AD_CLICKED, ad("s0", AdType.INTERSTITIAL).put(EVENT_KEY_FINAL_URL, "https://www.example.com/"));
        assertTrue(calls.isEmpty());
        post(EVENT_AD_CLICKED, ad("s1", AdType.INTERSTITIAL).put(EVENT_KEY_USE_SAFE_MODE, true)
                .put(EVENT_KEY_FINAL_URL, "https://www.example.com/"));
        assertEquals(List.of("displayed net INTERSTITIAL"), calls);

        // So does a close, which then stops at the display's hidden event name.
        post(EVENT_AD_CLOSED, ad("s2", AdType.REWARDED_VIDEO).put(EVENT_KEY_USE_SAFE_MODE, true));
        assertEquals("displayed net REWARDED_VIDEO", calls.get(1));
        // The close itself is not reported: only the safe-mode display reached the listener.
        assertEquals(2, calls.size());

        // A close of a displayed ad reports only the close.
        post(EVENT_AD_DISPLAYED, ad("s3", AdType.INTERSTITIAL).put(EVENT_KEY_DO_NOT_SEND_EVENT, true));
        post(EVENT_AD_CLOSED, ad("s3", AdType.INTERSTITIAL).put(EVENT_KEY_USE_SAFE_MODE, true));
        assertEquals(List.of("displayed net INTERSTITIAL", "displayed net REWARDED_VIDEO", "closed net INTERSTITIAL"), calls);

        // A click's store link names the ad's package before the uninstalled app's event is kept.
        JSONObject click = post(EVENT_AD_CLICKED, ad("s4", AdType.BANNER)
                .put(EVENT_KEY_CLICK_URL, "market://details?id=com.example.notinstalled"));
        // The package is taken from the click URL's id parameter and written back into the click
        // payload.
        assertEquals("com.example.notinstalled", click.getString(EVENT_KEY_AD_PACKAGE));
    }
}
