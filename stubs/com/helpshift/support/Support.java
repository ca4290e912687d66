// Stand-in for Helpshift's support screens, which are not served here: each call logs what would
// open, with its id and custom fields. With no support server, the notification count is
// answered on the failure handler.
package com.helpshift.support;

import android.app.Activity;
import android.os.Handler;
import android.util.Log;

public final class Support {
    private static final String TAG = "Helpshift";

    public static void setUserIdentifier(String userId) {
        Log.i(TAG, "User id " + userId);
    }

    public static void showFAQs(Activity activity, ApiConfig config) {
        Log.i(TAG, "Show FAQs, custom fields " + config);
    }

    public static void showFAQSection(Activity activity, String sectionId, ApiConfig config) {
        Log.i(TAG, "Show FAQ section " + sectionId + ", custom fields " + config);
    }

    public static void showSingleFAQ(Activity activity, String faqId, ApiConfig config) {
        Log.i(TAG, "Show FAQ " + faqId + ", custom fields " + config);
    }

    public static void getNotificationCount(Handler success, Handler failure) {
        Log.i(TAG, "Notification count: no support server");
        failure.sendEmptyMessage(0);
    }
}
