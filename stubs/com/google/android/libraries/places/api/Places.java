/*
 * Stand-in for the Google Places SDK for Android (com.google.android.libraries.places), which is not
 * served; only the members the app calls.
 * The SDK's set-up; the stand-in makes no network calls, so it only records that set-up was done.
 */
package com.google.android.libraries.places.api;

import android.content.Context;

public final class Places {

    private static boolean initialized;

    private Places() {
    }

    public static synchronized void initialize(Context context, String apiKey) {
        initialized = true;
    }

    public static synchronized boolean isInitialized() {
        return initialized;
    }
}
