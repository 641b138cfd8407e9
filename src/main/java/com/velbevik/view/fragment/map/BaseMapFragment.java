/*
 * Base for map fragments backed by an IMap subclass T. After the views are set up,
 * onActivityCreated tracks the screen and runs loadMapData. Its compute step creates mapView and
 * may show the current region, and its onResult step builds, prepares and resumes the map,
 * checking isActivityGone again at each stage. loadRegion throttles region loads to one per second
 * and tracks a single MapAsyncTask in loadTask. mapView is paused and its position saved in
 * onPause, resumed in onResume, and destroyed in onDestroy, which also cancels loading and resets
 * the throttle.
 */
package com.velbevik.view.fragment.map;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velbevik.async.BackgroundTask;
import com.velbevik.async.TaskRunner;
import com.velbevik.database.DatabaseHelper;
import com.velbevik.database.PoiQueries;
import com.velbevik.guide.GeoPoint;
import com.velbevik.guide.Poi;
import com.velbevik.map.IMap;
import com.velbevik.osm.bounds.RegionBounds;
import com.velbevik.tools.Analytics;
import com.velbevik.tools.AppSession;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.ErrorLogger;
import com.velbevik.tools.Tracer;
import com.velbevik.tools.ViewUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.controls.ZoomControls;
import com.velbevik.view.deeplink.DeepLinkHandler;
import com.velbevik.view.fragment.BaseLocationFragment;
import com.velbevik.view.fragment.FocusAccommodationFragment;
import com.velbevik.view.fragment.WaitingGPSFragment;
import com.velbevik.view.map.AbstractMapFragment;
import com.skobbler.ngx.search.SKSearchResult;

import java.util.ArrayList;

