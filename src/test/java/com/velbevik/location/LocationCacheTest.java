/*
 * Checks the shared location cache: a current fix with real coordinates is kept, a null fix does
 * not replace it, and a fix two minutes old or at 0,0 makes getFreshLocation return null.
 */
package com.velbevik.location;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.location.Location;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LocationCacheTest {

    /**
     * Builds a "gps" fix with the given coordinates and epoch-millisecond timestamp.
     */
    private static Location at(double lat, double lon, long time) {
        Location location = new Location("gps");
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setTime(time);
        return location;
    }

    @Test
    public void keepsAFreshValidFixAndDropsStaleOrInvalidOnes() {
        LocationCache cache = LocationCache.getInstance();
        Location fresh = at(38.34, -0.48, System.currentTimeMillis());
        cache.setLocation(fresh);
        // A null fix must leave the stored one in place, since the next assertion expects the same
        // object back.
        cache.setLocation(null);
        assertSame(fresh, cache.getFreshLocation());

        // 120000 ms puts this fix two minutes in the past, which must count as stale.
        cache.setLocation(at(38.34, -0.48, System.currentTimeMillis() - 120000));
        assertNull(cache.getFreshLocation());

        // Current but at latitude and longitude 0, so it must count as invalid.
        cache.setLocation(at(0, 0, System.currentTimeMillis()));
        assertNull(cache.getFreshLocation());
    }
}
