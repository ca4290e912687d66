/*
 * Builds a request path from a caller's key, a mode segment and a salt, starts a background
 * FetchTask for it and at once returns the value already stored under the matching storage key.
 * fetchPlain and fetchSecure differ only in the mode segment they pass to fetch. The freshly
 * fetched value reaches storage and the listener later.
 */
package com.dralatec.traceback.analytics;

import android.text.TextUtils;

import com.dralatec.traceback.OnValueReceivedListener;

public final class RemoteValueFetcher {
    /**
     * Subtracted from every char after the per-call offset is added, so each char shifts by offset
     * minus this value.
     */
    private static int decodeShift = 188;
    /**
     * Computed once at class load; FetchTask reads it to decrypt every response.
     */
    static String secretKey = decodeString(70, 277, true, 61, "").intern();

    // Decodes an obfuscated string: shifts every char, rotates the result and optionally reverses it.
    private static String decodeString(int length, int offset, boolean reverse, int rotate, String source) {
        // source must hold at least length chars, or the loop fails.
        char[] c = source.toCharArray();
        char[] cArr = new char[length];
        int i = 0;
        while (i < length) {
            cArr[i] = (char) (c[i] + offset);
            cArr[i] -= decodeShift;
            i++;
        }
        // Rotation moves the first rotate chars to the end: "abcde" with rotate 2 becomes "cdeab".
        if (rotate > 0) {
            char[] cArr2 = new char[length];
            System.arraycopy(cArr, 0, cArr2, 0, length);
            System.arraycopy(cArr2, 0, cArr, length - rotate, rotate);
            System.arraycopy(cArr2, rotate, cArr, 0, length - rotate);
        }
        // Reversal runs after rotation, and the two steps do not commute.
        if (reverse) {
            char[] cArr3 = new char[length];
            i = 0;
            while (i < length) {
                cArr3[i] = cArr[(length - i) - 1];
                i++;
            }
            cArr = cArr3;
        }
        return new String(cArr);
    }

    /**
     * An empty key or an empty salt returns null without starting any request.
     */
    private String fetch(String plainKey, String storeKey, String storeSalt, OnValueReceivedListener onValueReceivedListener) {
        if (!TextUtils.isEmpty(plainKey)) {
            if (!TextUtils.isEmpty(storeSalt)) {
                // The URL adds the server base to this path, and the storage key is the same path
                // with each one-char joiner replaced, so every key, mode and salt combination gets
                // its own storage slot.
                String path = new StringBuilder().append(decodeString(9, 287, false, 8, "").intern()).append(plainKey).append(decodeString(1, 235, false, 1, "").intern()).append(storeKey).append(decodeString(5, 267, false, 1, "").intern()).append(storeSalt).append(decodeString(7, 277, false, 4, "").intern()).toString();
                String url = ServerConfig.getInstance().getBaseUrl() + decodeString(1, 235, false, 1, "").intern() + path;
                String storageKey = path.replace(decodeString(1, 235, false, 1, "").intern(), decodeString(1, 234, true, 1, "").intern());
                SdkUtils.executeTask(new FetchTask(this), url, storageKey, onValueReceivedListener);
                // The request runs asynchronously, so this read reflects only what an earlier
                // fetch stored.
                return SdkCore.getInstance().getValueStorage().get(storageKey);
            }
            return null;
        }
        return null;
    }

    public final String fetchPlain(String key, String defValue, OnValueReceivedListener onValueReceivedListener) {
        return fetch(key, decodeString(2, 297, false, 1, "").intern(), defValue, onValueReceivedListener);
    }

    public final String fetchSecure(String key, String defValue, OnValueReceivedListener onValueReceivedListener) {
        return fetch(key, decodeString(2, 306, true, 1, "").intern(), defValue, onValueReceivedListener);
    }
}
