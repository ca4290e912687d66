/*
 * Wraps one private preferences file, which SdkCore.init opens for each application it
 * initialises. Every write goes through apply, so it returns before the disk write.
 */
package com.dralatec.traceback.analytics;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

/**
 * String values kept in the library's own SharedPreferences file, so they outlive the process.
 */
public final class KeyValueStorage {
    private static final String FILE_NAME = "traceback_storage";

    private final SharedPreferences prefs;

    KeyValueStorage(Context context) {
        prefs = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Same as putValue.
     */
    public void put(String key, String value) {
        putValue(key, value);
    }

    public String get(String key) {
        // Null when the key is missing.
        return prefs.getString(key, null);
    }

    public void putValue(String key, String value) {
        // apply updates memory at once and writes to disk in the background, so a later get sees
        // the value even before it is saved.
        prefs.edit().putString(key, value).apply();
    }

    public void removeValue(String key) {
        prefs.edit().remove(key).apply();
    }

    public Map<String, String> getValuesWithPrefix(String prefix) {
        Map<String, String> values = new HashMap<>();
        for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
            // Entries under the prefix that are not strings are skipped; an empty prefix matches
            // every key.
            if (entry.getKey().startsWith(prefix) && entry.getValue() instanceof String) {
                values.put(entry.getKey(), (String) entry.getValue());
            }
        }
        // A fresh map, so changing it does not touch the file.
        return values;
    }
}
