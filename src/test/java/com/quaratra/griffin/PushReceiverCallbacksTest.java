/*
 * Checks the push callbacks. onMessage turns an intent with a "payload" extra into a posted
 * notification whose tap intent opens the given activity. onRegistered and onUnregistered save or
 * clear the token in the default preferences on AsyncTask's serial executor, so the test waits on
 * that executor before reading. onError logs the error code.
 */
package com.quaratra.griffin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class PushReceiverCallbacksTest {
    private final Application app = RuntimeEnvironment.getApplication();

    // The callbacks save on AsyncTask's serial executor: a task queued after them runs once they are done.
    private static void awaitSaves() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        // The latch task is queued behind any pending saves, so it counts down only after they
        // finish.
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        // Waits at most ten seconds, so a stuck save fails the test rather than hanging it.
        assertTrue(done.await(10, TimeUnit.SECONDS));
    }

    @Test
    public void messagePostsNotificationAndTokenIsSavedThenRemoved() throws Exception {
        ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));

        // No "payload" extra: nothing is posted.
        PushReceiverCallbacks.onMessage(app, new Intent().putExtra("other", "x"),
                android.R.drawable.ic_dialog_info, android.R.string.ok, Activity.class);
        assertEquals(0, notifications.size());

        // Besides the payload, "farm" should reach the tap intent unchanged, while "title" should
        // be overwritten.
        Intent push = new Intent().putExtra("payload", "Your crops are ready").putExtra("farm", "7").putExtra("title", "old");
        // The arguments are the small icon, the string resource used as the title, and the
        // activity to open on tap.
        PushReceiverCallbacks.onMessage(app, push, android.R.drawable.ic_dialog_info, android.R.string.ok, Activity.class);
        Notification posted = notifications.getAllNotifications().get(0);
        assertEquals(app.getString(android.R.string.ok), posted.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Your crops are ready", posted.extras.getString(Notification.EXTRA_TEXT));
        // Robolectric keeps the intent behind the notification's PendingIntent, so its target and
        // extras can be checked.
        Intent tap = shadowOf(posted.contentIntent).getSavedIntent();
        assertEquals(Activity.class.getName(), tap.getComponent().getClassName());
        assertEquals("7", tap.getStringExtra("farm"));
        // The pushed "old" title is replaced by the notification title.
        assertEquals(app.getString(android.R.string.ok), tap.getStringExtra("title"));

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        PushReceiverCallbacks.onRegistered(app, "token-1");
        awaitSaves();
        assertEquals("token-1", prefs.getString("push_token", null));
        // Written directly so the test can check that onUnregistered also removes this key, not
        // only the token.
        prefs.edit().putString("push_registration", "reg").commit();
        PushReceiverCallbacks.onUnregistered(app);
        awaitSaves();
        assertNull(prefs.getString("push_token", null));
        assertFalse(prefs.contains("push_registration"));

        PushReceiverCallbacks.onError(app, "SERVICE_NOT_AVAILABLE");
        // The log tag is the whole "PushReceiver: onError:" prefix, and the message is the error
        // code alone.
        assertTrue(ShadowLog.getLogsForTag("PushReceiver: onError:").stream().anyMatch(l -> l.msg.equals("SERVICE_NOT_AVAILABLE")));
    }
}
