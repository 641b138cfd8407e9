package com.velbevik.tools;

import android.content.Context;

/**
 * Formatting in the app's language, so numbers come out the way the rest of the text reads.
 */
public final class Strings {

    private Strings() {
    }

    public static String format(Context context, String format, Object... args) {
        return String.format(AppPreferences.getLocale(context), format, args);
    }
}
