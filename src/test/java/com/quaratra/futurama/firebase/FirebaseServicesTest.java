/*
 * Checks the two push services: a token refresh stores the current instance id token in the
 * default shared preferences under "push_token", and a received message has its data logged under
 * the "FUFirebaseMessaging" tag.
 */
package com.quaratra.futurama.firebase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class FirebaseServicesTest {

    @Test
    public void refreshedTokenIsSavedAndMessageDataLogged() throws Exception {
        // The service is built and created through Robolectric so it has a context for its
        // preferences.
        FUFirebaseInstanceIdService idService = Robolectric.buildService(FUFirebaseInstanceIdService.class).create().get();
        idService.onTokenRefresh();
        // onRegistered saves on AsyncTask's serial executor: a task queued after it runs once it is done.
        CountDownLatch saved = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(saved::countDown);
        // Fails the test if the save has not finished within ten seconds.
        assertTrue(saved.await(10, TimeUnit.SECONDS));
        assertEquals(FirebaseInstanceId.getInstance().getToken(),
                PreferenceManager.getDefaultSharedPreferences(idService).getString("push_token", null));

        FUFirebaseMessagingService messaging = Robolectric.buildService(FUFirebaseMessagingService.class).create().get();
        // The message is built from a bare data map with a single "payload" entry.
        messaging.onMessageReceived(new RemoteMessage(Collections.singletonMap("payload", "Your crops are ready")));
        // The data map appears in the log as key=value text.
        assertTrue(ShadowLog.getLogsForTag("FUFirebaseMessaging").stream()
                .anyMatch(l -> l.msg.contains("payload=Your crops are ready")));
    }
}
