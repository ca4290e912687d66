package com.dralatec.traceback.analytics;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.dralatec.traceback.LocalEventManager;

import org.json.JSONObject;

/**
 * The library's shared state: the app's foreground state, the frame dispatcher, the event bus
 * and the key-value storage. SdkCore.init must have run before the storage or package lookups.
 */
public final class StorageHolder {
    private static final StorageHolder sInstance = new StorageHolder();

    private final AppState state = new AppState();
    private FrameDispatcher frameDispatcher;

    public static StorageHolder getInstance() {
        return sInstance;
    }

    private StorageHolder() {
    }

    public AppState getState() {
        return state;
    }

    public synchronized FrameDispatcher getFrameDispatcher() {
        if (frameDispatcher == null) {
            frameDispatcher = new FrameDispatcher();
        }
        return frameDispatcher;
    }

    public LocalBroadcaster getEventBus() {
        return LocalBroadcaster.getInstance(SdkCore.getInstance().getContext());
    }

    public KeyValueStorage getKeyValueStorage() {
        return SdkCore.getInstance().getValueStorage();
    }

    /**
     * Posts a tracked event on the bus under its name; meta carries the integration fields.
     */
    public void fireEvent(String name, JSONObject json, JSONObject meta) {
        LocalEventManager.post(name, json, meta);
    }

    public boolean isAppInstalled(String packageName) {
        return getPackageInfo(packageName) != null;
    }

    /**
     * The package's first install time, or 0 when it is not installed.
     */
    public long getInstallTime(String packageName) {
        PackageInfo info = getPackageInfo(packageName);
        return info == null ? 0L : info.firstInstallTime;
    }

    private PackageInfo getPackageInfo(String packageName) {
        try {
            return SdkCore.getInstance().getContext().getPackageManager().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
