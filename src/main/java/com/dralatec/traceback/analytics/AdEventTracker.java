/*
 * Turns ad lifecycle events, which arrive as JSON property objects, into outgoing analytics
 * events, and keeps per-ad state keyed by the ad hash. registerEvents ties each local event
 * constant to one on* handler. Each handler adds derived fields (time displayed since the timer
 * start, click and impression counts, advertiser id and ad package taken from URLs) and passes the
 * object to sendEvent, which strips internal flags, merges in the output of registered
 * EventProcessors, moves integration and IV into a separate meta object and fires the event
 * through StorageHolder. onAdDisplayed records the display state that later click, close and video
 * events read, and onAdClosed clears it for that hash. Events whose ad package is not installed
 * are stored per package with a seven-day expiry, and restoreAppEvents reports them once the
 * package shows up in an app list, then purges expired entries.
 */
package com.dralatec.traceback.analytics;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Handler;
import android.text.TextUtils;

import com.dralatec.traceback.AdListener;
import com.dralatec.traceback.Advertising;
import com.dralatec.traceback.Advertising.AdType;
import com.dralatec.traceback.LocalEvent;
import com.dralatec.traceback.LogUtils;
import com.dralatec.traceback.SafeRunnable;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

import static com.dralatec.traceback.LocalEventConsts.*;

/**
 * All counters and display checks live in instance fields, so they only reflect events delivered
 * to the same instance, while entries stored per package go through the shared key-value storage
 * and outlive the instance.
 */
public final class AdEventTracker
{
    /**
     * Hook that may return extra fields for an outgoing event; applyListeners merges a non-null
     * result into the event, and a null result leaves the event unchanged.
     */
    public interface EventProcessor {
        JSONObject process(final JSONObject event);
    }

    /**
     * Guarded by the instance lock through addListener and applyListeners; being a HashSet, adding
     * an equal processor twice keeps a single entry.
     */
    private HashSet<EventProcessor> listeners;
    /**
     * Seven days in milliseconds (604,800,000), used both to set the expiry of stored per-package
     * events and to recover their original timestamp in restoreAppEvents.
     */
    private static final long maxAgeMillis;
    /**
     * Timestamp of the last onAdClosed, read there to suppress a synthetic display when a close
     * arrives within 2000 ms of the previous one.
     */
    private long lastClosedTime;
    /**
     * Hashes of ads reported as displayed and not yet closed; a non-banner hash in here blocks a
     * repeated display event unless it is forced.
     */
    private HashSet<String> displayedHashes;
    /**
     * Clicks per ad hash, reset to 0 on each reported display and incremented by non-redirect
     * clicks.
     */
    private HashMap<String, Integer> clickCounts;
    /**
     * Video impressions per ad hash, reset to 0 when a non-banner ad is displayed and incremented
     * by the video handlers.
     */
    private HashMap<String, Integer> impressionCounts;
    private HashMap<String, Boolean> videoStarted;
    /**
     * Start of the current display period; time displayed is computed as event timestamp minus
     * this value.
     */
    private long displayStartTime;
    private AdListener adListener;

    /**
     * Seed and character table read by decodeString; both are filled by initConstants before any
     * other static code runs.
     */
    private static long xorSeed;
    private static char[] encodedData;

    static {
        // Must come first in the static initializer, since every event name and log text is
        // produced by decodeString from these two fields.
        initConstants();
        maxAgeMillis = TimeUnit.DAYS.toMillis(7L);
    }

    private void sendEvent(String name, JSONObject json) {
        // An empty or missing ad hash is dropped so the event carries no empty hash field.
        if (json.optString(EVENT_KEY_AD_HASH, "").equals("")) {
            json.remove(EVENT_KEY_AD_HASH);
        }
        // The safe-mode flag only steers local handling in onAdClicked and onAdClosed and is
        // removed before processors see the event.
        json.remove(EVENT_KEY_USE_SAFE_MODE);
        // Processors run after the flag cleanup but before integration and IV are moved, so they
        // still see both fields in the event body.
        applyListeners(json);
        try {
            final JSONObject meta = new JSONObject();
            // Integration and IV are taken out of the body and sent separately as metadata, so the
            // body no longer holds them.
            meta.put(EVENT_KEY_INTEGRATION, json.remove(EVENT_KEY_INTEGRATION));
            meta.put(EVENT_KEY_IV, json.remove(EVENT_KEY_IV));
            StorageHolder.getInstance().fireEvent(name, json, meta);
        }
        catch (JSONException ex) {
            // A failure while building the meta object is only logged with the event name, and the
            // event is not fired.
            LogUtils.LogError(decodeString('\0', 15, 0).intern(), decodeString('\u9974', 39, 15).intern() + name);
        }
    }

