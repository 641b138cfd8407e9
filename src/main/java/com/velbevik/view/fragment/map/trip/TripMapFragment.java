/*
 * Shows the active trip's itinerary on a BigMarkerLayer map and relays balloon events to the host.
 * isMapInitialized reads the map mode and street entry from preferences, and createMapView inserts
 * the layer into the layout and registers this fragment for balloon events. When a cursor arrives,
 * onCursorLoaded starts a load for the layer's tile area. That load task passes the cursor and the
 * trip's current day to the layer. onMapLoaded then adds accommodation and, in street mode, a
 * street polyline.
 */
package com.velbevik.view.fragment.map.trip;

import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.view.View;
import android.widget.LinearLayout;

import com.velbevik.database.DatabaseHelper;
import com.velbevik.enums.MapMode;
import com.velbevik.guide.StreetQueries;
import com.velbevik.guide.Trip;
import com.velbevik.map.IMap;
import com.velbevik.osm.bounds.AirportPoint;
import com.velbevik.osm.bounds.RegionBounds;
import com.velbevik.osm.views.itinerary.BigMarkerLayer;
import com.velbevik.osm.views.itinerary.OsmMapView;
import com.velbevik.osm.views.overlay.BalloonItem;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.ErrorLogger;
import com.velbevik.tools.ViewUtils;
import com.velbevik.view.fragment.map.BaseMapFragment.MapActivityListener;
import com.velbevik.view.fragment.map.BaseMapFragment.MapAsyncTask;
import com.runawaytrips.guides.alicante.R;

public class TripMapFragment extends TripBaseMapFragment implements OsmMapView.BalloonEventHandler {

    private int streetViewId;
    private MapMode mapMode;

    @Override
    public final IMap createMapFromView(View parent) {
        // The map is always a BigMarkerLayer, and the casts throughout this class depend on that.
        return new BigMarkerLayer(getContext(), DatabaseHelper.getInstance(getContext()));
    }

    @Override
    public final int getLayoutId() {
        return R.layout.trip_activity_map_view;
    }

    @Override
    public final boolean isMapInitialized() {
        final Context ctx = getContext();
        // Both values are read here and used only later, in onMapLoaded.
        mapMode = MapMode.valueOf(AppPreferences.getMapMode(MapMode.EXPLORATION.id, ctx));
        streetViewId = AppPreferences.getStreetUserEntry(ctx);

        return true;
    }

    @Override
    public final void createMapView() {
        if (mapView == null) return;

        final LinearLayout layout = getView().findViewById(R.id.mapContentView);
        // The layer is added as a child of mapContentView, then given this fragment as its balloon
        // handler and the two zoom buttons.
        layout.addView((View) mapView);
        ((BigMarkerLayer) mapView).setBalloonEvenHandler(this);

        ((BigMarkerLayer) mapView).setZoomButtons(getView().findViewById(R.id.zoomPlusIB), getView().findViewById(R.id.zoomMinusIB));
    }

    @Override
    public final void onMapPrepare() {
        // Restores the earlier map position, keyed by this class and whether a saved position
        // exists.
        ViewUtils.restoreMapPosition((OsmMapView) mapView, this.getClass(), hasSavedPosition(), preferences);
    }

    @Override
    public final void closeHost() {
        // The activity is asked first, then the parent fragment. If neither implements
        // MapActivityListener, nothing closes.
        if (getActivity() instanceof MapActivityListener)
            ((MapActivityListener) getActivity()).close();
        else if (getParentFragment() instanceof MapActivityListener)
            ((MapActivityListener) getParentFragment()).close();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mapMode = null;
    }

    @Override
    public final void onCursorLoaded(Cursor pois) {
        if (mapView == null) return;

        // The layer's tile definition is the load area. The cursor is wrapped as the single
        // element of the args array.
        final RegionBounds mapDef = ((BigMarkerLayer) mapView).getMapTileDef();
        loadRegion(mapDef, false, false, new Object[]{pois}, true, false);
    }

    @Override
    public final MapAsyncTask createLoadTask(RegionBounds mapDef, boolean selectedOnly, boolean statusBarVisible, boolean autoSelectPreServiceIfHas, boolean cachingEnabled) {
        return new MapAsyncTask(mapDef, selectedOnly, statusBarVisible) {
            @Override
            protected final Object doInBackground(Object[] args) {
                try {
                    final DatabaseHelper db = DatabaseHelper.getInstance(TripMapFragment.this.getContext());

                    // doInBackground casts args[0] to the Cursor that onCursorLoaded supplied. Any
                    // exception, such as from the trip lookup or the cast, is logged and the task
                    // still returns null.
                    Trip trip = Trip.getActiveTrip(db);
                    ((BigMarkerLayer) mapView).loadSubjects(trip.currentDay, true, trip.shareId, (Cursor) args[0]);

                } catch (Exception e) {
                    ErrorLogger.log(e, false);
                }

                return null;
            }
        };
    }

    @Override
    public final void onMapLoaded() {
        // The superclass runs first. The null check then guards the layer calls that follow.
        super.onMapLoaded();
        if (mapView == null)
            return;

        ((BigMarkerLayer) mapView).setAccommodation(DatabaseHelper.getInstance(getContext()));

        try {
            // The street path is drawn only in STREETS mode and when the stored street entry is
            // not -1; the code treats -1 as meaning no street.
            if (MapMode.STREETS == mapMode && streetViewId != -1)
                ((BigMarkerLayer) mapView).setStreetViewPath(StreetQueries.loadStreetPolylines(streetViewId, DatabaseHelper.getInstance(getContext())));
        } catch (Exception e) {
            ErrorLogger.log(e, false);
        }
    }

    @Override
    public final void onLocationUpdated(Location location, String locationName, int locationGroupId, int billboardId, String subType, boolean showBalloon, int zoomLevel, boolean centerOn) {
        if (mapView == null) return;

        ((BigMarkerLayer) mapView).updateLocation(location, locationName, locationGroupId, billboardId, subType, showBalloon);
    }

    @Override
    public final void onBalloonShown(org.mapsforge.android.maps.c.g marker, AirportPoint item, BalloonItem balloon) {
        // The marker's gate number is turned into text and used as the location name. The
        // selection is then reported with the item's poiId, to the activity first and otherwise to
        // the parent fragment.
        if (mapView == null || item == null) return;

        ((BigMarkerLayer) mapView).updateLocation(item.getLocation(), "" + item.gateNumber, item.markerId, item.markerStyle, item.title, false);
        if (getActivity() instanceof MapActivityListener)
            ((MapActivityListener) getActivity()).onPoiSelected(item.poiId);
        else if (getParentFragment() instanceof MapActivityListener)
            ((MapActivityListener) getParentFragment()).onPoiSelected(item.poiId);
    }

    @Override
    public final void onBalloonTap(AirportPoint item) {
    }

    @Override
    public final void onBalloonLongTap(AirportPoint item) {
        // A long tap resets the layer's overlays.
        if (mapView == null) return;

        ((BigMarkerLayer) mapView).resetOverlays();
    }

    @Override
    public final void setupViewsFromView(View parent) {
        // Both zoom buttons are hidden on this screen, even though createMapView also wires them
        // to the layer.
        parent.findViewById(R.id.zoomPlusIB).setVisibility(View.GONE);
        parent.findViewById(R.id.zoomMinusIB).setVisibility(View.GONE);
    }

    @Override
    public final String getScreenName() {
        return "Map-Trip";
    }
}
