package com.velbevik.view.fragment.travel;

import android.content.res.Resources;

import com.velbevik.tools.AppPreferences;

/**
 * Settings of the trip lists: their saved scroll positions, kept in the app settings (which the
 * screen hosting the lists has loaded), and the pull distance that refreshes them.
 */
final class TripPreferences {

    /**
     * Pull distance in pixels that starts a refresh: 120dp on this device.
     */
    static final int refreshTriggerDistance = (int) (120 * Resources.getSystem().getDisplayMetrics().density);

    private TripPreferences() {
    }

    static int getInt(String key, int defaultValue) {
        AppPreferences settings = AppPreferences.getInstance(null);
        return settings != null ? settings.getInt(key, defaultValue) : defaultValue;
    }

    static void putInt(String key, int value) {
        AppPreferences settings = AppPreferences.getInstance(null);
        if (settings != null) {
            settings.putInt(key, value);
        }
    }

    static void remove(String key) {
        AppPreferences settings = AppPreferences.getInstance(null);
        if (settings != null) {
            settings.remove(key);
        }
    }
}
