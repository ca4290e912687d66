/*
 * Pairs an open HttpURLConnection with its status code, wrapped in Status; HttpRequests.readBody
 * later reads and disconnects that connection.
 */
package com.dralatec.traceback.analytics;

import java.net.HttpURLConnection;

final class ServerResponse {
    static final class Status {
        private final int code;

        Status(int code) {
            this.code = code;
        }

        int getCode() {
            return code;
        }
    }

    private final Status status;
    /**
     * Package-visible so HttpRequests.readBody can read it.
     */
    final HttpURLConnection connection;

    ServerResponse(HttpURLConnection connection, int code) {
        this.connection = connection;
        this.status = new Status(code);
    }

    Status getStatus() {
        return status;
    }
}
