/*
 * Shows the current trip's points of interest on an ItineraryMarkerLayer and reports item
 * selections to a listening activity or, failing that, a parent fragment. applySettings reads
 * orientationMode from preferences, and createMapView passes it to the new layer along with the
 * stored municipality. For the setting to take effect, applySettings must run before the view is
 * created. Data arrives either through onCursorLoaded, which starts a load over the layer's
 * bounds, or through the createLoadTask task, which loads the current trip's subjects for its
 * current day. Location updates either go straight to the layer or apply the location and refresh
 * the overlays.
 */
package com.velbevik.view.fragment.map.trip;

import android.database.Cursor;
import android.location.Location;
import android.view.View;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentActivity;

import com.velbevik.database.DatabaseHelper;
import com.velbevik.guide.Trip;
import com.velbevik.guide.TripVisit;
import com.velbevik.map.IMap;
import com.velbevik.osm.bounds.AirportPoint;
import com.velbevik.osm.bounds.RegionBounds;
import com.velbevik.osm.views.itinerary.ItineraryMarkerLayer;
import com.velbevik.osm.views.itinerary.OsmMapView;
import com.velbevik.osm.views.overlay.BalloonItem;
import com.velbevik.tools.ErrorLogger;
import com.velbevik.tools.StringUtils;
import com.velbevik.tools.ViewUtils;
import com.velbevik.view.KeyProvider;
import com.velbevik.view.fragment.map.BaseMapFragment;
import com.runawaytrips.guides.alicante.R;

import java.util.ArrayList;

/**
 * Map for browsing the points of interest, showing their details in balloons.
 */
public class BrowseMapFragment extends BaseBrowseMapFragment {

    /**
     * Read from preferences under the key provider's title, defaulting to 0. It is handed to the
     * layer and compared with a tapped item's layerId.
     */
    private int orientationMode;

    @Override
    public final void updateNorthOrientation(float degree) {
        super.updateNorthOrientation(degree);
    }

    @Override
    public final void refreshOverlay(int duration) {
        super.refreshOverlay(duration);
    }

    @Override
    public final boolean hasNoLocation() {
        return super.hasNoLocation();
    }

    @Override
    public final void onZoomChanged(float zoom) {
        super.onZoomChanged(zoom);
    }

    @Override
    public final int getLayoutId() {
        return R.layout.guide_browser_map_activity_map_view;
    }

    @Override
    public final String getScreenName() {
        return "Map-Browse";
    }

    @Override
    public final boolean isMapInitialized() {
        orientationMode = preferences.getInt(getCallbackHost().getTitle(), 0);
        return true;
    }


    /**
     * create an a mapview instance for the fragment
     *
     * @param container the root view on which to base the mapview creation
     * @return returns the mapview for the fragment
     */
    @Override
    public final IMap createMapFromView(View container) {
        KeyProvider keyProvider = getCallbackHost();
        FragmentActivity activity = getActivity();
        DatabaseHelper dbHelper = DatabaseHelper.getInstance(getContext());
        // Copies the field, so the layer gets the value read by the last applySettings call.
        int orientationMode = this.orientationMode;
        StringUtils.split(preferences.getString(keyProvider.getCategoryKey(), ""), (ArrayList) null);
        // Falls back to an empty municipality when none is stored.
        String municipality = preferences.getString(keyProvider.getMunicipalityKey(), "");
        return new ItineraryMarkerLayer(activity, dbHelper, orientationMode,
                municipality);
    }


    @Override
    public final void onMapPrepare() {
        // Delegates to ViewUtils.saveMapPosition, passing the map view, this class and whether a
        // saved position exists.
        ViewUtils.restoreMapPosition((OsmMapView) mapView, getClass(), hasSavedPosition(), preferences);
    }


    @Override
    public final void createMapView() {
        LinearLayout layoutOverlay = getView().findViewById(R.id.mapContentView);
        // The layer receives the balloon handler and the zoom buttons only after it is in the
        // layout. setupViewsFromView hides those same buttons.
        layoutOverlay.addView((View) mapView);
        ((ItineraryMarkerLayer) mapView).setBalloonEvenHandler(BrowseMapFragment.this);
        // custom zoom buttons
        View zoomIn = getView().findViewById(R.id.zoomPlusIB);
        View zoomOut = getView().findViewById(R.id.zoomMinusIB);
        ((ItineraryMarkerLayer) mapView).setZoomButtons(zoomIn, zoomOut);
    }


    @Override
    public final void setupViewsFromView(View rootView) {
        rootView.findViewById(R.id.zoomPlusIB).setVisibility(View.GONE);
        rootView.findViewById(R.id.zoomMinusIB).setVisibility(View.GONE);
    }


    /**
     * notifies the listening activity, or else the listening parent fragment
     */
    @Override
    public final void onMapUpdate() {
        // The activity takes precedence: when it is a listener, the parent fragment is not
        // notified.
        if(getActivity() instanceof BaseMapFragment.MapActivityListener) {
            ((BaseMapFragment.MapActivityListener)getActivity()).onCancel();
            return;
        }
        if ((getParentFragment() instanceof BaseMapFragment.MapActivityListener)) {
            ((BaseMapFragment.MapActivityListener) getParentFragment()).onCancel();
        }
    }


