package com.velbevik.map;

import android.location.Location;

import com.velbevik.osm.bounds.RegionBounds;

/**
 * What the map fragments ask of a map, whichever library draws it.
 */
public interface IMap {

    /**
     * Shows the region's bounds; moveTo also moves the camera there and refresh redraws the
     * content.
     */
    void showRegion(RegionBounds region, boolean moveTo, boolean refresh);

    void setEnableMyLocation(boolean enable);

    /**
     * Moves the user's position marker; with center the map also centers on it.
     */
    void updateLocation(Location location, boolean center);

    byte getZoomLevel();

    void centerOn(Location location, byte zoom);

    org.mapsforge.a.a.a_2 getCenterPoint();

    void resume();

    void pause();

    void destroy();
}