    /*------------------ Listeners ------------------ */

    private synchronized void applyListeners(JSONObject object) {
        // Each processor gets the same object, already holding whatever earlier processors merged
        // in, so their order can change the result.
        for (EventProcessor ep : listeners) {
            final JSONObject processed = ep.process(object);
            if (processed == null) {
                continue;
            }
            EventBus.merge(object, processed);
        }
    }

    public AdEventTracker() {
        lastClosedTime = 0L;
        displayedHashes = new HashSet<>();
        clickCounts = new HashMap<>();
        impressionCounts = new HashMap<>();
        videoStarted = new HashMap<>();
        // Starts the display timer at construction so time displayed has a base even before the
        // first start-timer or display event.
        displayStartTime = System.currentTimeMillis();
        listeners = new HashSet<>();
    }

    /*------------------ Event Registration ------------------ */

    public final void registerEvents(final Context context) {
        // Each registration delegates the event's property object to one handler; the start-timer
        // event ignores its payload and only restarts the timer.
        EventBus.register(context, EVENT_START_DISPLAY_TIMER, new LocalEvent() {
            @Override
            public final void onEvent(JSONObject ignored, Object... ignored2) {
                AdEventTracker.this.resetDisplayTimer();
            }
        });
        EventBus.register(context, EVENT_AD_DISPLAYED, new LocalEvent() {
            @Override
            public final void onEvent(JSONObject properties, Object... ignored) {
                AdEventTracker.this.onAdDisplayed(properties);
            }
        });
        EventBus.register(context, EVENT_AD_DISPLAYED_CANCEL, new LocalEvent() {
            @Override
            public final void onEvent(JSONObject properties, Object... ignored) {
                AdEventTracker.this.onAdDisplayedCancel(properties);
            }
        });
        EventBus.register(context, EVENT_IMP_EXTRA, new LocalEvent() {
            @Override
            public final void onEvent(JSONObject properties, Object... ignored) {
                AdEventTracker.this.onImpExtra(properties);
            }
        });
        EventBus.register(context, EVENT_AD_CREDITED, new LocalEvent() {
            @Override
            public final void onEvent(JSONObject properties, Object... ignored) {
                AdEventTracker.this.onAdCredited(properties);
            }
        });
        EventBus.register(context, EVENT_AD_REWARDED, new LocalEvent() {
            @Override
            public final void onEvent(JSONObject properties, Object... ignored) {
                AdEventTracker.this.onAdRewarded(properties);
            }
        });
        EventBus.register(context, EVENT_AD_CLICKED, new LocalEvent() {
            @Override
            public final void onEvent(JSONObject properties, Object... ignored) {
                AdEventTracker.this.onAdClicked(properties);
            }
        });
        EventBus.register(context, EVENT_AD_COLLAPSED, new LocalEvent() {
            @Override
            public final void onEvent(JSONObject properties, Object... ignored) {
                AdEventTracker.this.onAdCollapsed(properties);
            }
        });
        EventBus.register(context, EVENT_AD_EXPANDED, new LocalEvent() {
            @Override
            public final void onEvent(JSONObject properties, Object... ignored) {
                AdEventTracker.this.onAdExpanded(properties);
            }
        });
        EventBus.register(context, EVENT_I_CLICKED, new LocalEvent() {
            @Override
            public final void onEvent(JSONObject properties, Object... ignored) {
                AdEventTracker.this.onIClicked(properties);
            }
        });
        EventBus.register(context, EVENT_CLICK_EXTRA, new LocalEvent() {
            @Override
            public final void onEvent(JSONObject properties, Object... ignored) {
                AdEventTracker.this.onClickExtra(properties);
            }
        });
        EventBus.register(context, EVENT_AD_CLOSED, new LocalEvent() {
            @Override
            public final void onEvent(JSONObject properties, Object... ignored) {
                AdEventTracker.this.onAdClosed(properties);
            }
        });
        EventBus.register(context, EVENT_VIDEO_STARTED, new LocalEvent() {
            @Override
            public final void onEvent(JSONObject properties, Object... ignored) {
                AdEventTracker.this.onVideoStarted(properties);
            }
        });
        EventBus.register(context, EVENT_VIDEO_SKIPPED, new LocalEvent() {
            @Override
            public final void onEvent(JSONObject properties, Object... ignored) {
                AdEventTracker.this.onVideoSkipped(properties);
            }
        });
        EventBus.register(context, EVENT_VIDEO_COMPLETED, new LocalEvent() {
            @Override
            public final void onEvent(JSONObject properties, Object... ignored) {
                AdEventTracker.this.onVideoCompleted(properties);
            }
        });
        EventBus.register(context, EVENT_BROWSER_DISPLAYED, new LocalEvent() {
            @Override
            public final void onEvent(JSONObject properties, Object... ignored) {
                AdEventTracker.this.onBrowserDisplayed(properties);
            }
        });
        EventBus.register(context, EVENT_BROWSER_CLICKED, new LocalEvent() {
            @Override
            public final void onEvent(JSONObject properties, Object... ignored) {
                AdEventTracker.this.onBrowserClicked(properties);
            }
        });
        EventBus.register(context, EVENT_BROWSER_CLOSED, new LocalEvent() {
            @Override
            public final void onEvent(JSONObject properties, Object... ignored) {
                AdEventTracker.this.onBrowserClosed(properties);
            }
        });
    }

