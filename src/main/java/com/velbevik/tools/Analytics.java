package com.velbevik.tools;

import android.util.Log;

/**
 * Screen and event tracking hooks. There is no analytics service here, so each call is written
 * to the Android log.
 */
public final class Analytics {

    private static final String TAG = "Analytics";

    private Analytics() {
    }

    public static void trackScreen(String screenName) {
        Log.i(TAG, "screen: " + screenName);
    }

    public static void logEvent(String eventName) {
        Log.i(TAG, "event: " + eventName);
    }
}
