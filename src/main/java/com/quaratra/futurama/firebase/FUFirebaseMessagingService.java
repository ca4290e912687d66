/*
 * Receives Firebase messages and only writes each message's data payload to the debug log; nothing
 * else acts on it.
 */
package com.quaratra.futurama.firebase;

import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class FUFirebaseMessagingService extends FirebaseMessagingService {
    private static final String TAG = "FUFirebaseMessaging";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, "Message data: " + remoteMessage.getData());
    }
}
