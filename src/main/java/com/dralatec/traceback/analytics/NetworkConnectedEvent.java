package com.dralatec.traceback.analytics;

import com.dralatec.traceback.LocalEvent;
import com.dralatec.traceback.OnValueReceivedListener;

import org.json.JSONObject;

final class NetworkConnectedEvent extends LocalEvent
{
    private FetchTask outer;
    private String key;
    private String value;
    private OnValueReceivedListener listener;

    NetworkConnectedEvent(FetchTask fetchTask, String url, String storageKey, OnValueReceivedListener onValueReceivedListener) {
        super();
        outer = fetchTask;
        key = url;
        value = storageKey;
        listener = onValueReceivedListener;
    }

    @Override
    public final void onEvent(JSONObject jsonObject, Object... args) {
        LocalBroadcaster.getInstance(SdkCore.getInstance().getContext()).unregisterReceiver(this.getBroadcastReceiver());
        SdkUtils.executeTask(new FetchTask(outer.fetcher), key, value, listener);
    }
}
