/*
 * Holds the arguments of a deferred fetch. When the network-connected local event fires, it
 * unregisters itself and starts a new FetchTask with those arguments.
 */
package com.dralatec.traceback.analytics;

import com.dralatec.traceback.LocalEvent;
import com.dralatec.traceback.OnValueReceivedListener;

import org.json.JSONObject;

final class NetworkConnectedEvent extends LocalEvent
{
    private FetchTask fetchTask;
    private String url;
    private String storageKey;
    private OnValueReceivedListener listener;

    NetworkConnectedEvent(FetchTask fetchTask, String url, String storageKey, OnValueReceivedListener onValueReceivedListener) {
        super();
        this.fetchTask = fetchTask;
        this.url = url;
        this.storageKey = storageKey;
        listener = onValueReceivedListener;
    }

    @Override
    public final void onEvent(JSONObject jsonObject, Object... args) {
        // Unregistering first keeps each event to a single retry; a new task is needed because an
        // AsyncTask instance can be executed only once.
        LocalBroadcaster.getInstance(SdkCore.getInstance().getContext()).unregisterReceiver(this.getBroadcastReceiver());
        SdkUtils.executeTask(new FetchTask(fetchTask.fetcher), url, storageKey, listener);
    }
}
