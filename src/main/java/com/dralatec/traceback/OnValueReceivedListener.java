/*
 * A callback handed one key and its string value.
 */
package com.dralatec.traceback;

public interface OnValueReceivedListener {
    void onValueReceived(String key, String value);
}
