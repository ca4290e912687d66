/*
 * Runs whenever Firebase issues a new instance ID token. It reads the current token, logs it, and
 * passes it with this service as context to PushReceiverCallbacks.onRegistered.
 */
package com.quaratra.futurama.firebase;

import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.quaratra.griffin.PushReceiverCallbacks;

public class FUFirebaseInstanceIdService extends FirebaseInstanceIdService {
   private static final String TAG = "FUFirebaseInstanceId";

   @Override
   public void onTokenRefresh() {
       // Get updated InstanceID token.
       String refreshedToken = FirebaseInstanceId.getInstance().getToken();
       Log.d(TAG, "Refreshed token: " + refreshedToken);

       sendRegistrationToServer(refreshedToken);
   }

   private void sendRegistrationToServer(String token) {
       PushReceiverCallbacks.onRegistered(this, token);
   }
}