public abstract class BaseMapFragment<T extends IMap>
        extends BaseLocationFragment
        implements ZoomControls.ZoomCallback,
        FocusAccommodationFragment.AccommodationListener, WaitingGPSFragment.GpsCallback,
        GpsPositionPickerFragment.PositionListener, DeepLinkHandler.Listener {

    public interface MapActivityListener {

        void onCancel();

        boolean onItemSelected(int poiId);

        boolean onAnnotationSelected(int poiId);

        void onPoiSelected(int poiId);

        void onMapLoaded();

        void onRefreshRequested();

        void onReload();

        void close();
    }

    /**
     * fields
     */
    public T mapView;
    protected final double defaultLatitude = -500;

    /**
     * lifecycle
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View root = inflater.inflate(getLayoutId(), container, false);
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // setupMapUi runs before setupViewsFromView, and both run before mapView exists; it is
        // assigned only later in loadMapData.
        setupMapUi();
        setupViewsFromView(view);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        final String title = getScreenName();
        getContext();
        // The screen is tracked with getMapTitle before loading starts, so the title cannot rely
        // on mapView.
        Analytics.trackScreen(title);
        loadMapData();

    }


    protected void loadMapData() {
        TaskRunner.runAsync(new BackgroundTask() {

            @Override
            public final Object compute() throws Exception {
                // Returns the initialized flag from loadMap; onResult receives it as an Object and
                // unboxes it.
                return loadMap();
            }

            @Override
            public final void onResult(Object result) {
                final Boolean initialized = (Boolean) result;
                // Requires both the initialized flag and a live activity; otherwise nothing
                // happens, even if mapView was already assigned.
                if (!isActivityGone() && initialized) {
                    if (mapView != null && !isActivityGone()) {
                        // createMapView, prepareMap and resume run in that order, so the map is
                        // resumed only after it has been built and positioned.
                        createMapView();
                        prepareMap();
                        mapView.resume();
                        return;
                    }
                    if (mapView == null && !isActivityGone()) {
                        // When creating the view failed, subclasses get onMapDataChanged instead
                        // of the prepare chain.
                        onMapDataChanged();
                    }
                }
            }

            private Boolean loadMap() {
                try {
                    // Read before the view is created, so it reflects the state before this load.
                    final boolean initialized = isMapInitialized();
                    try {
                        mapView = createMapFromView(getView());
                    } catch (Exception e) {
                        // A failure here is only logged; mapView keeps its previous value, which
                        // is null on the first load.
                        ErrorLogger.log(e, false);
                    }
                    // AbstractMapFragment subclasses skip the region display and onMapLoaded in
                    // this step.
                    if (!(BaseMapFragment.this instanceof AbstractMapFragment)) {

                        if (shouldAddOverlay()) {
                            final RegionBounds selected = RegionBounds.loadCurrent(DatabaseHelper.getInstance(getContext()));
                            mapView.showRegion(selected, false, false);
                        }
                        onMapLoaded();
                    }
                    return initialized;
                } catch (Exception e) {
                    ErrorLogger.log(e, false);
                    // Any other exception, including one from showRegion or onMapLoaded, is logged
                    // and becomes FALSE, so onResult does nothing.
                    return Boolean.FALSE;
                }

            }

            @Override
            public final void onPrepare() {
            }
        });

    }

    // Shows the current region if not done while loading, then prepares and updates the map
    private void prepareMap() {
        // loadMap already showed the region when shouldAddOverlay is true (outside
        // AbstractMapFragment), so here it is shown only in the opposite case.
        if (!shouldAddOverlay()) {
            mapView.showRegion(RegionBounds.loadCurrent(DatabaseHelper.getInstance(getContext())), false, false);
        }
        // Each stage can outlive the activity, so isActivityGone is checked before onMapPrepare,
        // before onMapUpdate and before enabling my-location.
        if (!isActivityGone()) {
            onMapPrepare();
            if (!isActivityGone()) {
                onMapUpdate();
                if (!isActivityGone()) {
                    mapView.setEnableMyLocation(true);
                }
            }
        }
    }

    public void clearRouting() {
    }

    protected boolean shouldReuseLoad() {
        // Passed to startLoadTask as reuseLoad; the base never reuses.
        return false;
    }

    /**
     * true makes loadMap show the region during loading; false leaves it to prepareMap.
     */
    protected boolean shouldAddOverlay() {
        return true;
    }

    //
    // interface methods
    //
    public abstract boolean isMapInitialized();

    protected abstract int getLayoutId();

    protected abstract void setupViewsFromView(View view);

    protected abstract String getScreenName();

    protected abstract void setupMapUi();

    public abstract T createMapFromView(View view);

    protected abstract void createMapView();

    public abstract void onMapUpdate();

    protected abstract void onMapPrepare();

    public abstract void onLocationUpdated(
            Location location, String mapName,
            int handle, int groupHandle, String deepData,
            boolean fromNewCityFragment, int requestId, boolean showLocationEnabledMessage);

    public abstract void onZoomChanged(float zoomLevel);

    @Override
    public void onZoom(float zoomLevel) {
        onZoomChanged(zoomLevel);
    }

    @Override
    public boolean isMapUnavailable() {
        // true before loadMap assigns mapView, after onDestroy clears it, or whenever the activity
        // is gone.
        return mapView == null || isActivityGone();
    }

    /**
     * The fragment is leaving its activity; the Skobbler maps check it before touching the map.
     */
    protected final boolean isClosing() {
        return isActivityGone();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mapView != null) {
            mapView.resume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mapView == null) {
            return;
        }
        mapView.pause();
        // The position is saved per getActivityClass, after the map has been paused.
        ViewUtils.saveMapPosition(mapView, getActivityClass(), preferences, getContext());
    }

    public abstract static class MapAsyncTask<J> extends AsyncTask<Object, Void, ArrayList<J>> {
        /**
         * Written by cancelTask on the calling thread; volatile makes the change visible to a
         * background thread that polls it.
         */
        protected volatile boolean shouldCancel;
        protected RegionBounds region;
        protected boolean addM;
        protected boolean animate;

        public MapAsyncTask(RegionBounds selectedRegion, boolean addM,
                            boolean animate) {
            this.region = selectedRegion;
            this.addM = addM;
            this.animate = animate;

        }

        public final void cancelTask() {
            shouldCancel = true;
            // The flag is set before cancel(true), so a task that checks cancelled sees it even if
            // it does not react to interruption.
            cancel(true);
        }
    }


    @Override
    public void onLocationChanged(int requestCode, Location l) {
        super.onLocationChanged(requestCode, l);
        try {
            if (mapView == null || isActivityGone()) {
                return;
            }
            // Request codes 2 and 800 pass showMyLoc as true and also center on the location at
            // the current zoom; any other code only updates the location with showMyLoc false.
            final boolean showMyLoc = requestCode == 2 || requestCode == 800;
            mapView.updateLocation(l, showMyLoc);
            if (showMyLoc) {
                centerOn(l);
            }
        } catch (Exception e) {
            ErrorLogger.log(e, false);
        }
    }

    @Override
    public void onDestroy() {
        getClass().getName();
        new Tracer();
        super.onDestroy();

        try {
            if (mapView != null) {
                mapView.destroy();
            }
            // Nulled whether or not destroy ran, so isMapUnavailable, getMapCenter and getMapZoom
            // report no map afterwards.
            mapView = null;
        } catch (Exception e) {
            ErrorLogger.log(e, false);
        }

        cancelLoadTask();
        // Reset so that the first loadRegion after a recreate is never throttled.
        this.lastLoadTime = -1L;

    }

    /**
     * Only the latest task is tracked; a new one replaces this reference, and the old task is
     * cancelled only when cancelRunning is set.
     */
    private MapAsyncTask loadTask;

    protected final void cancelLoadTask() {
        if (loadTask != null) {
            loadTask.cancelTask();
            loadTask = null;
        }
    }

    protected abstract MapAsyncTask createLoadTask(RegionBounds selectedRegion, boolean reuseLoad, boolean addM, boolean animate, boolean shouldLoadOverlays);


    private long lastLoadTime = -1L;

    public final void loadRegion(RegionBounds selectedRegion,
                        boolean addM, boolean animate, Object[] params,
                        boolean cancelRunning, boolean shouldLoadOverlays) {
        final long now = System.currentTimeMillis();
        // Example: a load at 5000 ms sets lastLoadTime to 5000. A call at 5800 (800 ms later) is
        // dropped unless cancelRunning is true, while one at 6001 runs. A lastLoadTime below 1
        // means no load has happened yet.
        final boolean expired = now - lastLoadTime > 1000;
        // ignore repeated loads within one second unless the running load is cancelled
        if (lastLoadTime < 1 || expired || cancelRunning) {
            lastLoadTime = now;

            if (cancelRunning) {
                cancelLoadTask();
            }
            // shouldReuseLoad is asked on every load, so subclasses can change their answer over
            // time.
            loadTask = createLoadTask(selectedRegion, shouldReuseLoad(), addM, animate, shouldLoadOverlays);
            loadTask.execute(params);
        }

    }

    //
    // accommodation events
    //
    @Override
    public void onAccommodationSelected(int id, ArrayList<? extends Poi> posi) {

    }

    @Override
    public void onGpsStatusChanged(int status) {

    }

    //
    // map
    //
    public void showSearchResult(SKSearchResult result) {

    }

    public void onPointSelected(org.mapsforge.a.a.a_2 point) {

    }

    /**
     * Centers the map on the location at the current zoom level.
     *
     * @param location
     */
    public final void centerOn(Location location) {
        final byte zoom = mapView.getZoomLevel();
        // Keeps the current zoom; mapView must be non-null here.
        centerOn(location, zoom);
    }

    public final void centerOn(Location location, byte zoom) {
        mapView.centerOn(location, zoom);
    }

    public Class getActivityClass() {
        return this.getClass();
    }

    public org.mapsforge.a.a.a_2 getMapCenter() {
        if (mapView == null) {
            return null;
        }
        return mapView.getCenterPoint();
    }

    public int getMapZoom() {
        if (mapView == null) {
            // -1 signals that there is no map; otherwise the value comes from getZoomLevel.
            return -1;
        }
        return mapView.getZoomLevel();
    }

    /**
     * Shows the place with the given key, where the map can (the offline and Google maps override
     * this); here only whether it lies within the current region, true when no region is known.
     */
    public boolean isInsideBoundaries(int poiId) {
        final RegionBounds region = RegionBounds.loadCurrent(DatabaseHelper.getInstance(getContext()));
        final Poi poi = Poi.findById(poiId, DatabaseHelper.getInstance(getContext()));
        return region == null || (poi != null && poi.getLatitude() >= region.minLatitude && poi.getLatitude() <= region.maxLatitude
                && poi.getLongitude() >= region.minLongitude && poi.getLongitude() <= region.maxLongitude);
    }

    public boolean selectPoint(GeoPoint point, boolean select) {
        return false;
    }

    @Override
    public final void onFilterReset() {

        RegionBounds selected = RegionBounds.loadSelectedGuide(DatabaseHelper.getInstance(getContext()));
        // Falls back to the default guide only when there is no selected guide or the selected
        // region is not a guide, and only if AppPreferences.isFreeGuide allows it.
        if (selected == null || !selected.guide) {
            if (AppPreferences.isFreeGuide(getContext())) {
                selected = RegionBounds.loadGuide(DatabaseHelper.getInstance(getContext()));
            }
        }
        if (selected != null) {
            showRegion(selected, true);
        }
    }

    public void showRegion(RegionBounds selected, boolean triggerFilter) {
        // With triggerFilter false, or before mapView exists, the base version does nothing.
        if (triggerFilter && mapView != null) {
            mapView.showRegion(selected, true, true);
        }
    }

    public void onMapLoaded() {

    }

    /**
     * The map's default view once it is set up: the current region, moved to unless a position
     * was saved for this screen.
     */
    public void onMapReady() {
        if (mapView != null) {
            mapView.showRegion(RegionBounds.loadCurrent(DatabaseHelper.getInstance(getContext())), !hasSavedPosition(), false);
        }
    }

    /**
     * The exploration map's display option changed (its host passes refreshMap on): the markers are
     * loaded again as when the map was set up, with the SHOW_FAVORITE setting.
     */
    @Override
    public void refreshMap() {
        onMapUpdate();
    }

    @Override
    public boolean isBackHandled() {
        return false;
    }

    public void onMapDataChanged() {

    }

    public void onCursorLoaded(Cursor cursor) {

    }

    public void onMapStateChanged(
            boolean showFocus, boolean cancelRunning, boolean waitForNextUpdate,
            boolean refreshTripsLocations) {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request codes 304 and 645 open a route from the returned data, and the hosting
        // activity must be a BaseMtripActivity.
        if (resultCode == Activity.RESULT_OK && (requestCode == 304 || requestCode == 645)) {
            PoiQueries.openRoute(data, AppPreferences.getEndPoiId(getContext()), (BaseMtripActivity) getActivity());
        }
    }

    /**
     * A start point set on the map for directions: handled as the start-point dialog's answer (645).
     */
    @Override
    public void onPositionPicked(double latitude, double longitude) {
        Intent data = new Intent();
        data.putExtra("start_lat", latitude);
        data.putExtra("start_lon", longitude);
        onActivityResult(645, -1, data);
    }

    public final void runOnUiThread(Runnable runnable) {
        // Requires an attached fragment, since getActivity returns null after detach.
        getActivity().runOnUiThread(runnable);
    }

    public boolean showLocation(int requestId) {
        return false;
    }

    @Override
    public final boolean isMapFragment() {
        return true;
    }

    //
    // mapping keys
    //
    protected final boolean hasSavedPosition() {
        AppSession.init(getContext());
        final String appVersion = AppSession.getGuideKey(getContext());
        // True only when latitude, longitude and zoom are all stored for the current app version;
        // values saved under another version are ignored because the version is part of each key.
        return preferences.contains(latitudeKey(appVersion))
                && preferences.contains(longitudeKey(appVersion))
                && preferences.contains(zoomKey(appVersion));
    }

    //
    // keys
    //
    protected final String latitudeKey(final String ver) {
        final String activityName = getActivityClass()
                .getName();
        // Produces latitude_, the activity class name, an underscore and the version; longitudeKey
        // and zoomKey follow the same pattern with their own prefixes.
        return "latitude_" + activityName + "_" + ver;
    }

    protected final String longitudeKey(final String ver) {
        final String activityName = getActivityClass()
                .getName();
        return "longitude_" + activityName + "_" + ver;
    }

    protected final String zoomKey(final String ver) {
        final String activityName = getActivityClass()
                .getName();
        return "zoomLevel_" + activityName + "_" + ver;
    }

}
