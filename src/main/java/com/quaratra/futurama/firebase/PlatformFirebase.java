/*
 * Wraps Firebase Analytics in a lazily created singleton reached through static entry points.
 * platformInitialize must run before platformLogEvent, which turns a flat array of alternating
 * keys and values into an event's parameter bundle.
 */
package com.quaratra.futurama.firebase;

import android.os.Bundle;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.quaratra.griffin.PlatformUtils;

public class PlatformFirebase {
    private FirebaseAnalytics mFirebaseAnalytics = null;

    /**
     * Created on first call to shared() and kept for the life of the process.
     */
    private static PlatformFirebase shared = null;
    static public PlatformFirebase shared() {
        if (shared == null)
            shared = new PlatformFirebase();

        return shared;
    }

    private PlatformFirebase() {

    }

    private void privateInitialize() {
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(PlatformUtils.getActivity());
    }

    /**
     * Logs an error and returns without sending if initialization has not happened or the array
     * length is odd.
     */
    private void privateLogEvent(String what, String[] args) {
        if (mFirebaseAnalytics == null) {
            Log.e("Firebase", "Firebase has not been initialized, please call platformInitialize");
            return;
        }
        if (args.length % 2 != 0) {
            Log.e("Firebase", "Firebase privateLogEvent, params need to be an even number");
            return;
        }
        Bundle bundle = new Bundle();
        // Pairs are read two at a time, so {"level","3","mode","hard"} becomes level=3 and
        // mode=hard.
        for (int i = 0, n = args.length; i < n; i += 2) {
            bundle.putString(args[i], args[i + 1]);
        }
        mFirebaseAnalytics.logEvent(what, bundle);
    }

    static public void platformInitialize() {
        shared().privateInitialize();
    }

    static public void platformLogEvent(String what, String[] args) {
        shared().privateLogEvent(what, args);
    }


}
