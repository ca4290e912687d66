package com.dralatec.traceback.analytics;

import android.content.Context;
import android.net.Uri;

import com.dralatec.traceback.LocalEvent;
import com.dralatec.traceback.LogUtils;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public final class EventBus {
    private static final String TAG = "EventBus";

    public static void register(Context context, String name, LocalEvent event) {
        subscribe(LocalBroadcaster.getInstance(context), name, event);
    }

    public static void subscribe(LocalBroadcaster bus, String name, LocalEvent event) {
        bus.registerReceiver(name, event);
    }

    /**
     * Puts each of source's keys into target, replacing what target had under them.
     */
    public static void merge(JSONObject target, JSONObject source) {
        Iterator<String> keys = source.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            try {
                target.put(key, source.opt(key));
            } catch (JSONException e) {
                LogUtils.LogError(TAG, "Could not merge " + key, e);
            }
        }
    }

    public static JSONObject copy(JSONObject json) {
        try {
            return new JSONObject(json.toString());
        } catch (JSONException e) {
            LogUtils.LogError(TAG, "Could not copy event", e);
            return new JSONObject();
        }
    }

    /**
     * The "id" of a Play store details link, market://details?id=... or
     * https://play.google.com/store/apps/details?id=...; null for any other URL.
     */
    public static String getPackageFromUrl(String url) {
        Uri uri = parse(url);
        if (uri == null) {
            return null;
        }
        boolean market = "market".equals(uri.getScheme()) && "details".equals(uri.getHost());
        boolean play = "play.google.com".equals(uri.getHost()) && "/store/apps/details".equals(uri.getPath());
        return market || play ? uri.getQueryParameter("id") : null;
    }

    /**
     * The "asin" of an Amazon appstore link, amzn://apps/android?asin=... or an amazon host;
     * null for any other URL.
     */
    public static String getAmazonIdFromUrl(String url) {
        Uri uri = parse(url);
        if (uri == null) {
            return null;
        }
        String host = uri.getHost();
        boolean amazon = "amzn".equals(uri.getScheme()) || (host != null && host.matches("(.+\\.)?amazon\\.[a-z.]+"));
        return amazon ? uri.getQueryParameter("asin") : null;
    }

    /**
     * The URL's host without a leading "www."; null when it has none.
     */
    public static String getDomainFromUrl(String url) {
        Uri uri = parse(url);
        String host = uri == null ? null : uri.getHost();
        if (host != null && host.startsWith("www.")) {
            host = host.substring("www.".length());
        }
        return host;
    }

    // Only hierarchical URIs carry a host and query parameters.
    private static Uri parse(String url) {
        if (url == null || url.isEmpty()) {
            return null;
        }
        Uri uri = Uri.parse(url);
        return uri.isHierarchical() ? uri : null;
    }

    private EventBus() {
    }
}