    public final void setAdListener(AdListener listener) {
        adListener = listener;
    }

    /**
     * Synchronized with applyListeners so a processor is never added while an event is being
     * processed by the same instance.
     */
    public final synchronized void addListener(EventProcessor listener) {
        listeners.add(listener);
    }

    // Decodes an obfuscated string from the shared character table.
    private static String decodeString(char key, int len, int offset) {
        final char[] chars = new char[len];

        for (int i = 0; i < len; i++) {
            // Each output char is the table char at offset plus index, XORed with the index times
            // the seed and with the key; the long result is cast to char, so only its low 16 bits
            // count.
            chars[i] = (char)(encodedData[offset + i] ^ i * xorSeed ^ key);
        }
        return new String(chars);
    }

    public final void resetDisplayTimer() {
        displayStartTime = System.currentTimeMillis();
    }

    public final void onAdDisplayed(final JSONObject json) {
        // A missing hash reads as the empty string, so all hashless events share one entry in the
        // state maps.
        final String adHash = json.optString(EVENT_KEY_AD_HASH, "");
        final boolean forceSend = json.optBoolean(EVENT_KEY_FORCE_SEND_EVENT);
        // The force flag and any incoming time displayed are removed first, so neither reaches the
        // outgoing display event.
        json.remove(EVENT_KEY_FORCE_SEND_EVENT);
        json.remove(EVENT_KEY_TIME_DISPLAYED);
        final int adTypeValue = json.optInt(EVENT_KEY_AD_TYPE);
        // A forced display always passes; without force, a hash still in displayedHashes returns
        // early here unless the type is banner, native or native HTML.
        if (!forceSend && displayedHashes.contains(adHash)) {
            final AdType adType = AdType.fromInt(adTypeValue);
            // an already displayed ad is only reported again for banner-like types
            if (adType != AdType.BANNER && adType != AdType.NATIVE && adType != AdType.NATIVE_HTML) {
                return;
            }
        }

        // A new display restarts click counting, so the first later click brings the count to 1.
        clickCounts.put(adHash, 0);

        final AdType adType = AdType.fromInt(adTypeValue);
        if (adType != AdType.BANNER && adType != AdType.NATIVE && adType != AdType.NATIVE_HTML) {
            // Only full-screen types restart the display timer, and they use the event's own
            // timestamp when it has one; banners keep the current timer.
            this.displayStartTime = json.optLong(EVENT_KEY_TIMESTAMP, System.currentTimeMillis());
            impressionCounts.put(adHash, 0);
            videoStarted.put(adHash, false);
        }
        // The hash is recorded even when sending is suppressed, so a later non-forced display of
        // the same full-screen ad is skipped.
        displayedHashes.add(adHash);

        // Only the presence of the do-not-send key matters, not its value; state is updated either
        // way, but the listener call and the event are skipped.
        if (!json.has(EVENT_KEY_DO_NOT_SEND_EVENT)) {
            if (adListener != null) {
                adListener.adDisplayed(json.optString(EVENT_KEY_INTEGRATION), AdType.fromInt(adTypeValue));
            }
            ensureAdvertiserId(json);
            this.sendEvent(decodeString('\0', 12, 54).intern(), json);
        }
    }

    public final void onAdDisplayedCancel(final JSONObject json) {
        this.sendEvent(decodeString('\0', 19, 66).intern(), json);
    }

