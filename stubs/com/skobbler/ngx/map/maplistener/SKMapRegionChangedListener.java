/*
 * Stand-in for the Skobbler (Telenav) maps SDK, which is not served; only the members the app calls.
 * Told when the shown region starts to change, changes and stops changing.
 */
package com.skobbler.ngx.map.maplistener;

import com.skobbler.ngx.map.SKCoordinateRegion;

public interface SKMapRegionChangedListener {

    void onMapRegionChangeStarted(SKCoordinateRegion region);

    void onMapRegionChanged(SKCoordinateRegion region);

    void onMapRegionChangeEnded(SKCoordinateRegion region);
}
