package com.velbevik.tools;

import android.util.Log;

/**
 * Logs caught exceptions. There is no crash-reporting service here, so everything goes to the
 * Android log.
 */
public final class ErrorLogger {

    private static final String TAG = "ErrorLogger";

    private ErrorLogger() {
    }

    /**
     * @param important true for failures that break what the user asked for (logged as errors);
     *                  false for failures the caller recovers from (logged as warnings)
     */
    public static void log(Throwable throwable, boolean important) {
        if (important) {
            Log.e(TAG, String.valueOf(throwable), throwable);
        } else {
            Log.w(TAG, String.valueOf(throwable), throwable);
        }
    }

    /**
     * Logs an error together with what the caller knows about where it happened.
     */
    public static void logWithContext(Throwable throwable, String debugInfo, String key) {
        Log.e(TAG, throwable + " [" + debugInfo + "] " + key, throwable);
    }
}
