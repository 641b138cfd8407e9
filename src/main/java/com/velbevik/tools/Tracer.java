package com.velbevik.tools;

import android.util.Log;

/**
 * Trace hook: creating one marks a point in the code. There is no tracing service here, so the
 * caller's class and method are written to the Android log at verbose level.
 */
public final class Tracer {

    private static final String TAG = "Tracer";

    public Tracer() {
        this('\0');
    }

    /**
     * @param mark a character added to the trace line; '\0' adds none
     */
    public Tracer(char mark) {
        if (!Log.isLoggable(TAG, Log.VERBOSE)) {
            return;
        }
        for (StackTraceElement element : new Throwable().getStackTrace()) {
            if (!Tracer.class.getName().equals(element.getClassName())) {
                Log.v(TAG, element.getClassName() + "." + element.getMethodName()
                        + (mark == '\0' ? "" : " " + mark));
                return;
            }
        }
    }
}
