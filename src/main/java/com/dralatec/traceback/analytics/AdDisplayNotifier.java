/*
 * Logs a debug message and posts a local ad-displayed event for the ad name given at construction.
 * The event carries an empty JSON object and the displayed view. The log texts and the separator
 * in the event key all come from the private char-shift-and-rotate helper.
 */
package com.dralatec.traceback.analytics;

import android.view.View;

import com.dralatec.traceback.LocalEventConsts;
import com.dralatec.traceback.LocalEventManager;
import com.dralatec.traceback.LogUtils;

import org.json.JSONObject;

public final class AdDisplayNotifier {
    private String adName;
    
    public AdDisplayNotifier(String adName) {
        this.adName = adName;
    }
    
    protected final void notifyAdDisplayed(View adView) {
        LogUtils.LogDebug(unscramble(233, 25, 10, "").intern(), unscramble(235, 12, 9, "").intern());

        // The event key is the ad-displayed constant, then a helper-built separator, then adName,
        // so each ad name gets its own key.
        LocalEventManager.post(LocalEventConsts.EVENT_INTG_AD_DISPLAYED + unscramble(197, 1, 1, "").intern() + adName, new JSONObject(), adView);
    }



    private static int sKey = 139;

    // Decodes an obfuscated string: shifts each char by delta - sKey, then rotates the result by shuffle
    private static String unscramble(final int delta, final int length, final int shuffle, final String scrambled) {
        final char[] tempChar = scrambled.toCharArray();
        final char[] result = new char[length];
        for (int i = 0; i < length; i += 1) {
            // The int sum is cast to char and then sKey is subtracted, so both steps wrap modulo
            // 65536 rather than overflowing.
            result[i] = (char) (tempChar[i] + delta);
            result[i] -= sKey;
        }
        // A positive shuffle rotates left. For example, with length 5 and shuffle 2, temp1[0..1]
        // lands at result[3..4] and temp1[2..4] at result[0..2].
        if (shuffle > 0) {
            int orgSize = length;
            char[] temp1 = new char[orgSize];
            System.arraycopy(result, 0, temp1, 0, orgSize);
            System.arraycopy(temp1, 0, result, orgSize - shuffle, shuffle);
            System.arraycopy(temp1, shuffle, result, 0, orgSize - shuffle);
        }
        return new String(result);
    }
}
