package com.dralatec.traceback.analytics;

/**
 * Stands where the pair cipher of AdEventTracker's hidden event name goes. That string is not
 * part of this source, so it decodes nothing: the pair is left as it is.
 */
final class CharPairCipher {
    static void decrypt(char[] pair, char key0, char key1, char key2, char key3) {
    }

    private CharPairCipher() {
    }
}
