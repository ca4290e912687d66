/*
 * Two static helpers over ConnectivityManager: a one-off check of the active network, and a
 * registered callback that turns each default-network arrival into a bus event.
 */
package com.dralatec.traceback.analytics;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;

import com.dralatec.traceback.LocalEventConsts;
import com.dralatec.traceback.LocalEventManager;

import org.json.JSONObject;

final class Connectivity {

    static boolean isConnected() {
        // Uses SdkCore's context, so SdkCore.init must have run; before that getContext is null
        // and this throws.
        ConnectivityManager cm = (ConnectivityManager) SdkCore.getInstance().getContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Posts EVENT_NETWORK_CONNECTED each time a default network becomes available.
     */
    static void watch(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The callback is never unregistered, so it lasts for the process; init's same-application
        // check keeps it to one registration per application.
        cm.registerDefaultNetworkCallback(new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                LocalEventManager.post(LocalEventConsts.EVENT_NETWORK_CONNECTED, new JSONObject());
            }
        });
    }

    private Connectivity() {
    }
}
