/*
 * Holds the API base address and lazily builds two OkHttp clients on first request. Each client
 * gets its own RequestInterceptor, and each getter returns the same instance on later calls.
 */
package com.tormetor.xedflixedu.com.tormetor.http;

import okhttp3.OkHttpClient;

public class HttpClient {
    public static final String VUS_URL = "https://api.sample-host.example";
    private static OkHttpClient client;
    private static OkHttpClient webSocketClient;

    public static OkHttpClient getClient() {
        // Built on first call only; later calls reuse this instance and its connection pool.
        if (HttpClient.client == null) {
            HttpClient.client = new OkHttpClient
                    .Builder()
                    .addInterceptor(
                            new RequestInterceptor()
                    ).build();
        }
        return HttpClient.client;
    }

    public static OkHttpClient getWebSocketClient() {
        // A separate instance from getClient, with its own interceptor.
        if (HttpClient.webSocketClient == null) {
            HttpClient.webSocketClient = new OkHttpClient
                    .Builder()
                    .addInterceptor(
                            new RequestInterceptor()
                    ).build();
        }
        return HttpClient.webSocketClient;
    }
}
