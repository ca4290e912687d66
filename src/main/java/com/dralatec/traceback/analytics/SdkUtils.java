/*
 * Small static helpers: event registration forwarded to EventBus, AsyncTask execution on the
 * shared thread pool, and decryption of fetched values.
 */
package com.dralatec.traceback.analytics;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Base64;

import com.dralatec.traceback.LocalEvent;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

final class SdkUtils {
    /**
     * PBKDF2 iteration count and derived key length; decryption needs the same two values the
     * encrypting side used.
     */
    private static final int KEY_ITERATIONS = 1000;
    private static final int KEY_BITS = 256;

    static void registerLocalEvent(Context context, String name, LocalEvent event) {
        EventBus.register(context, name, event);
    }

    @SafeVarargs
    static <P> void executeTask(AsyncTask<P, ?, ?> task, P... params) {
        // THREAD_POOL_EXECUTOR lets tasks run in parallel instead of one at a time on the default
        // serial executor.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
    }

    /**
     * Decrypts a fetched value: AES-CBC with PKCS5 padding under a PBKDF2 (HMAC-SHA1) key made
     * from key and salt. data, salt and iv are Base64; the plain text is UTF-8.
     */
    static String decryptValue(String data, String key, String salt, String iv) throws Exception {
        // Base64.decode throws IllegalArgumentException on bad input, and a wrong key usually
        // makes doFinal throw BadPaddingException; both surface through the declared Exception.
        PBEKeySpec spec = new PBEKeySpec(key.toCharArray(), Base64.decode(salt, Base64.DEFAULT), KEY_ITERATIONS, KEY_BITS);
        // 256 derived bits give an AES-256 key.
        byte[] keyBytes = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).getEncoded();
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(keyBytes, "AES"),
                new IvParameterSpec(Base64.decode(iv, Base64.DEFAULT)));
        return new String(cipher.doFinal(Base64.decode(data, Base64.DEFAULT)), StandardCharsets.UTF_8);
    }

    private SdkUtils() {
    }
}
