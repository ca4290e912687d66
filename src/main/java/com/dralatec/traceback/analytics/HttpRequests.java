/*
 * Blocking HTTP GET helpers: get opens the connection and waits for the status, and readBody
 * drains the body and disconnects. Both must be called off the main thread.
 */
package com.dralatec.traceback.analytics;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

final class HttpRequests {
    /**
     * 30 seconds, used for the connect and for each read.
     */
    private static final int TIMEOUT_MILLIS = 30 * 1000;

    static ServerResponse get(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(TIMEOUT_MILLIS);
        connection.setReadTimeout(TIMEOUT_MILLIS);
        // getResponseCode sends the request and blocks until headers arrive; the connection stays
        // open so readBody can read it.
        return new ServerResponse(connection, connection.getResponseCode());
    }

    /**
     * Reads the whole body as UTF-8 and releases the connection.
     */
    static String readBody(ServerResponse response) throws IOException {
        // getInputStream throws IOException for an error status of 400 and up; the finally still
        // disconnects.
        try (InputStream in = response.connection.getInputStream()) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) != -1) {
                body.write(buf, 0, n);
            }
            return new String(body.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            response.connection.disconnect();
        }
    }

    private HttpRequests() {
    }
}