    public final void onImpExtra(final JSONObject json) {
        // Display time and advertiser id are filled in right away, while the event itself is sent
        // later by the posted runnable.
        this.applyDisplayTime(json);
        ensureAdvertiserId(json);
        try {
            if (json.has(EVENT_KEY_TIMESTAMP)) {
                // Moving the timestamp 5 ms later goes with the 5 ms delay below, so the extra
                // event sorts after the display it follows.
                json.put(EVENT_KEY_TIMESTAMP, json.optLong(EVENT_KEY_TIMESTAMP) + 5L);
            }
        }
        catch (JSONException ex) {
            LogUtils.LogError(decodeString('\0', 15, 0).intern(), decodeString('\0', 23, 85).intern(), ex);
        }

        // A Handler created without arguments posts to the looper of the calling thread, so this
        // handler must run on a thread that has one.
        final Handler handler = new Handler();
        final SafeRunnable target = new SafeRunnable() {
            private static final char KEY_0 = '\u1f07';
            private static final char KEY_1 = '\ud664';
            private static final char KEY_2 = '\u12df';
            private static final char KEY_3 = '\ufcf5';

            @Override
            public final void safeRun() {
                final char[] encrypted = "".toCharArray();
                final char[] decrypted = new char[encrypted.length];
                final char[] pair = new char[2];
                // Decrypts the char pairs one at a time through CharPairCipher with the four keys
                // above, keeping the order of the pairs.
                for (int i = 0; i < encrypted.length; i += 2) {
                    pair[0] = encrypted[i];
                    pair[1] = encrypted[i + 1];
                    CharPairCipher.decrypt(pair, KEY_0, KEY_1, KEY_2, KEY_3);
                    decrypted[i] = pair[0];
                    decrypted[i + 1] = pair[1];
                }
                // the first decoded char holds the length of the event name
                final char length = decrypted[0];
                // The name starts at the second decoded char and runs for the length held in the
                // first; for a first char of 5, chars 1 to 5 form the name.
                AdEventTracker.this.sendEvent(new String(decrypted, 1, length).intern(), json);
            }
        };
        final long delayMillis = 5L;
        handler.postDelayed(target, delayMillis);
    }

    public final void onAdClicked(final JSONObject json) {
        // The copy is taken before any field is added, so a synthetic display in safe mode sees
        // the click's original properties.
        final JSONObject copy = EventBus.copy(json);
        final String adHash = json.optString(EVENT_KEY_AD_HASH, "");
        final boolean isRedirect = json.optBoolean(EVENT_KEY_IS_REDIRECT);
        // Redirect clicks are not counted; a first click after a display takes the count from 0 to
        // 1, and a click with no recorded display starts at 1 too.
        if (!isRedirect) {
            final Integer count = clickCounts.get(adHash);
            clickCounts.put(adHash, (count != null ? count : 0) + 1);
        }
        ensureAdvertiserId(json);
        ensureAdPackage(json);
        boolean nonBanner = false;
        try {
            // getInt throws when the ad type is missing, which leaves nonBanner false and so also
            // skips the safe-mode display below.
            final AdType adType = AdType.fromInt(json.getInt(EVENT_KEY_AD_TYPE));
            nonBanner = adType != AdType.BANNER && adType != AdType.NATIVE && adType != AdType.NATIVE_HTML;
            if (!json.has(EVENT_KEY_TIME_DISPLAYED) && nonBanner) {
                json.put(EVENT_KEY_TIME_DISPLAYED,
                        json.optLong(EVENT_KEY_TIMESTAMP, System.currentTimeMillis()) - displayStartTime);
            }
            // The count is added only from the second click on; with count 2 the key from the
            // table gets the value 2, and a single click sends no count.
            if (!isRedirect && clickCounts.get(adHash).intValue() > 1) {
                json.put(decodeString('\0', 8, 191).intern(), clickCounts.get(adHash));
            }
        } catch (JSONException ex) {
            LogUtils.LogError(decodeString('\0', 15, 0).intern(), decodeString('\0', 49, 199).intern());
        }
        // in safe mode a click on an ad that was never reported as displayed reports the display first
        if (json.optBoolean(EVENT_KEY_USE_SAFE_MODE) && nonBanner && !displayedHashes.contains(adHash)) {
            this.onAdDisplayed(copy);
        }
        final String eventName;
        if (!isRedirect) {
            eventName = decodeString('\0', 10, 248).intern();
        } else {
            // Redirect clicks go out under the same event name that onClickExtra uses.
            eventName = decodeString('\0', 11, 180).intern();
        }
        this.sendEvent(eventName, json);
    }

