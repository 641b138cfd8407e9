package com.velbevik.dao.services.location;

import android.content.Context;

import com.velbevik.tools.AppPreferences;

/**
 * Settings of the location features kept between runs.
 */
public final class LocationStore {

    private LocationStore() {
    }

    /**
     * Whether the contextual-notification geofences are registered with Play Services; cleared
     * before each registration.
     */
    public static void setGeofenceActive(Context context, boolean active) {
        AppPreferences.getInstance(context).putBoolean("IS_GEOFENCE_ACTIVED", active);
    }
}
