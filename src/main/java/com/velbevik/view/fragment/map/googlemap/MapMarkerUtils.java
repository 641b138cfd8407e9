/*
 * Draws lists of MarkerOptions on a GoogleMtripMap and moves the camera to them.
 * addMarkersAndBounds adds each marker, collects its position into bounds and calls
 * fitBoundsDefaultZoom. That call fits all the markers, or centres on the only one at zoom 17.
 */
package com.velbevik.view.fragment.map.googlemap;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.velbevik.map.google.GoogleMtripMap;

import java.util.ArrayList;
import java.util.List;

final class MapMarkerUtils {


    public static void addMarkers(final ArrayList<MarkerOptions> poi, final GoogleMtripMap map) {
        if (poi == null || poi.isEmpty()) {
            return;
        }
        for (final MarkerOptions po : poi) {
            map.addMarker(po);
        }
    }

    public static void fitBounds(final boolean goToMyLocation, final LatLngBounds.Builder builder, float zoomLevel, final GoogleMtripMap map) {
        // When goToMyLocation is true, the camera centres on the bounds at zoomLevel; this is the
        // case for a single marker, whose bounds enclose no area.
        if (!goToMyLocation) {
            // 80 is the padding in pixels kept between the markers' bounds and the map edges.
            map.moveCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 80));
        } else {
            //go to 1 marker
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(builder.build().getCenter(), zoomLevel));
        }
    }



    public static LatLngBounds.Builder addMarkersAndBounds(final List<MarkerOptions> poi,
                                                           final GoogleMtripMap map) {
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        // A null or empty list returns an empty builder and leaves the camera where it is.
        if (poi == null || poi.isEmpty()) {
            return builder;
        }
        for (final MarkerOptions po : poi) {
            //draw marker view
            map.addMarker(po);
            builder.include(po.getPosition());
        }
        fitBoundsDefaultZoom(poi.size() == 1, builder, map);
        return builder;
    }

    public static void fitBoundsDefaultZoom(boolean goToMyLocation, LatLngBounds.Builder builder, GoogleMtripMap map) {
        fitBounds(goToMyLocation, builder, 17, map);
    }
}