    public final void onAdRewarded(final JSONObject json) {
        this.applyDisplayTime(json);
        this.sendEvent(decodeString('\0', 11, 119).intern(), json);
    }

    public final void onClickExtra(final JSONObject json) {
        ensureAdPackage(json);
        try {
            final AdType adType = AdType.fromInt(json.getInt(EVENT_KEY_AD_TYPE));
            final boolean nonBanner = adType != AdType.BANNER && adType != AdType.NATIVE && adType != AdType.NATIVE_HTML;
            // Display time is added only for full-screen types and only when the caller did not
            // supply one, as in applyDisplayTime.
            if (!json.has(EVENT_KEY_TIME_DISPLAYED)) {
                if (nonBanner) {
                    final long timestamp = json.optLong(EVENT_KEY_TIMESTAMP, System.currentTimeMillis());
                    json.put(EVENT_KEY_TIME_DISPLAYED, timestamp - this.displayStartTime);
                }
            }
        } catch (JSONException ex) {
            LogUtils.LogError(decodeString('\0', 15, 0).intern(), decodeString('\0', 50, 130).intern());
        }

        this.sendEvent(decodeString('\0', 11, 180).intern(), json);
    }

    public final void onAdClosed(final JSONObject json) {
        final String adHash = json.optString(EVENT_KEY_AD_HASH, "");

        // In safe mode a close for an ad not marked displayed reports the display first, unless
        // the last close was within 2000 ms; a timestamp of 12,000 after a close at 11,000 gives
        // 1,000 and sends no display.
        if (json.optBoolean(EVENT_KEY_USE_SAFE_MODE)) {
            if (!displayedHashes.contains(adHash)) {
                final long timestamp = json.optLong(EVENT_KEY_TIMESTAMP, System.currentTimeMillis());
                if (timestamp - this.lastClosedTime > 2000L) {
                    this.onAdDisplayed(EventBus.copy(json));
                }
            }
        }
        this.applyDisplayTime(json);
        ensureAdvertiserId(json);
        final AdListener adListener = this.adListener;
        if (adListener != null) {
            adListener.adClosed(json.optString(EVENT_KEY_INTEGRATION), AdType.fromInt(json.optInt(EVENT_KEY_AD_TYPE)));
        }

        // The close event goes out before the hash is removed, and removing it lets the next
        // display of the same ad be reported again.
        this.sendEvent(decodeString('\u1543', 9, 604).intern(), json);
        displayedHashes.remove(adHash);
        // Recorded after sending, so the 2000 ms window above always measures from the previous
        // close.
        this.lastClosedTime = json.optLong(EVENT_KEY_TIMESTAMP, System.currentTimeMillis());
    }

    public final void onAdExpanded(final JSONObject json) {
        try {
            // Unlike applyDisplayTime, the ad type is read before checking for an existing time
            // displayed, so a missing type is logged even when that field is present; the event is
            // still sent.
            final AdType adType = AdType.fromInt(json.getInt(EVENT_KEY_AD_TYPE));
            final boolean nonBanner = adType != AdType.BANNER && adType != AdType.NATIVE && adType != AdType.NATIVE_HTML;
            if (!json.has(EVENT_KEY_TIME_DISPLAYED) && nonBanner) {
                json.put(EVENT_KEY_TIME_DISPLAYED,
                        json.optLong(EVENT_KEY_TIMESTAMP, System.currentTimeMillis()) - displayStartTime);
            }
        } catch (JSONException ex) {
            LogUtils.LogError(decodeString('\0', 15, 0).intern(), decodeString('\u5841', 50, 321).intern());
        }
        this.sendEvent(decodeString('\u717d', 11, 371).intern(), json);
    }

    public final void onAdCollapsed(final JSONObject json) {
        try {
            final AdType adType = AdType.fromInt(json.getInt(EVENT_KEY_AD_TYPE));
            final boolean nonBanner = adType != AdType.BANNER && adType != AdType.NATIVE && adType != AdType.NATIVE_HTML;
            if (!json.has(EVENT_KEY_TIME_DISPLAYED) && nonBanner) {
                json.put(EVENT_KEY_TIME_DISPLAYED,
                        json.optLong(EVENT_KEY_TIMESTAMP, System.currentTimeMillis()) - displayStartTime);
            }
        } catch (JSONException ex) {
            LogUtils.LogError(decodeString('\0', 15, 0).intern(), decodeString('\0', 51, 258).intern());
        }
        this.sendEvent(decodeString('\0', 12, 309).intern(), json);
    }

