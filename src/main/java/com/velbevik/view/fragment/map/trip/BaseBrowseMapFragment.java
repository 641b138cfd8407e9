package com.velbevik.view.fragment.map.trip;

import com.velbevik.osm.bounds.AirportPoint;
import com.velbevik.osm.views.itinerary.OsmMapView;
import com.velbevik.osm.views.overlay.BalloonItem;

/**
 * Base of the offline maps that take their layer's balloon events: a tapped place gets its balloon
 * drawn over the map, and a long tap closes it.
 */
abstract class BaseBrowseMapFragment extends BaseAirportMapFragment implements OsmMapView.BalloonEventHandler {

    /**
     * Shows the balloon of the tapped place on the map.
     */
    @Override
    public void onBalloonShown(org.mapsforge.android.maps.c.g item, AirportPoint point, BalloonItem balloon) {
        if (mapView == null) {
            return;
        }
        ((OsmMapView) mapView).setBubbleListener(balloon);
        ((OsmMapView) mapView).getOverlayController().l();
    }

    /**
     * Closes the balloon shown on the map.
     */
    @Override
    public void onBalloonLongTap(AirportPoint point) {
        if (mapView == null) {
            return;
        }
        ((OsmMapView) mapView).setBubbleListener(null);
        ((OsmMapView) mapView).getOverlayController().l();
    }
}
