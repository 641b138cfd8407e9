package com.velbevik.location;

import android.location.Location;

import com.velbevik.util.CoordinateUtils;

/**
 * Singleton caching the last known location
 */
public final class LocationCache {

    /**
     * Created eagerly when the class loads, so getInstance never returns null.
     */
    private static LocationCache instance = new LocationCache();

    private LocationCache() {
    }

    public static LocationCache getInstance() {
        return instance;
    }

    private Location location;

    /**
     * Get the cached location if it is valid and younger than one minute
     */
    public final Location getFreshLocation() {
        Location location = this.location;
        if (location != null && CoordinateUtils.isValidCoordinate(location.getLatitude(), this.location.getLongitude())) {
            Location location2 = this.location;
            if (location2 != null) {
                long time = location2.getTime();
                // Fresh means a positive fix time less than 60000 ms (one minute) before the wall
                // clock. A fix stamped in the future also passes, because the difference is
                // negative.
                if (time > 0 && System.currentTimeMillis() - time < 60000) {
                    return this.location;
                }
            }
        }
        return null;
    }

    /**
     * Update cached location
     */
    public final void setLocation(Location location) {
        // Null is ignored, so the last non-null location stays cached until a newer one replaces
        // it.
        if (location == null) return;
        this.location = location;
    }
}