    public final void onIClicked(final JSONObject json) {
        try {
            final AdType adType = AdType.fromInt(json.getInt(EVENT_KEY_AD_TYPE));
            final boolean nonBanner = adType != AdType.BANNER && adType != AdType.NATIVE && adType != AdType.NATIVE_HTML;
            if (!json.has(EVENT_KEY_TIME_DISPLAYED) && nonBanner) {
                json.put(EVENT_KEY_TIME_DISPLAYED,
                        json.optLong(EVENT_KEY_TIMESTAMP, System.currentTimeMillis()) - displayStartTime);
            }
        } catch (JSONException ex) {
            LogUtils.LogError(decodeString('\0', 15, 0).intern(), decodeString('\u574b', 48, 382).intern());
        }
        this.sendEvent(decodeString('\u2719', 9, 430).intern(), json);
    }

    // Derives the ad package from the click URL and marks or persists the event depending on that package.
    private static void ensureAdPackage(JSONObject json) {
        // The click URL fills the ad package only when the package is not already set.
        if (json.has(EVENT_KEY_CLICK_URL) && !json.has(EVENT_KEY_AD_PACKAGE)) {
            try {
                json.put(EVENT_KEY_AD_PACKAGE, EventBus.getPackageFromUrl(json.optString(EVENT_KEY_CLICK_URL)));
            } catch (JSONException ex) {
                LogUtils.LogError(decodeString('\0', 15, 0).intern(),
                        decodeString('\0', 35, 439).intern() + ex.getLocalizedMessage());
            }
        }
        String packageName = json.optString(EVENT_KEY_AD_PACKAGE, null);
        // With no ad package, an advertiser id typed as a package name serves as the package.
        if (TextUtils.isEmpty(packageName)
                && json.optInt(EVENT_KEY_ADVERTISER_ID_TYPE, -1) == Advertising.AdvertiserIdType.PACKAGE_NAME.getValue()) {
            packageName = json.optString(EVENT_KEY_ADVERTISER_ID);
        }
        if (!TextUtils.isEmpty(packageName)) {
            // A package not installed gets a stored copy of the event for later reporting by
            // restoreAppEvents; an installed one gets a true flag under a table key instead. The
            // caller still sends the event either way.
            if (!StorageHolder.getInstance().isAppInstalled(packageName)) {
                persistForPackage(packageName, json);
            } else {
                try {
                    json.put(decodeString('\uf508', 9, 474).intern(), true);
                } catch (JSONException ex) {
                    LogUtils.LogError(decodeString('\0', 15, 0).intern(),
                            decodeString('\0', 38, 483).intern() + ex.getLocalizedMessage());
                }
            }
        }
    }

    // Fills in the advertiser id from the final or destination URL: package name, then Amazon id, then domain.
    private static void ensureAdvertiserId(JSONObject json) {
        // An advertiser id supplied by the caller is kept, and none of the URLs are examined.
        if (json.has(EVENT_KEY_ADVERTISER_ID)) {
            return;
        }
        try {
            // The final URL wins over the destination URL; if both are empty, the empty string is
            // passed to every extractor.
            String url = json.optString(EVENT_KEY_FINAL_URL);
            if (TextUtils.isEmpty(url)) {
                url = json.optString(EVENT_KEY_DESTINATION_URL);
            }
            final String packageName = EventBus.getPackageFromUrl(url);
            // The first extractor that yields a non-empty value sets both the id and its type and
            // returns; if none does, neither field is set.
            if (!TextUtils.isEmpty(packageName)) {
                json.put(EVENT_KEY_ADVERTISER_ID, packageName);
                json.put(EVENT_KEY_ADVERTISER_ID_TYPE, Advertising.AdvertiserIdType.PACKAGE_NAME.getValue());
                return;
            }
            final String amazonId = EventBus.getAmazonIdFromUrl(url);
            if (!TextUtils.isEmpty(amazonId)) {
                json.put(EVENT_KEY_ADVERTISER_ID, amazonId);
                json.put(EVENT_KEY_ADVERTISER_ID_TYPE, Advertising.AdvertiserIdType.AMAZON_ID.getValue());
                return;
            }
            final String domain = EventBus.getDomainFromUrl(url);
            if (!TextUtils.isEmpty(domain)) {
                json.put(EVENT_KEY_ADVERTISER_ID, domain);
                json.put(EVENT_KEY_ADVERTISER_ID_TYPE, Advertising.AdvertiserIdType.DOMAIN.getValue());
            }
        } catch (JSONException ex) {
            LogUtils.LogError(decodeString('\0', 15, 0).intern(), decodeString('\u7cf0', 33, 521).intern(), ex);
        }
    }

