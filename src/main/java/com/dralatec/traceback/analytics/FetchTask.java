/*
 * Runs one remote value request on a background thread, taking a URL, a storage key and a listener
 * as its three positional arguments. If the device is offline at the start, or a request fails
 * while offline, it registers a NetworkConnectedEvent that later starts a fresh task with the same
 * arguments. On an HTTP 200 reply it reads three JSON fields and decrypts them with
 * RemoteValueFetcher's shared secret key. A result that passes the charset check and is non-empty
 * is stored under the storage key and then posted to the listener on the main thread.
 */
package com.dralatec.traceback.analytics;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.dralatec.traceback.LocalEventConsts;
import com.dralatec.traceback.OnValueReceivedListener;

import java.nio.charset.Charset;

import org.json.JSONObject;

final class FetchTask extends AsyncTask<Object, Object, Object> {
    /**
     * Cloned on each decodeWords call, so every call works on its own copy of the table.
     */
    private static int[] keyTable;
    /**
     * Kept so that a retry can build a new task for the same fetcher.
     */
    final RemoteValueFetcher fetcher;

    static {
        keyTable = new int[0];
    }

    FetchTask(final RemoteValueFetcher fetcher) {
        this.fetcher = fetcher;
    }

    @Override
    protected final Object doInBackground(final Object... array) {
        // Callers must pass the arguments in this order and with these types; these casts sit
        // outside the try block, so a wrong type is not caught there.
        final String url = (String)array[0];
        final String storageKey = (String)array[1];
        final OnValueReceivedListener onValueReceivedListener = (OnValueReceivedListener)array[2];
        // Checked before any request, so an offline start waits for the network instead of
        // failing.
        if (!Connectivity.isConnected()) {
            SdkUtils.registerLocalEvent(SdkCore.getInstance().getContext(), LocalEventConsts.EVENT_NETWORK_CONNECTED, new NetworkConnectedEvent(this, url, storageKey, onValueReceivedListener));
            return null;
        }
        try {
            final ServerResponse response = HttpRequests.get(url);
            // A null response or any non-200 status skips decoding and falls through to the
            // connectivity check below.
            if (response != null && response.getStatus().getCode() == 200) {
                final String body = HttpRequests.readBody(response);
                final JSONObject jsonObject = new JSONObject(body);
                final String encryptedData = jsonObject.optString(decodeWords(new int[0], 3).intern());
                final String salt = jsonObject.optString(decodeWords(new int[0], 2).intern());
                final String iv = jsonObject.optString(decodeWords(new int[0], 4).intern());
                final String value = SdkUtils.decryptValue(encryptedData, RemoteValueFetcher.secretKey, salt, iv);
                // A value that the named charset cannot encode is logged and dropped, so it is
                // neither stored nor delivered.
                if (!Charset.forName(decodeWords(new int[0], 8).intern()).newEncoder().canEncode(value)) {
                    SdkLog.log(decodeWords(new int[0], 15).intern(), decodeWords(new int[0], 22).intern() + url + decodeWords(new int[0], 23).intern(), null, false);
                }
                else if (!TextUtils.isEmpty(value)) {
                    // Storing comes before delivery, so later RemoteValueFetcher calls can return
                    // this value straight away.
                    SdkCore.getInstance().getValueStorage().put(storageKey, value);
                    new Handler(Looper.getMainLooper()).post(new ValueDeliveryRunnable(onValueReceivedListener, storageKey, value));
                }
                return null;
            }
            // If the device is still online, the server answered with a non-200 status, and no
            // retry is scheduled for that case.
            if (Connectivity.isConnected()) {
                return null;
            }
            // Connection lost during the request: retry once the network is back
            SdkUtils.registerLocalEvent(SdkCore.getInstance().getContext(), LocalEventConsts.EVENT_NETWORK_CONNECTED, new NetworkConnectedEvent(this, url, storageKey, onValueReceivedListener));
        }
        catch (Exception ex) {
            // A failure while offline is treated like a lost connection and retried later;
            // otherwise it is only logged.
            if (!Connectivity.isConnected()) {
                SdkUtils.registerLocalEvent(SdkCore.getInstance().getContext(), LocalEventConsts.EVENT_NETWORK_CONNECTED, new NetworkConnectedEvent(this, url, storageKey, onValueReceivedListener));
                return null;
            }
            SdkLog.log(decodeWords(new int[0], 15).intern(), decodeWords(new int[0], 33).intern() + url, ex, false);
        }
        return null;
    }

    // Decodes a string packed two chars per int, deciphering four chars at a time.
    private static String decodeWords(final int[] array, final int n) {
        // Each step reads two ints, each holding two 16-bit chars with the high half first, so the
        // array length must be even; n sets how many decoded chars from the start of the buffer
        // make up the result.
        int i = 0;
        final char[] c = new char[4];
        final char[] c2 = new char[array.length << 1];
        final int[] clone = FetchTask.keyTable.clone();
        while (i < array.length) {
            c[0] = (char)(array[i] >>> 16);
            c[1] = (char)array[i];
            c[2] = (char)(array[i + 1] >>> 16);
            c[3] = (char)array[i + 1];
            BlockCipher.decrypt(c, clone);
            c2[i << 1] = c[0];
            c2[(i << 1) + 1] = c[1];
            c2[(i << 1) + 2] = c[2];
            c2[(i << 1) + 3] = c[3];
            i += 2;
        }
        return new String(c2, 0, n);
    }
}
