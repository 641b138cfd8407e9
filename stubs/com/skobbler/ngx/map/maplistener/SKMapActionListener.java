/*
 * Stand-in for the Skobbler (Telenav) maps SDK, which is not served; only the members the app calls.
 * Told of raw touches and of rotation, tilt and idleness of the map.
 */
package com.skobbler.ngx.map.maplistener;

import com.skobbler.ngx.map.SKScreenPoint;

public interface SKMapActionListener {

    void onMapActionDown(SKScreenPoint point);

    void onMapActionUp(SKScreenPoint point);

    void onRotateMap();

    void onHeadingChanged(float heading);

    void onPitchChanged(float pitch);

    void onMapIdle();
}
