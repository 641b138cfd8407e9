package com.velbevik.guide;

import com.velbevik.util.CoordinateUtils;

/**
 * Where the accommodation of one trip day is (Trip.queryVisitInfo), and whether the guide's map
 * covers it.
 */
public final class VisitPoint {
    public final int dayNumber;
    public final double latitude;
    public final double longitude;
    public final boolean inGuide;

    public VisitPoint(int dayNumber, double latitude, double longitude, boolean inGuide) {
        this.dayNumber = dayNumber;
        this.latitude = latitude;
        this.longitude = longitude;
        this.inGuide = inGuide;
    }

    public boolean isValid() {
        return CoordinateUtils.isValidCoordinate(latitude, longitude);
    }
}
