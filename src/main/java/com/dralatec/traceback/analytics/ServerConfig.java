package com.dralatec.traceback.analytics;

/**
 * Where remote values are fetched from: the "server_base_url" value in SdkCore's value storage,
 * set by the app (or a run) to point the library at its server.
 */
final class ServerConfig {
    static final String BASE_URL_KEY = "server_base_url";

    private static final ServerConfig sInstance = new ServerConfig();

    static ServerConfig getInstance() {
        return sInstance;
    }

    String getBaseUrl() {
        return SdkCore.getInstance().getValueStorage().get(BASE_URL_KEY);
    }
}