    // Stores a copy of the event with an expiry time under the package's storage key.
    private static void persistForPackage(String packageName, JSONObject json) {
        final JSONObject copy = EventBus.copy(json);
        // The copy's timestamp, or now when absent, is moved under a table key next to the expiry;
        // a timestamp of 1,000 gives an expiry of 604,801,000.
        final long timestamp = copy.optLong(EVENT_KEY_TIMESTAMP, System.currentTimeMillis());
        copy.remove(EVENT_KEY_TIMESTAMP);
        final long expiry = timestamp + maxAgeMillis;
        try {
            copy.put(decodeString('\0', 9, 554).intern(), expiry);
            copy.put(decodeString('\u4a37', 3, 563).intern(), timestamp);
        } catch (JSONException ex) {
            LogUtils.LogError(decodeString('\0', 15, 0).intern(),
                    decodeString('\0', 38, 566).intern() + ex.getLocalizedMessage());
        }
        // The key depends only on the package, so a later event for the same package is written
        // under the same key.
        StorageHolder.getInstance().getKeyValueStorage().putValue(toStorageKey(packageName), copy.toString());
    }

    public final void onVideoStarted(final JSONObject json) {
        final String adHash = json.optString(EVENT_KEY_AD_HASH, "");
        // The video is marked started before counting, which stops onVideoCompleted from counting
        // the same playback again.
        videoStarted.put(adHash, true);

        final Integer count = impressionCounts.get(adHash);
        impressionCounts.put(adHash, (count != null ? count : 0) + 1);

        final Integer newCount = impressionCounts.get(adHash);
        // The impression count is added only from the second start on; the first start after a
        // display brings it from 0 to 1 and adds no count.
        if ((newCount != null ? newCount.intValue() : 0) > 1) {
            this.putImpressionCount(json);
        }
        this.applyDisplayTime(json);
        this.sendEvent(decodeString('\u797e', 13, 613).intern(), json);
    }

    public final void onVideoSkipped(JSONObject json) {
        final String adHash = json.optString(EVENT_KEY_AD_HASH, "");

        // A skip does not change the count; it only reports it once it is above 1.
        final Integer newCount = impressionCounts.get(adHash);
        if ((newCount != null ? newCount.intValue() : 0) > 1) {
            this.putImpressionCount(json);
        }
        this.applyDisplayTime(json);
        this.sendEvent(decodeString('\0', 13, 626).intern(), json);
    }

    public final void onVideoCompleted(JSONObject json) {
        final String adHash = json.optString(EVENT_KEY_AD_HASH, "");
        final Boolean started = videoStarted.get(adHash);
        // a completed video that was not reported as started counts as an impression here
        if (started == null || !started.booleanValue()) {
            final Integer count = impressionCounts.get(adHash);
            impressionCounts.put(adHash, (count != null ? count : 0) + 1);
        }
        final Integer newCount = impressionCounts.get(adHash);
        if ((newCount != null ? newCount.intValue() : 0) > 1) {
            this.putImpressionCount(json);
        }
        this.applyDisplayTime(json);
        ensureAdvertiserId(json);
        this.sendEvent(decodeString('\u8b11', 15, 639).intern(), json);
    }

    public final void onAdCredited(JSONObject json) {
        this.sendEvent(decodeString('\0', 11, 108).intern(), json);
    }

    public final void onBrowserDisplayed(JSONObject json) {
        this.sendEvent(decodeString('\0', 13, 654).intern(), json);
    }

    public final void onBrowserClicked(JSONObject json) {
        ensureAdPackage(json);
        this.sendEvent(decodeString('\ua497', 11, 667).intern(), json);
    }

    public final void onBrowserClosed(JSONObject json) {
        this.sendEvent(decodeString('\0', 10, 678).intern(), json);
    }

    private void putImpressionCount(JSONObject json) {
        final String adHash = json.optString(EVENT_KEY_AD_HASH, "");
        try {
            final String key = decodeString('\0', 7, 688).intern();
            final Integer count = impressionCounts.get(adHash);
            // Writes the current impression count for the hash, or 0 when none is recorded.
            json.put(key, count != null ? count.intValue() : 0);
        }
        catch (JSONException ex) {
            LogUtils.LogError(decodeString('\0', 15, 0).intern(),
                    decodeString('\0', 30, 695).intern() + ex.getLocalizedMessage());
        }
    }

    private static String toStorageKey(String string) {
        // The package is appended to a fixed table prefix, so every per-package entry shares that
        // prefix.
        return decodeString('\0', 19, 890).intern() + string;
    }

