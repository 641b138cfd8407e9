package com.velbevik.guide;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.skobbler.ngx.SKCoordinate;
import com.skobbler.ngx.map.SKAnnotation;

/**
 * A map annotation with the app's own flags: what kind of marker it is (numbered stop, route stop,
 * accommodation, city area, guide...) and how the loaders treat it on the next reload (kept,
 * replaced or removed). Two annotations are equal when they have the same id.
 */
public class MapAnnotation extends SKAnnotation {

    /** Free text carried with the annotation, such as the sku of a journal entry. */
    public String key;

    /** Marked by a loader: the next pass removes it from the map instead of adding it. */
    public boolean shouldRemove;
    /** Kept on the map across reloads. */
    public boolean persistent;
    /** A plain POI marker built from the marker view cache. */
    public boolean mapMarker;
    /** Replaced by the next load of the same kind. */
    public boolean replaceable;
    /** Removed and rebuilt on every load. */
    public boolean alwaysReload;

    public boolean numbered;
    public int number;
    public int index;
    public boolean routeStop;
    public int routeIndex;
    public boolean accommodation;
    public boolean cityArea;
    public boolean overview;
    public boolean showGuide;
    public boolean selectOnly;
    public boolean isCurrentLocation;
    public boolean ignoreTap;
    public boolean skipSelection;

    public MapAnnotation(int uniqueID) {
        super(uniqueID);
    }

    public MapAnnotation(int uniqueID, double latitude, double longitude) {
        super(uniqueID);
        setLocation(new SKCoordinate(latitude, longitude));
    }

    /**
     * Wraps a marker of the Google map, keeping its position under the given id.
     */
    public MapAnnotation(Marker marker, int uniqueID) {
        super(uniqueID);
        final LatLng position = marker.getPosition();
        setLocation(new SKCoordinate(position.latitude, position.longitude));
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof MapAnnotation && ((MapAnnotation) o).getUniqueID() == getUniqueID();
    }

    @Override
    public int hashCode() {
        return getUniqueID();
    }
}
