/*
 * Static callbacks that a push receiver calls. A message carrying a "payload" extra becomes a
 * notification through PlatformUtils. Registration stores the token in default shared preferences
 * and then passes it to PlatformUtils.onPushRegistration, unregistration clears the stored keys,
 * and both run on a background AsyncTask. Errors are only logged.
 */
package com.quaratra.griffin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

public class PushReceiverCallbacks {

    public static void onMessage(Context context, Intent intent, int iconId, int appNameId, Class<? extends Activity> activityClass)
    {
        // Intents without a "payload" string extra are dropped, and no notification is shown.
        String message = intent.getStringExtra("payload");
        if (message != null)
        {
            String app_name = context.getString(appNameId);
            // The bundle is the intent's own extras, so every extra the push carried reaches
            // showNotification alongside message, title (the app name) and icon id.
            Bundle notifBundle = intent.getExtras();
            notifBundle.putString("message", message);
            notifBundle.putString("title", app_name);
            notifBundle.putInt("iconid", iconId);

            PlatformUtils.showNotification(context, notifBundle, activityClass);
        }
    }

    public static void onRegistered(final Context context, final String registrationId)
    {
        new AsyncTask<Void, Void, Void>()
        {
            @Override
            protected Void doInBackground(Void... params)
            {
                try {
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                    // commit() writes synchronously, which suits a background thread, and it runs
                    // before the native call, so the token stays stored even when that call throws
                    // UnsatisfiedLinkError.
                    prefs.edit().putString("push_token", registrationId).commit();
                    PlatformUtils.onPushRegistration(registrationId);
                } catch (java.lang.UnsatisfiedLinkError e) {
                    // The native library may not be loaded yet.
                    Log.e("PushReceiver", "onRegistered: Ignoring UnsatisifedLinkError for PlatformUtils.onPushRegistration.");
                }
                return null;
            }
        }.execute();
    }

    public static void onUnregistered(final Context context)
    {
        new AsyncTask<Void, Void, Void>()
        {
            @Override
            protected Void doInBackground(Void... params)
            {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                SharedPreferences.Editor e = prefs.edit();
                // Passing null to putString is the same as removing the key, so both entries are
                // deleted from preferences.
                e.putString("push_token", null);
                e.putString("push_registration", null);
                e.commit();
                return null;
            }
        }.execute();
    }

    public static void onError(Context context, String errorId)
    {
        // There was an error during registration.
        Log.w("PushReceiver: onError:", errorId );
    }
}