    public final void restoreAppEvents(final List<ApplicationInfo> appInfo) {
        // Loads every stored entry whose key starts with the prefix built from a one-char table
        // string, then matches each app's package to an entry by its full key.
        final Map<String, String> storedEvents = StorageHolder.getInstance().getKeyValueStorage()
                .getValuesWithPrefix(toStorageKey(decodeString('\0', 1, 725).intern()));
        for (final ApplicationInfo ai : appInfo) {
            if (storedEvents.containsKey(toStorageKey(ai.packageName))) {
                final String stored = storedEvents.get(toStorageKey(ai.packageName));
                // The entry is removed before parsing, so each stored event is reported once, and
                // one that fails to parse is dropped after the log.
                StorageHolder.getInstance().getKeyValueStorage().removeValue(toStorageKey(ai.packageName));

                final long installTime = StorageHolder.getInstance().getInstallTime(ai.packageName);
                try {
                    final JSONObject json = new JSONObject(stored);
                    // Expiry minus maxAgeMillis gives back the event's original timestamp; with an
                    // install time of 61,000 and an original timestamp of 1,000 the value is
                    // 60,000. A non-positive install time makes the current time the base, stored
                    // under a different key.
                    if (installTime <= 0L) {
                        json.put(decodeString('\0', 15, 740).intern(), System.currentTimeMillis()
                                - (json.getLong(decodeString('\0', 9, 554).intern()) - maxAgeMillis));
                    }
                    else {
                        json.put(decodeString('\0', 14, 726).intern(), installTime
                                - (json.getLong(decodeString('\0', 9, 554).intern()) - maxAgeMillis));
                    }

                    // The expiry is only needed for storage and purging, so it is removed before
                    // the event is sent.
                    json.remove(decodeString('\0', 9, 554).intern());
                    this.sendEvent(decodeString('\0', 13, 854).intern(), json);
                }
                catch (JSONException ex) {
                    LogUtils.LogError(decodeString('\0', 15, 0).intern(),
                            decodeString('\u7dea', 49, 755).intern() + ex.getLocalizedMessage());
                }
            }
        }
        // Runs after restoring, so entries just reported are already gone and only unmatched ones
        // are checked for expiry.
        purgeExpired();
    }

    private static void purgeExpired() {
        final Map<String, String> map = StorageHolder.getInstance().getKeyValueStorage()
                .getValuesWithPrefix(toStorageKey(decodeString('\0', 1, 725).intern()));

        final Iterator<String> iterator = map.keySet().iterator();

        while (iterator.hasNext()) {
            final String key = iterator.next();
            try {
                final JSONObject json = new JSONObject(map.get(key));
                // An entry with no expiry reads as 0 and is always removed, while one that fails
                // to parse is logged and kept.
                if (System.currentTimeMillis() > json.optLong(decodeString('\0', 9, 554).intern())) {
                    StorageHolder.getInstance().getKeyValueStorage().removeValue(key);
                }
            }
            catch (JSONException ex) {
                LogUtils.LogError(decodeString('\0', 15, 0).intern(),
                        decodeString('\0', 50, 804).intern() + ex.getLocalizedMessage());
            }
        }
    }

    private void applyDisplayTime(final JSONObject json) {
        try {
            if (!json.has(EVENT_KEY_TIME_DISPLAYED)) {
                // The ad type is read only when time displayed is missing; a missing type throws
                // and is logged, and nothing is added.
                final AdType adType = AdType.fromInt(json.getInt(EVENT_KEY_AD_TYPE));
                final boolean nonBanner = adType != AdType.BANNER && adType != AdType.NATIVE
                        && adType != AdType.NATIVE_HTML;
                if (nonBanner) {
                    final long timestamp = json.optLong(EVENT_KEY_TIMESTAMP, System.currentTimeMillis());
                    json.put(EVENT_KEY_TIME_DISPLAYED, timestamp - this.displayStartTime);
                }
            }
        }
        catch (JSONException ex) {
            LogUtils.LogError(decodeString('\0', 15, 0).intern(),
                    decodeString('\ue227', 13, 867).intern() + EVENT_KEY_TIME_DISPLAYED
                    + decodeString('\0', 10, 880).intern() + ex.getLocalizedMessage());
        }
    }

    private static void initConstants() {
        // Must run before any decodeString call, which the static initializer ensures by calling
        // it before anything else.
        xorSeed = 8453058502619198655L;
        encodedData = new char[]{};
    }
}