    /**
     * loads the subjects of the cursor onto the map
     *
     * @param cursor
     */
    @Override
    public final void onCursorLoaded(Cursor cursor) {
        // The cursor is passed wrapped in a one-element array, and the load covers the layer's
        // tile bounds.
        loadRegion(((ItineraryMarkerLayer) mapView).getMapTileDef(), false, false, new Object[] {cursor}, true, false);
    }




    @Override
    public final void focusListItem(int position, ArrayList items) {
        super.focusListItem(position, items);
    }


    @Override
    public final void onBalloonShown(org.mapsforge.android.maps.c.g itemLayer, AirportPoint itemToProcess, BalloonItem item) {
        // Taps are ignored when the fragment is stale or the item or layer is missing, before the
        // base handler runs.
        if(!isActivityGone() && itemToProcess != null && itemLayer != null) {
            super.onBalloonShown(itemLayer, itemToProcess, item);
            // Selection is reported only for map item layers or for items whose layerId equals
            // orientationMode. The activity listener wins over the parent fragment, and the
            // parent's return value is not checked.
            if (itemLayer instanceof OsmMapView.MapItem || itemToProcess.layerId == this.orientationMode) {
                if(getActivity() instanceof BaseMapFragment.MapActivityListener) {
                    if(!((BaseMapFragment.MapActivityListener)getActivity()).onItemSelected(itemToProcess.itemId)) {
                        return;
                    }
                }
                else if ((getParentFragment() instanceof BaseMapFragment.MapActivityListener)) {
                    ((BaseMapFragment.MapActivityListener)getParentFragment()).onItemSelected(itemToProcess.itemId);
                }
            }
        }
    }


    @Override
    public final void onBalloonLongTap(AirportPoint item) {
        // A long tap resets the layer's overlays, and the tapped item is unused.
        if(mapView == null) {
            return;
        }
        ((ItineraryMarkerLayer)mapView).resetOverlays();
    }


    /**
     * applies the location, or updates the location shown on the map.
     * @param curLocation
     * @param curLocationString
     * @param direction
     * @param positionMode
     * @param innerCircleRadius
     * @param updateOverlayView
     * @param anchor
     * @param centerRepeatedClick
     */
    @Override
    public final void onLocationUpdated(Location curLocation, String curLocationString, int direction, int positionMode,
            String innerCircleRadius, boolean updateOverlayView, int anchor, boolean centerRepeatedClick) {
        // Normal updates go straight to the layer with an empty location string. A repeated center
        // click instead applies the location and calls the overlay controller's l(). anchor and
        // curLocationString are not used.
        if(!centerRepeatedClick) {
            ((ItineraryMarkerLayer)mapView).updateLocation(curLocation, "", direction, positionMode, innerCircleRadius, true);
        }
        else {
            centerOn(curLocation);
            ((ItineraryMarkerLayer)mapView).getOverlayController().l();
        }
    }


    /**
     * creates a task that loads the subjects of the current trip onto the map
     *
     * @param box
     * @return
     */
    @Override
    public final MapAsyncTask createLoadTask(RegionBounds box, boolean span, boolean zoomLevel, boolean repaint, boolean move) {
        // The third argument goes to MapAsyncTask as zoomLevel, while repaint is captured for the
        // loadSubjects call.
        return new MapAsyncTask(box, span, zoomLevel) {
            @Override
            protected final Object doInBackground(Object[] args) {
                try {
                    DatabaseHelper dbHelper = DatabaseHelper.getInstance(BrowseMapFragment.this.getContext());
                    // The trip's current day and share id, plus the POIs from queryPoisExcluding
                    // called with an empty string, go to loadSubjects, after which the overlay
                    // controller's l() runs.
                    Trip currentTrip = Trip.getActiveTrip(dbHelper);
                    // load the subjects onto the map
                    ((ItineraryMarkerLayer)mapView).loadSubjects(currentTrip.currentDay, repaint, currentTrip.shareId,
                            TripVisit.queryPoisExcluding("", dbHelper));
                    ((ItineraryMarkerLayer)mapView).getOverlayController().l();
                } catch (Exception ex) {
                    // Errors while loading are only logged, and the task returns null either way.
                    ErrorLogger.log(ex, false);
                }
                return null;
            }
        };
    }


    /**
     * reloads the map and sets the accommodation on it
     */
    @Override
    public final void onMapLoaded() {
        // The base class reloads the map file first. The null check here guards the accommodation
        // step that follows.
        super.onMapLoaded();
        if(mapView == null) {
            return;
        }
        ((ItineraryMarkerLayer)mapView).setAccommodation(DatabaseHelper.getInstance(getContext()));
    }


    /**
     * Balloon taps do nothing here.
     */
    @Override
    public final void onBalloonTap(AirportPoint itemToProcess) {
    }
}
