/*
 * String constants only. The event names are the keys of LocalBroadcaster's receiver map, so a
 * poster and a registrant meet only when they use the identical, case-sensitive string. Posting a
 * name that nothing registered does nothing.
 */
package com.dralatec.traceback;

/**
 * Names of the local events posted through LocalEventManager, and the JSON keys of their payloads.
 */
public final class LocalEventConsts {
    /**
     * Both app-level events carry an empty JSON object: AppState posts the first when its
     * started-activity count rises from zero, and Connectivity posts the second on each
     * default-network onAvailable.
     */
    public static final String EVENT_APP_TO_FOREGROUND = "app_to_foreground";
    public static final String EVENT_NETWORK_CONNECTED = "network_connected";

    /**
     * Ad events: a handler reads their fields from the JSON under the EVENT_KEY_ names below, and
     * StorageHolder.fireEvent passes a second JSON of integration fields as the first extra
     * argument.
     */
    public static final String EVENT_START_DISPLAY_TIMER = "start_display_timer";
    public static final String EVENT_AD_DISPLAYED = "ad_displayed";
    public static final String EVENT_AD_DISPLAYED_CANCEL = "ad_displayed_cancel";
    public static final String EVENT_INTG_AD_DISPLAYED = "intg_ad_displayed";
    public static final String EVENT_IMP_EXTRA = "imp_extra";
    public static final String EVENT_AD_CREDITED = "ad_credited";
    public static final String EVENT_AD_REWARDED = "ad_rewarded";
    public static final String EVENT_AD_CLICKED = "ad_clicked";
    public static final String EVENT_AD_COLLAPSED = "ad_collapsed";
    public static final String EVENT_AD_EXPANDED = "ad_expanded";
    public static final String EVENT_I_CLICKED = "i_clicked";
    public static final String EVENT_CLICK_EXTRA = "click_extra";
    public static final String EVENT_AD_CLOSED = "ad_closed";
    public static final String EVENT_VIDEO_STARTED = "video_started";
    public static final String EVENT_VIDEO_SKIPPED = "video_skipped";
    public static final String EVENT_VIDEO_COMPLETED = "video_completed";
    public static final String EVENT_BROWSER_DISPLAYED = "browser_displayed";
    public static final String EVENT_BROWSER_CLICKED = "browser_clicked";
    public static final String EVENT_BROWSER_CLOSED = "browser_closed";

    /**
     * Payload keys; EventBus.merge lets a later source overwrite any of them in a target payload.
     */
    public static final String EVENT_KEY_AD_HASH = "ad_hash";
    public static final String EVENT_KEY_AD_TYPE = "ad_type";
    public static final String EVENT_KEY_AD_PACKAGE = "ad_package";
    public static final String EVENT_KEY_ADVERTISER_ID = "advertiser_id";
    public static final String EVENT_KEY_ADVERTISER_ID_TYPE = "advertiser_id_type";
    public static final String EVENT_KEY_INTEGRATION = "integration";
    public static final String EVENT_KEY_IV = "iv";
    public static final String EVENT_KEY_TIMESTAMP = "timestamp";
    public static final String EVENT_KEY_TIME_DISPLAYED = "time_displayed";
    public static final String EVENT_KEY_CLICK_URL = "click_url";
    public static final String EVENT_KEY_FINAL_URL = "final_url";
    public static final String EVENT_KEY_DESTINATION_URL = "destination_url";
    public static final String EVENT_KEY_IS_REDIRECT = "is_redirect";
    public static final String EVENT_KEY_USE_SAFE_MODE = "use_safe_mode";
    public static final String EVENT_KEY_FORCE_SEND_EVENT = "force_send_event";
    public static final String EVENT_KEY_DO_NOT_SEND_EVENT = "do_not_send_event";

    /**
     * No instances: the class only holds constants.
     */
    private LocalEventConsts() {
    }
}
