package com.dralatec.traceback.analytics;

/**
 * Stands where the block cipher of FetchTask's hidden strings goes. Those strings are not part of
 * this source, so it decodes nothing: the block is left as it is.
 */
final class BlockCipher {
    static void decrypt(char[] block, int[] key) {
    }

    private BlockCipher() {
    }
}
