/*
 * Runs each entry point of the game-side layer once in a single Robolectric test and prints every
 * result with show. The order matters: SdkCore starts before the activity, and the activity is
 * handed to PlatformUtils before anything reads preferences. A local GameServer on a temp folder
 * takes the RPC, the file download and the crash reports, which are read back from its request
 * list. Ad events come last, after the frame dispatcher is stopped.
 */
package com.quaratra.griffin;

import static com.dralatec.traceback.LocalEventConsts.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.dralatec.traceback.AdListener;
import com.dralatec.traceback.Advertising.AdType;
import com.dralatec.traceback.LocalEventManager;
import com.dralatec.traceback.analytics.AdEventTracker;
import com.dralatec.traceback.analytics.FrameDispatcher;
import com.dralatec.traceback.analytics.SdkCore;
import com.dralatec.traceback.analytics.StorageHolder;
import com.google.firebase.messaging.RemoteMessage;
import com.quaratra.futurama.firebase.FUFirebaseInstanceIdService;
import com.quaratra.futurama.firebase.FUFirebaseMessagingService;
import com.quaratra.futurama.firebase.PlatformFirebase;

import gameserver.GameServer;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import okhttp3.Response;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Plays the game engine's and Android's part: hands the activity in, calls each entry point once and
 * prints what comes back. Run with: mvn -q test -Dtest=GameHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class GameHostExample {
    /**
     * Counts frame callbacks until markStopped.
     */
    private static int frames = 0;

    private static void show(String what, Object value) {
        System.out.println("==> " + what + ": " + value);
    }

    @Test
    public void run() throws Exception {
        // Android log output goes to stdout, so library logs appear between the printed results.
        ShadowLog.stream = System.out;
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        // The tracking library starts before the game's activity does, so it sees it start.
        SdkCore.getInstance().init(RuntimeEnvironment.getApplication());
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // PlatformUtils keeps this activity for the preference, device and dialog calls below.
        PlatformUtils.setActivity(activity);
        // Android grants the manifest's normal permissions at install.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);

        File served = Files.createTempDirectory("game-server").toFile();
        Files.write(new File(served, "level1.dat").toPath(), "level one".getBytes());
        GameServer server = new GameServer(served);
        // The crash reporter's address points at the local server's /1 path, with a user-info part
        // added after the scheme; its posts appear below as requests under /api/.
        PlatformUtils.setStringPreference("sentryDSN", server.url("/1?async=false&buffer.enabled=false").replace("//", "//public:secret@"));
        // Marks the local server as internal, so downloads are checked against their etags
        // together with validate_etags below.
        PlatformUtils.setStringPreference("internal_domain", "127.0.0.1");
        PlatformUtils.commitPreferences();
        // Written through the default shared preferences rather than through PlatformUtils.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("validate_etags", true).commit();

        PlatformFirebase.platformInitialize();
        // Initialise comes before the event, which would otherwise be refused.
        PlatformFirebase.platformLogEvent("level_up", new String[] {"level", "3", "mode", "hard"});

        Robolectric.buildService(FUFirebaseInstanceIdService.class).create().get().onTokenRefresh();
        Robolectric.buildService(FUFirebaseMessagingService.class).create().get()
                .onMessageReceived(new RemoteMessage(Collections.singletonMap("payload", "Your crops are ready")));
        // Waits for the token save on the serial executor, as in the Firebase service test, before
        // the token is printed.
        CountDownLatch saved = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(saved::countDown);
        saved.await(10, TimeUnit.SECONDS);
        show("push_token", PlatformUtils.getStringPreference("push_token"));

        // Builds a notification from the intent's payload, passing a drawable, a string resource
        // and the activity class to open; the first posted notification is then read back.
        PushReceiverCallbacks.onMessage(activity, new Intent().putExtra("payload", "Your crops are ready"),
                android.R.drawable.ic_dialog_info, android.R.string.ok, Activity.class);
        Notification posted = shadowOf((NotificationManager) activity.getSystemService(Activity.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        show("notification", posted.extras.get(Notification.EXTRA_TITLE) + " / " + posted.extras.get(Notification.EXTRA_TEXT));

        PlatformHelpshift.init(activity.getApplication(), "key", "game.helpshift.test", "game_app");
        PlatformHelpshift.setUserId("player-42");
        // Custom metadata as JSON, each field with a type and a value.
        PlatformHelpshift.showHelpshift("{\"level\":{\"type\":\"n\",\"value\":\"12\"}}");
        PlatformHelpshift.queryNotificationCount();

        DeviceConfig device = new DeviceConfig(activity, "game_app");
        // Counted before printing, so the printed run number includes this launch.
        device.incrementRuns();
        show("device", device.getDeviceId() + " " + device.getIdType() + " " + device.getAllIds() + " runs " + device.getRunNumber()
                + " network " + device.getNetworkInfo() + " link " + device.getNetworkLinkMbps() + " " + device.getPlatformType()
                + " " + device.getUserCountry());

        // try-with-resources closes the Response and its body after printing.
        try (Response rpc = GriffinHttpClient.ServerApi.sendPrebuiltRequest(server.url("/rpc"), "player=42", "player.get")) {
            show("RPC", rpc.code() + " " + rpc.body().string());
        }
        File level = new File(activity.getFilesDir(), "level1.dat");
        // Downloads into the app's files directory; success is printed together with the file's
        // content.
        show("download", GriffinHttpClient.FileLoader.getFile(server.url("/level1.dat"), level.getPath()).success
                + " " + new String(Files.readAllBytes(level.toPath())));

        NativeCrashReporter.init();
        NativeCrashReporter.tryToLog("Shop failed to open", false, null);
        // Requests under /api/ carry the crash reports as JSON; the message, tags and extra of
        // each one are printed.
        for (GameServer.Request request : server.requests()) {
            if (request.path.startsWith("/api/")) {
                JSONObject event = new JSONObject(request.body);
                show("Sentry event", event.get("message") + " " + event.get("tags") + " " + event.get("extra"));
            }
        }

        // prompt first shows a rationale dialog; pressing its positive button and idling the
        // looper makes the activity request the permission from the OS.
        RuntimePermission permission = new RuntimePermission();
        permission.prompt(activity, new String[] {Manifest.permission.READ_PHONE_STATE}, new String[] {"To keep your progress"},
                new RuntimePermission.Checked() {
                    public void onAllPermissionsChecked(Boolean allGranted) {
                        show("all permissions checked", allGranted);
                    }

                    public void onPermissionChecked(String name, Boolean allowed, Boolean neverAskAgain) {
                        show("permission checked", name + " " + allowed);
                    }
                });
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        main.idle();
        show("OS asked for", shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // Hands the OS's granted answer back to the helper, and canGetPhoneState is printed
        // afterwards.
        permission.onRequestPermissionsResult(1, new String[] {Manifest.permission.READ_PHONE_STATE}, new int[] {PackageManager.PERMISSION_GRANTED});
        show("canGetPhoneState", PlatformUtils.canGetPhoneState());

        StorageHolder.getInstance().getFrameDispatcher().addListener(() -> frames++);
        // A fixed count of tasks is used, since idle() would not return while frames keep coming;
        // after markStopped it can.
        for (int i = 0; i < 30; i++) {
            main.runOneTask();
        }
        FrameDispatcher.markStopped();
        main.idle();
        show("frames until markStopped", frames);

        AdEventTracker tracker = new AdEventTracker();
        tracker.registerEvents(activity);
        tracker.setAdListener(new AdListener() {
            public void adDisplayed(String integration, AdType adType) {
                show("AdListener.adDisplayed", integration + " " + adType);
            }

            public void adClosed(String integration, AdType adType) {
                show("AdListener.adClosed", integration + " " + adType);
            }
        });
        JSONObject ad = new JSONObject().put(EVENT_KEY_AD_HASH, "a1").put(EVENT_KEY_INTEGRATION, "net")
                .put(EVENT_KEY_AD_TYPE, AdType.INTERSTITIAL.ordinal())
                .put(EVENT_KEY_FINAL_URL, "https://play.google.com/store/apps/details?id=com.example.farm");
        LocalEventManager.post(EVENT_AD_DISPLAYED, ad);
        // The close posts a copy made before the looper runs, so it carries only the fields set
        // here, not those the display handler adds.
        LocalEventManager.post(EVENT_AD_CLOSED, new JSONObject(ad.toString()));
        main.idle();
        // Printed after idle, so it shows the advertiser fields the display handler wrote into it.
        show("ad event, up to its hidden name", ad);
        // Stops the local server last, after every request has been read.
        server.stop();
    }
}
