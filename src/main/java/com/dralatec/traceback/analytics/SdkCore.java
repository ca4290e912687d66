package com.dralatec.traceback.analytics;

import android.app.Application;
import android.content.Context;

public final class SdkCore {
    private static final SdkCore sInstance = new SdkCore();

    private Context context;
    private KeyValueStorage valueStorage;

    public static SdkCore getInstance() {
        return sInstance;
    }

    private SdkCore() {
    }

    /**
     * The library's start: keeps the application context, follows the app's activities for its
     * foreground state and watches for the network coming up. Later calls with the same
     * application do nothing.
     */
    public synchronized void init(Context ctx) {
        Context app = ctx.getApplicationContext();
        if (app == context) {
            return;
        }
        context = app;
        valueStorage = new KeyValueStorage(app);
        ((Application) app).registerActivityLifecycleCallbacks(StorageHolder.getInstance().getState());
        Connectivity.watch(app);
    }

    public synchronized Context getContext() {
        return context;
    }

    public synchronized KeyValueStorage getValueStorage() {
        return valueStorage;
    }
}
