package com.velbevik.config;

/**
 * Where the app's server is. It is a plain field so that a run or a test can point the app at a
 * server of its own before the first call.
 */
public final class ApiEndpoints {

    public static String baseUrl = "https://api.guides.example";

    private ApiEndpoints() {
    }
}
