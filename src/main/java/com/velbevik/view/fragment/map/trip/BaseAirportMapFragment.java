/*
 * Supplies shared map behaviour for fragments whose map view is an OsmMapView, casting mapView to
 * OsmMapView in each method. Most methods return early when mapView is null, and setupMapUi is
 * sealed as a no-op. focusListItem places a marker for a chosen item and then passes a zoom value
 * two levels below the maximum. onMapLoaded reloads the map file and logs failures instead of
 * rethrowing them.
 */
package com.velbevik.view.fragment.map.trip;

import android.location.Location;

import com.velbevik.guide.Poi;
import com.velbevik.osm.views.itinerary.OsmMapView;
import com.velbevik.tools.ErrorLogger;
import com.velbevik.tools.StringUtils;
import com.velbevik.view.fragment.map.BaseMapFragment;

import java.util.ArrayList;

/**
 * base class for the fragments showing an offline map
 */
abstract class BaseAirportMapFragment<T extends OsmMapView> extends BaseMapFragment<T> {

    /**
     * The float degree is rounded to the nearest whole number before it reaches
     * setNorthOrientation, so 89.6 becomes 90.
     */
    public void updateNorthOrientation(float degree) {
        ((OsmMapView)mapView).setNorthOrientation(Math.round(degree));
    }
    
    
    /**
     * checks if the map location is missing
     * @return true if there is no map view or no last location
     */
    public boolean hasNoLocation() {
        if(mapView == null) {
            return true;
        }
        return ((OsmMapView)mapView).getLastLocation() == null;
    }


    /**
     * This method is final and empty, so no subclass can add map UI setup through this hook.
     */
    @Override
    public final void setupMapUi() {

    }


    /**
     * updates the map orientation, if there is a map view
     * @param zoom
     */
    @Override
    public void onZoomChanged(float zoom) {
        if(this.mapView == null) {
            return;
        }
        ((OsmMapView)mapView).setNorthOrientation(Math.round(zoom));
    }
 
    
    /**
     * reloads the map file of the map view
     */
    @Override
    public void onMapLoaded() {
        if(this.mapView == null) {
            return;
        }
        try {
            ((OsmMapView)mapView).reloadMapFile();
        }
        catch(Exception ex) {
            ErrorLogger.log(ex, false);
        }
    }



    /**
     * places a marker for the selected list item and zooms in
     * @param position
     * @param items
     */
    @Override
    public void onAccommodationSelected(int position, ArrayList<? extends Poi> items) {
        focusListItem(position, items);
    }

    public void focusListItem(int position, ArrayList<? extends Poi> items) {
        // An empty list or a missing map view makes the method return before any cast happens.
        if(StringUtils.isEmpty(items) || this.mapView == null) {
            return;
        }
        // When isValidIndex rejects the position, the first item is used instead, so a non-empty
        // list always gets some item focused.
        final Poi item = StringUtils.isValidIndex(position, items) ? (Poi)items.get(position) : (Poi)items.get(0);
        if (((OsmMapView)mapView).addPlaceMarker(item)) {
            // This value is computed only if addPlaceMarker succeeded. A maximum zoom of 19 passes
            // 17, narrowed to a byte.
            byte mapZoom = (byte)(((OsmMapView)mapView).getZoomLevelMax() - 2);
            ((OsmMapView)mapView).getMapViewPosition().a(mapZoom);
        }
    }


    /**
     * moves the map view to its tile, if there is a map view
     * @param duration not used here
     */
    public void refreshOverlay(int duration) {
        // duration is ignored, and only the move to the tile happens.
        if (this.mapView == null) {
            return;
        }
        ((OsmMapView)mapView).moveToTile();
    }


    /**
     * called if the user has selected a new location
     * @param curLocation
     * @param curLocationString
     * @param direction
     * @param centerMode
     * @param innerCircleRadius
     * @param updateOverlayView
     * @param positionMode
     * @param centerRepeatedClick
     */
    @Override
    public void onLocationUpdated(Location curLocation, String curLocationString, int direction, int centerMode,
                                  String innerCircleRadius, boolean updateOverlayView, int positionMode,
                                  boolean centerRepeatedClick) {

    }
}
