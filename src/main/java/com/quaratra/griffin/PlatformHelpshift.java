/*
 * Wraps the Helpshift SDK. init installs it for the application, and the three show methods open
 * FAQ screens on PlatformUtils.getActivity(). Each show method parses a JSON string the same way,
 * into a map from custom issue field name to a {type, value} pair passed through ApiConfig. init
 * catches install failures and only logs them, so later calls still run even if installation
 * failed.
 */
package com.quaratra.griffin;

import android.app.Activity;
import android.app.Application;
import android.os.Handler;
import android.util.Log;

import com.helpshift.All;
import com.helpshift.Core;
import com.helpshift.InstallConfig;
import com.helpshift.exceptions.InstallException;
import com.helpshift.support.ApiConfig;
import com.helpshift.support.Support;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PlatformHelpshift {
    /**
     * Core.init is called with All.getInstance() before install. An InstallException is logged at
     * debug level and not rethrown, so the caller cannot tell that installation failed.
     */
    public static void init(Application app, String apiKey, String domain, String appId) {
        // Initialise a Helpshift session.
        InstallConfig installConfig = new InstallConfig.Builder().build();
        Core.init(All.getInstance());
        try {
            Core.install(app, apiKey, domain, appId, installConfig);
        } catch (InstallException e) {
            Log.d("BPC_HS", "Error installing helpshift: " + e.getMessage());
        }
    }

    public static void setUserId(String userId) {
        Support.setUserIdentifier(userId);
    }

    /**
     * customFields must be a JSON object whose values are objects with type and value strings; for
     * example, {"level":{"type":"n","value":"12"}} maps level to ["n","12"]. A parse error is only
     * logged: fields read before it stay in the map and the FAQ screen opens anyway, with no
     * fields at all if the string itself is invalid.
     */
    public static void showHelpshift(String customFields) {
        Activity activity = PlatformUtils.getActivity();

        Map<String, String[]> parameters = new HashMap<String, String[]>();
        try {
            JSONObject jFields = new JSONObject(customFields);
            Iterator<String> itFields = jFields.keys();
            while( itFields.hasNext() )
            {
                String key = itFields.next();

                parameters.put(key,
                    new String[] {
                        jFields.getJSONObject(key).getString("type"),
                        jFields.getJSONObject(key).getString("value")
                    });
            }
        } catch (JSONException e) {
            Log.d("BPC_HS", "Error loading json fields for helpshift: " + e.getMessage());
        }

        ApiConfig cfg = new ApiConfig.Builder().setCustomIssueFields(parameters).build();
        Support.showFAQs(activity, cfg);
    }

    /**
     * Parses the fields exactly as showHelpshift does, then opens only the FAQ section sectionId.
     */
    public static void showFaqSection(String customFields, String sectionId) {
        Activity activity = PlatformUtils.getActivity();

        Map<String, String[]> parameters = new HashMap<>();
        try {
            JSONObject jFields = new JSONObject(customFields);
            Iterator<String> itFields = jFields.keys();
            while( itFields.hasNext() )
            {
                String key = itFields.next();

                parameters.put(key,
                    new String[] {
                        jFields.getJSONObject(key).getString("type"),
                        jFields.getJSONObject(key).getString("value")
                    });
            }
        } catch (JSONException e) {
            Log.d("BPC_HS", "Error loading json fields for helpshift: " + e.getMessage());
        }

        ApiConfig cfg = new ApiConfig.Builder().setCustomIssueFields(parameters).build();
        Support.showFAQSection(activity, sectionId, cfg);
    }

    /**
     * Parses the fields exactly as showHelpshift does, then opens the single FAQ faqId.
     */
    public static void showSingleFaq(String customFields, String faqId) {
        Activity activity = PlatformUtils.getActivity();

        Map<String, String[]> parameters = new HashMap<>();
        try {
            JSONObject jFields = new JSONObject(customFields);
            Iterator<String> itFields = jFields.keys();
            while( itFields.hasNext() )
            {
                String key = itFields.next();

                parameters.put(key,
                    new String[] {
                        jFields.getJSONObject(key).getString("type"),
                        jFields.getJSONObject(key).getString("value")
                    });
            }
        } catch (JSONException e) {
            Log.d("BPC_HS", "Error loading json fields for helpshift: " + e.getMessage());
        }

        ApiConfig cfg = new ApiConfig.Builder().setCustomIssueFields(parameters).build();
        Support.showSingleFAQ(activity, faqId, cfg);
    }

    /**
     * Both Handlers come from the no-argument constructor, which binds them to the calling
     * thread's Looper, so this must be called from a thread that has one. They override nothing,
     * so any message delivered to them is ignored.
     */
    public static void queryNotificationCount() {
        Support.getNotificationCount(new Handler(), new Handler());
    }
}
