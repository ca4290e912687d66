/*
 * Counts started activities under the instance lock. SdkCore.init registers it with the
 * Application, and isInForeground reads the count.
 */
package com.dralatec.traceback.analytics;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.dralatec.traceback.LocalEventConsts;
import com.dralatec.traceback.LocalEventManager;

import org.json.JSONObject;

/**
 * Follows the application's activities: the app is in the foreground while one of them is
 * started. Coming to the foreground posts EVENT_APP_TO_FOREGROUND.
 */
public final class AppState implements Application.ActivityLifecycleCallbacks {
    /**
     * Started minus stopped activities, kept from going below zero.
     */
    private int startedActivities = 0;

    public synchronized boolean isInForeground() {
        return startedActivities > 0;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        synchronized (this) {
            // The post-increment tests the old value, so only a change from 0 to 1 goes on to
            // post; a second activity starting moves 1 to 2 and returns. The post happens after
            // the lock is released.
            if (startedActivities++ > 0) {
                return;
            }
        }
        LocalEventManager.post(LocalEventConsts.EVENT_APP_TO_FOREGROUND, new JSONObject());
    }

    @Override
    public synchronized void onActivityStopped(Activity activity) {
        // Keeps a stop with no matching start, such as one for an activity started before
        // registration, from driving the count negative.
        if (startedActivities > 0) {
            startedActivities--;
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
