package com.quaratra.griffin;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static entry points shared by the platform layer. The game's activity hands itself in with
 * setActivity before anything else is called.
 */
public class PlatformUtils {
    private static final String TAG = "PlatformUtils";

    // Sentry messages this run may create; past it createSentryMessage filters every message out.
    private static final int SENTRY_MESSAGE_THRESHOLD = 10;

    private static final String NOTIFICATION_CHANNEL_ID = "griffin_push";
    private static final int NOTIFICATION_ID = 1;

    public static boolean isDebugMode = false;

    private static Activity sActivity = null;
    private static Activity sInitialActivity = null;
    private static SharedPreferences.Editor sPendingPreferences = null;

    private static Boolean sCanGetPhoneState = false;
    private static Boolean sCanGetAccounts = false;
    private static Boolean sCanWriteExternalStorage = false;

    private static boolean sReadyToSendSentryMessages = false;
    private static int sSentryMessagesCreated = 0;

    /**
     * The engine's side of push registration.
     */
    public static native void onPushRegistration(String token);

    /**
     * The first activity given is also the initial one; later ones only replace getActivity's.
     */
    public static synchronized void setActivity(Activity activity) {
        if (sInitialActivity == null) {
            sInitialActivity = activity;
        }
        sActivity = activity;
    }

    public static synchronized Activity getActivity() {
        return sActivity;
    }

    public static synchronized Activity getInitialActivity() {
        return sInitialActivity;
    }

    // The app's default preferences, the file DeviceConfig and PushReceiverCallbacks use too.
    private static SharedPreferences getPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
    }

    public static String getStringPreference(String key) {
        return getPreferences().getString(key, "");
    }

    public static boolean getBooleanPreference(String key) {
        return getPreferences().getBoolean(key, false);
    }

    /**
     * Kept in one pending editor until commitPreferences writes it.
     */
    public static synchronized void setStringPreference(String key, String value) {
        if (sPendingPreferences == null) {
            sPendingPreferences = getPreferences().edit();
        }
        sPendingPreferences.putString(key, value);
    }

    public static synchronized void commitPreferences() {
        if (sPendingPreferences != null) {
            sPendingPreferences.commit();
            sPendingPreferences = null;
        }
    }

    public static boolean canGetPhoneState() {
        return sCanGetPhoneState;
    }

    public static void setCanGetPhoneState(Boolean allowed) {
        sCanGetPhoneState = allowed;
    }

    public static void setCanGetAccounts(Boolean allowed) {
        sCanGetAccounts = allowed;
    }

    public static void setCanWriteExternalStorage(Boolean allowed) {
        sCanWriteExternalStorage = allowed;
    }

    public static boolean isInstalled(String packageName) {
        try {
            getActivity().getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static void logException(Exception e) {
        logException(e, TAG);
    }

    /**
     * Logs e under source and hands it to the crash reporter, which sends it once reports are
     * ready.
     */
    public static void logException(Exception e, String source) {
        Log.e(source, e.toString(), e);
        NativeCrashReporter.log(source + " " + e, e);
    }

    private static String getAppVersion() {
        Context context = getActivity();
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * "package/version (Android release; model)".
     */
    public static String getUserAgent() {
        return getActivity().getPackageName() + "/" + getAppVersion()
                + " (Android " + Build.VERSION.RELEASE + "; " + Build.MODEL + ")";
    }

    /**
     * True when the URL's host is the internal_domain preference or a subdomain of it.
     */
    public static boolean isInternalUrl(String url) {
        String domain = getStringPreference("internal_domain").toLowerCase();
        String host = Uri.parse(url).getHost();
        if (domain.isEmpty() || host == null) {
            return false;
        }
        host = host.toLowerCase();
        return host.equals(domain) || host.endsWith("." + domain);
    }

    public static synchronized void setReadyToSendSentryMessages() {
        sReadyToSendSentryMessages = true;
    }

    /**
     * The JSON NativeCrashReporter.logPassed sends: "tags" (device, Android release, app
     * version) and "extra". "" filters the message out: before reports are ready, and once this
     * run has created SENTRY_MESSAGE_THRESHOLD messages.
     */
    public static synchronized String createSentryMessage(String message) {
        if (!sReadyToSendSentryMessages || sSentryMessagesCreated >= SENTRY_MESSAGE_THRESHOLD) {
            return "";
        }
        sSentryMessagesCreated++;
        try {
            JSONObject tags = new JSONObject();
            tags.put("device", Build.MODEL);
            tags.put("android", Build.VERSION.RELEASE);
            tags.put("app_version", getAppVersion());
            JSONObject extra = new JSONObject();
            extra.put("message_number", String.valueOf(sSentryMessagesCreated));
            JSONObject json = new JSONObject();
            json.put("tags", tags);
            json.put("extra", extra);
            return json.toString();
        } catch (JSONException e) {
            Log.e(TAG, "Could not create Sentry message: " + e);
            return "";
        }
    }

    /**
     * Where the engine keeps its files, TOMBSTONE among them.
     */
    public static String getStorageDir() {
        return getInitialActivity().getFilesDir().getAbsolutePath();
    }

    /**
     * Posts "title" and "message" from the bundle with small icon "iconid"; a tap opens
     * activityClass with the bundle as its extras.
     */
    public static void showNotification(Context context, Bundle bundle, Class<? extends Activity> activityClass) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent intent = new Intent(context, activityClass);
        intent.putExtras(bundle);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent tap = PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                    bundle.getString("title"), NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(context, NOTIFICATION_CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }
        builder.setSmallIcon(bundle.getInt("iconid"))
                .setContentTitle(bundle.getString("title"))
                .setContentText(bundle.getString("message"))
                .setContentIntent(tap)
                .setAutoCancel(true);
        manager.notify(NOTIFICATION_ID, builder.build());
    }
}
