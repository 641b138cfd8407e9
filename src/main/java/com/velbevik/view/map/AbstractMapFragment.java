/*
 * Hosts a Skobbler map surface inside a fragment, wires every map listener to this fragment, and
 * keeps the map's annotations in step with the visible region. Once the surface exists, the map
 * definition is loaded in the background. The map then moves to a saved position or to the whole
 * region, loads annotations, and tells a parent fragment or the activity that it is ready. Region
 * changes start a MapAsyncTask whose background pass decides which annotations to drop and which
 * to add, reading POI, subject and city-area rows from the database. The selection helpers swap a
 * POI's plain marker for a "selected" look and store the plain one, so clearAnnotations can put it
 * back later.
 */
package com.velbevik.view.map;

import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velbevik.async.BackgroundTask;
import com.velbevik.async.TaskRunner;
import com.velbevik.database.Database;
import com.velbevik.database.DatabaseHelper;
import com.velbevik.database.PoiQueries;
import com.velbevik.guide.GeoPoint;
import com.velbevik.guide.GuideSubject;
import com.velbevik.guide.MapAnnotation;
import com.velbevik.guide.Poi;
import com.velbevik.map.IMap;
import com.velbevik.map.SKMapSurfaceViewIMap;
import com.velbevik.osm.bounds.RegionBounds;
import com.velbevik.osm.views.marker.MarkerViewFactory;
import com.velbevik.tools.AppSession;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.CursorUtils;
import com.velbevik.tools.ErrorLogger;
import com.velbevik.tools.FontUtils;
import com.velbevik.tools.StringUtils;
import com.velbevik.tools.Tracer;
import com.velbevik.tools.ViewUtils;
import com.velbevik.util.CoordinateUtils;
import com.velbevik.view.fragment.map.BaseMapFragment;
import com.velbevik.view.fragment.map.filter.BaseMapFilterFragment;
import com.velbevik.view.fragment.map.filter.JournalMapFragment;
import com.runawaytrips.guides.alicante.R;
import com.skobbler.ngx.SKCoordinate;
import com.skobbler.ngx.SKMaps;
import com.skobbler.ngx.SKMapsInitializationListener;
import com.skobbler.ngx.map.SKAnimationSettings;
import com.skobbler.ngx.map.SKAnnotation;
import com.skobbler.ngx.map.SKBoundingBox;
import com.skobbler.ngx.map.SKCalloutView;
import com.skobbler.ngx.map.SKCoordinateRegion;
import com.skobbler.ngx.map.SKMapSurfaceView;
import com.skobbler.ngx.map.SKMapViewHolder;
import com.skobbler.ngx.map.SKScreenPoint;
import com.skobbler.ngx.map.maplistener.SKAnnotationListener;
import com.skobbler.ngx.map.maplistener.SKCompassListener;
import com.skobbler.ngx.map.maplistener.SKCurrentPositionSelectedListener;
import com.skobbler.ngx.map.maplistener.SKMapActionListener;
import com.skobbler.ngx.map.maplistener.SKMapInternationalisationListener;
import com.skobbler.ngx.map.maplistener.SKMapRegionChangedListener;
import com.skobbler.ngx.map.maplistener.SKMapSurfaceCreatedListener;
import com.skobbler.ngx.map.maplistener.SKMapTapListener;
import com.skobbler.ngx.map.maplistener.SKObjectSelectedListener;
import com.skobbler.ngx.map.maplistener.SKPanListener;
import com.skobbler.ngx.map.maplistener.SKZoomListener;
import com.skobbler.ngx.search.SKSearchResult;
import com.skobbler.ngx.versioning.SKMapVersioningListener;
import com.skobbler.ngx.versioning.SKVersioningManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment that contains an OpenStreetMap map
 */
public abstract class AbstractMapFragment<T extends SKMapSurfaceViewIMap> extends BaseMapFragment<T> implements SKMapsInitializationListener,
        SKAnnotationListener, SKCompassListener, SKCurrentPositionSelectedListener,
        SKMapActionListener, SKMapInternationalisationListener, SKMapRegionChangedListener, SKMapSurfaceCreatedListener,
        SKMapTapListener, SKObjectSelectedListener, SKPanListener, SKZoomListener, SKMapVersioningListener {

    /**
     * Current POI
     */
    protected GeoPoint currentPoi = null;

    /**
     * Annotation for selected POI
     */
    protected SKAnnotation selectedAnnotation = null;

    /**
     * Annotation for highlighted POI
     */
    protected SKAnnotation highlightAnnotation = null;

    /**
     * Balloon for currently selected POI
     */
    public SKAnnotation balloonAnnotation;

    public boolean interactive = true;

    /**
     * Callout view of the map
     */
    public SKCalloutView calloutView;

    /**
     * Layout containing the popup for the main poi
     */
    protected View balloonLayout;

    protected View overlayView;

    /**
     * Together with secondPoi, when pinSelectedPois is set this POI is skipped while subject POIs
     * are read and is added at the end with the selected marker look; annotations are matched to
     * it by id.
     */
    public Poi firstPoi;

    public Poi secondPoi;

    /**
     * Whether the map has been set up and can receive changes
     */
    private boolean mapReady = false;

    /**
     * Keeps firstPoi and secondPoi on the map at every zoom level
     */
    protected boolean pinSelectedPois;

    /**
     * @param savedInstanceState Bundle
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Context context = getContext();
        final Bundle args = getArguments();
        if (args != null) {
            args.getBoolean("KY_IS_O_M", AppSession.isOsrmMap(context));
        } else {
            AppSession.isOsrmMap(context);
        }
    }

    /**
     * Perform GUI work here.
     *
     * @param holder Map surface holder.
     */
    @Override
    public void onSurfaceCreated(final SKMapViewHolder holder) {
        getClass().getName();
        final Tracer tracer = new Tracer();

        // A fragment that is closing gets no settings, fade-out or background load, so nothing
        // runs against a view that is going away.
        if (!isClosing()) {
            // This needs mapView to be set already, since applyMapSettings casts it and may ask it
            // for its context; initMap registers this listener only after mapView is found.
            applyMapSettings();
            final View view = getView();

            if (view == null) {
                return;
            }

            // dismiss the fake background
            ViewUtils.fadeOut(view.findViewById(R.id.hack_fake_bkg));

            // The map definition comes from the database, so it is read in compute off the UI
            // thread, and only onResult touches the map.
            TaskRunner.execute(new BackgroundTask() {
                @Override
                public final Object compute() throws Exception {
                    return loadMapDefinition();
                }

                @Override
                public final void onResult(final Object result) {
                    final RegionBounds mapDef = (RegionBounds) result;

                    // Time passes between the two halves of the task, so the fragment may have
                    // begun closing or lost its map by the time the result arrives.
                    if (isClosing()) {
                        return;
                    }

                    if (mapView == null) {
                        return;
                    }

                    ((SKMapSurfaceViewIMap) mapView).setMapDef(mapDef);

                    // The order matters: restoreLastPosition reads the map definition just set,
                    // and reload loads annotations for the region the map has just moved to.
                    restoreLastPosition();
                    reload();

                    ((SKMapSurfaceViewIMap) mapView).setEnableMyLocation(true);
                    // This runs last, so that onLocationChanged and isNotReady stay blocked until
                    // the definition, position and annotations are in place.
                    notifyReady();
                }
            });
        }
    }

    /**
     * Applies the map settings, taken from the arguments if there are any
     */
    protected void applyMapSettings() {
        final Bundle args = getArguments();
        if (args != null) {
            // A "KY_IS_O_M" argument overrides the session value for this map only; when it is
            // missing, the session value for the fragment's context is used as the default.
            final boolean isOSRMMap = args.getBoolean("KY_IS_O_M", AppSession.isOsrmMap(getContext()));
            AppSettings.apply((SKMapSurfaceViewIMap) mapView, isOSRMMap);
        } else {
            // With no arguments, the context is taken from the map view instead of the fragment.
            final Context context = ((SKMapSurfaceViewIMap) mapView).getContext();
            final boolean isOSRMMap = AppSession.isOsrmMap(context);
            AppSettings.apply((SKMapSurfaceViewIMap) mapView, isOSRMMap);
        }
    }

    /**
     * Load map definition
     *
     * @return the map definition (boundaries)
     */
    public RegionBounds loadMapDefinition() {
        // Called from the background compute step of onSurfaceCreated; the DatabaseHelper is
        // fetched for the fragment's context each time.
        return RegionBounds.loadCurrent(DatabaseHelper.getInstance(getContext()));
    }

    /**
     * Notify parent activity or fragment that map is ready
     */
    protected final void notifyReady() {
        // This flag is set only here and is not reset in this class; it gates onLocationChanged
        // and isNotReady.
        mapReady = true;

        // A parent fragment that implements the listener wins; the activity is asked only when the
        // parent does not implement it, so at most one of them is notified.
        if (getParentFragment() instanceof OnMapReadyListener) {
            ((OnMapReadyListener) getParentFragment()).onMapReady();
        } else if (getActivity() instanceof OnMapReadyListener) {
            ((OnMapReadyListener) getActivity()).onMapReady();
        }
    }

    /**
     * Zooms to a boundingBox
     *
     * @param box
     * @param top
     * @param bottom
     */
    public final void zoomToBox(final SKBoundingBox box, final int top, final int bottom) {

        // zoomToBoundingBox receives the top value twice and the bottom value twice, so the box is
        // framed with matching pairs of margins.
        if (mapView == null) {
            return;
        }

        ((SKMapSurfaceViewIMap) mapView).zoomToBoundingBox(box, top, bottom, top, bottom);
    }

    // ===========================================================
    // Overridden methods
    // ===========================================================

    @Override
    public void onMapRegionChangeStarted(final SKCoordinateRegion skCoordinateRegion) {
        // The start of a region change is passed to subclasses as the start of a pan.
        onPanStarted();
    }

    /**
     * Reloads the annotations for the new visible region.
     *
     * @param newPosition
     */
    @Override
    public void onMapRegionChangeEnded(final SKCoordinateRegion newPosition) {
        // Region changes can arrive while the fragment tears down or before the surface exists;
        // both cases skip the reload.
        if (mapView == null || isClosing()) {
            return;
        }
        final SKMapSurfaceView mapSurfaceView = ((SKMapSurfaceViewIMap) mapView).getMapSurfaceView();
        if (mapSurfaceView == null) {
            return;
        }
        // The new region is turned into a bounding box on the surface and wrapped in RegionBounds,
        // which loadRegion uses to load annotations for exactly what is now visible.
        final SKBoundingBox bb = mapSurfaceView.getBoundingBoxForRegion(newPosition);
        final RegionBounds currentRegion = new RegionBounds(bb);
        loadRegion(currentRegion, false, false, null, false, false);
    }

    @Override
    public void onDoubleTap(final SKScreenPoint skScreenPoint) {
        // only zoom in on double tap
        final SKMapSurfaceView mapSurfaceView = ((SKMapSurfaceViewIMap) mapView).getMapSurfaceView();
        // The surface may not exist yet; in that case the double tap is ignored instead of
        // zooming.
        if (mapSurfaceView != null) {
            mapSurfaceView.zoomInAt(skScreenPoint);
        }
    }

    @Override
    public void onSingleTap(final SKScreenPoint skScreenPoint) {
        // Any single tap on the map closes the callout and balloon and restores the markers that
        // the selection had changed.
        dismissCallout();
    }

    /**
     * Dismiss balloon if visible
     */
    private void dismissCallout() {
        // Maps that turn balloons off keep their callout, balloon and annotations unchanged on a
        // single tap.
        if (!isBalloonEnabled()) {
            return;
        }
        if (calloutView != null) {
            calloutView.setVisibility(View.GONE);
        }
        hideBalloonLayout();
        clearAnnotations();
    }

    /**
     * Hide the balloon layout
     */
    protected void hideBalloonLayout() {
        // Subclasses can override this to hide extra balloon views along with the layout.
        ViewUtils.hide(balloonLayout);
    }

    @Override
    public void onActionPan() {
    }

    @Override
    public void onActionZoom() {
    }

    @Override
    public void onCompassSelected() {

    }

    @Override
    public void onCurrentPositionSelected() {
    }

    @Override
    public void onInternationalisationCalled(final int i) {
    }

    @Override
    public void onLibraryInitialized(final boolean isInitialized) {
    }

    @Override
    public void onLongPress(final SKScreenPoint skScreenPoint) {

    }

    @Override
    public void onMapActionDown(final SKScreenPoint skScreenPoint) {
        // When the stored GPS_MODE preference is 2, touching the map rewrites it to 801; any other
        // value is left as it is.
        if (preferences.getInt("GPS_MODE", 0) == 2)
            preferences.putInt("GPS_MODE", 801);
    }

    @Override
    public void onMapActionUp(final SKScreenPoint skScreenPoint) {

    }

    @Override
    public void onMapRegionChanged(final SKCoordinateRegion skCoordinateRegion) {
    }

    @Override
    public void onMapVersionSet(final int newVersion) {
    }

    @Override
    public void onNewVersionDetected(final int latestVersion) {
    }

    @Override
    public void onNoNewVersionDetected() {
    }

    @Override
    public void onObjectSelected(final int i) {
    }

    @Override
    public void onRotateMap() {

    }

    @Override
    public void onVersionFileDownloadTimeout() {

    }

    @Override
    public final void onHeadingChanged(final float heading) {
    }

    @Override
    public final void onPitchChanged(final float pitch) {
    }

    @Override
    public final void onMapIdle() {
    }

    /**
     * Returns the view with id glSurface from the given layout through findMapView, whose cast
     * checks it against SKMapSurfaceViewIMap, the erased bound of T.
     */
    public IMap createMapView(final View view) {
        return findMapView(view);
    }

    public void onClear() {
    }

    /**
     * Clear all annotations on map
     */
    protected final void clearAnnotations() {
        // With no map there is nothing to restore, and the stored annotations stay as they are.
        if (mapView == null) {
            return;
        }

        // The callout is hidden first, so it never points at an annotation that is about to be
        // removed.
        if (calloutView != null) {
            calloutView.setVisibility(View.GONE);
        }

        // The balloon annotation is removed by its unique id and the reference is dropped, so the
        // next selection starts with no balloon.
        if (balloonAnnotation != null) {
            ((SKMapSurfaceViewIMap) mapView).removeAnnotation(balloonAnnotation.getUniqueID());
            // Only JournalMapFragment keeps the balloon POI's annotation on the map; other maps just
            // drop it.
            if (this instanceof JournalMapFragment) {
                ((SKMapSurfaceViewIMap) mapView).addAnnotation(balloonAnnotation);
            }
            balloonAnnotation = null;
        }

        // The current POI is only removed; unlike the two annotations below, nothing is put back
        // in its place.
        if (currentPoi != null) {
            ((SKMapSurfaceViewIMap) mapView).removeAnnotation(currentPoi.id);
            currentPoi = null;
        }

        // selectedAnnotation holds the plain-marker version that showSelectedPoi kept aside;
        // removing by id takes away the selected-look marker, and adding the stored one puts the
        // normal marker back in the same place.
        if (selectedAnnotation != null) {
            ((SKMapSurfaceViewIMap) mapView).removeAnnotation(selectedAnnotation.getUniqueID());
            ((SKMapSurfaceViewIMap) mapView).addAnnotation(selectedAnnotation);
            selectedAnnotation = null;
        }

        // The same swap restores the regular numbered marker that showBalloonForPoi kept in
        // highlightAnnotation, replacing the bold one shown during selection.
        if (highlightAnnotation != null) {
            ((SKMapSurfaceViewIMap) mapView).removeAnnotation(highlightAnnotation.getUniqueID());
            ((SKMapSurfaceViewIMap) mapView).addAnnotation(highlightAnnotation);
            highlightAnnotation = null;
        }
    }

    /**
     * Whether the map cannot be used yet
     *
     * @return true if the map cannot be used, false otherwise
     */
    public boolean isNotReady() {
        // All four conditions must pass before callers change the map: a map view, a created
        // surface, a fragment that is not closing, and notifyReady having run.
        return mapView == null || ((SKMapSurfaceViewIMap) mapView).getMapSurfaceView() == null || isClosing() || !mapReady;
    }

    /**
     * @param inflater  LayoutInflater
     * @param container ViewGroup
     * @param saved     Bundle
     * @return View
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle saved) {
        // Do not go further if the maps library is not initialized
        if (!SKMaps.getInstance().isSKMapsInitialized()) {
            return null;
        }

        // When the maps library is not initialized, null is returned above, so no layout exists
        // and onActivityCreated stops before it looks for the map view.
        return inflater.inflate(getLayoutId(), container, false);
    }

    /**
     * Setup the balloon layout
     *
     * @param view Parent view
     */
    public void setupBalloonLayout(final View view) {
        // The balloon layout may be absent from a subclass layout, so every use below checks for
        // null.
        balloonLayout = view.findViewById(R.id.balloon_main_layout);

        if (balloonLayout != null) {
            balloonLayout.setVisibility(View.GONE);
        }

        // The click listener is attached only when balloons are enabled; the layout starts out
        // hidden either way.
        if (isBalloonEnabled() && balloonLayout != null) {
            balloonLayout.setOnClickListener(new BalloonLayoutClickListener(this));
        }
    }

    /**
     * Checks whether balloons should be enabled for this map.
     *
     * @return
     */
    protected boolean isBalloonEnabled() {
        // Subclasses return false to make single taps leave callouts and annotations alone.
        return true;
    }

    /**
     * Initializes the map.
     */
    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // This mirrors onCreateView: with the library not initialized, no layout was inflated, so
        // there is nothing to look up.
        if (!SKMaps.getInstance().isSKMapsInitialized()) {
            return;
        }
        getClass().getName();
        final Tracer tracer = new Tracer();

        // By default this is false when getView() is null, for example after onCreateView returned
        // null.
        if (!shouldCreateMap()) {
            return;
        }
        try {
            // A failed lookup is logged and leaves mapView null, which the branch below handles.
            mapView = findMapView(getView());
        } catch (final Exception ex) {
            ErrorLogger.log(ex, false);
        }

        // Listeners are registered only for a live fragment that found its map view; without them
        // onSurfaceCreated would never run and the map would never become ready.
        if (mapView != null && !isClosing()) {
            initMap();
        } else if (mapView == null && !isClosing()) {
            // Without a map view the base class is told that the map data changed, instead of
            // setting up listeners.
            onMapDataChanged();
        }
    }

    /**
     * Registers listeners needed for the map to function appropriately
     */
    private void registerMapListeners() {
        ((SKMapSurfaceViewIMap) mapView).setMapSurfaceCreatedListener(this);
        ((SKMapSurfaceViewIMap) mapView).setMapAnnotationListener(this);
        ((SKMapSurfaceViewIMap) mapView).setMapTapListener(this);
        ((SKMapSurfaceViewIMap) mapView).setCompassListener(this);
        ((SKMapSurfaceViewIMap) mapView).setPanListener(this);
        ((SKMapSurfaceViewIMap) mapView).setZoomListener(this);
        ((SKMapSurfaceViewIMap) mapView).setMapRegionChangedListener(this);
        ((SKMapSurfaceViewIMap) mapView).setCurrentPositionSelectedListener(this);
        ((SKMapSurfaceViewIMap) mapView).setObjectSelectedListener(this);
        ((SKMapSurfaceViewIMap) mapView).setInternationalisationListener(this);
    }

    /**
     * @param view parent view for the map
     * @return the current map instance from the given layout
     */
    public T findMapView(final View view) {
        // Cast into the map view type
        return (T) view.findViewById(R.id.glSurface);
    }

    /**
     * Registers this fragment with the singleton versioning manager and all map listeners;
     * onDestroy clears the versioning listener again.
     */
    public final void initMap() {
        SKVersioningManager.getInstance().setMapUpdateListener(this);
        registerMapListeners();
        // The callout view is read from the map only after the listeners are set; dismissCallout
        // and clearAnnotations check it for null.
        calloutView = ((SKMapSurfaceViewIMap) mapView).getCalloutView();
    }

    /**
     * Reloads the last map position
     */
    public void restoreLastPosition() {
        getClass().getName();
        final Tracer tracer = new Tracer();

        try {
            if (isClosing()) {
                return;
            }

            if (mapView == null) {
                return;
            }
            final RegionBounds publicationBoundingBox = ((SKMapSurfaceViewIMap) mapView).getMapDef();

            if (publicationBoundingBox == null) {
                return;
            }

            // The saved position is used only when hasSavedPosition reports one; otherwise the map
            // falls through to showing the whole definition.
            if (hasSavedPosition()) {

                AppSession.init(getContext());
                final String vals = AppSession.getGuideKey(getContext());
                // Keys are built from the current guide key, so each guide keeps its own position;
                // -500 and -1 are the defaults read when a key is missing.
                final double latitude = preferences.getFloat(latitudeKey(vals), -500.0F);
                final double longitude = preferences.getFloat(longitudeKey(vals), -500.0F);
                // The stored int zoom is narrowed to a byte before centering.
                final byte zoom = (byte) preferences.getInt(zoomKey(vals), -1);

                // A stored point is used only if it is a valid coordinate and lies inside the map
                // definition, so a position saved for another region cannot move the map outside
                // this one.
                if (CoordinateUtils.isValidCoordinate(latitude, longitude) && publicationBoundingBox.containsCoordinate(latitude, longitude)) {
                    ((SKMapSurfaceViewIMap) mapView).centerOn(org.mapsforge.a.a.a_2.b(latitude, longitude), zoom);
                    return;
                }
            }
            if (isClosing()) {
                return;
            }

            // Without a usable saved point, the whole map definition is framed with 4 on every
            // side, as zoomToMapDef also does.
            zoomToBox(publicationBoundingBox.toSkBoundingBox(), 4, 4);

        } catch (final Exception ex) {
            ErrorLogger.log(ex, false);
        }
    }

    // ===========================================================
    // Implemented methods
    // ===========================================================

    @Override
    public final void onLocationChanged(final int provider, final Location location) {
        // do not perform changes in the GUI before the map is ready to receive them
        if (!mapReady) {
            return;
        }
        // Location updates are forwarded only once notifyReady has set mapReady.
        super.onLocationChanged(provider, location);
    }

    /**
     * Performs cleanup operations on destroy
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // The versioning manager is a singleton; clearing its listener here stops it from calling,
        // or holding on to, a destroyed fragment.
        SKVersioningManager.getInstance().setMapUpdateListener(null);
        calloutView = null;
        balloonLayout = null;
        overlayView = null;
        selectedAnnotation = null;
        highlightAnnotation = null;
        balloonAnnotation = null;
        firstPoi = null;
        secondPoi = null;
        currentPoi = null;
    }

    /**
     * Called through onMapPrepare; subclasses put their own map setup here.
     */
    protected abstract void onMapSetup();

    // ===========================================================
    // Base map hooks under the names of this map family
    // ===========================================================

    @Override
    public boolean isMapInitialized() {
        // initMode runs first and can stop the base class from treating the map as initialized
        // even when the library is ready.
        return initMode() && SKMaps.getInstance().isSKMapsInitialized();
    }

    /**
     * Reads the screen's map mode and parameters before the map is created; true to go on.
     */
    public boolean initMode() {
        return true;
    }

    /**
     * Moves the map to what the screen is opened for, once the map is set up.
     */
    public void centerOnTarget() {
    }

    /**
     * Moves the map to the screen's own coordinate, once the map is set up.
     */
    public void zoomToCoordinate() {
    }

    /**
     * Shows what the screen opens on (a place, the user's position or the loaded region).
     */
    public void loadInitialView() {
    }

    @Override
    protected void setupMapUi() {
        // The base class's UI setup step for this map family is the balloon layout lookup on the
        // fragment's root view.
        setupBalloonLayout(getView());
    }

    @Override
    protected void setupViewsFromView(final View view) {
    }

    @Override
    public T createMapFromView(final View view) {
        // Delegates to createMapView(View), so overriding findMapView changes both lookup paths.
        return (T) createMapView(view);
    }

    /**
     * The map view comes from the layout; its listeners are set in onActivityCreated (initMap).
     */
    @Override
    protected void createMapView() {
    }

    @Override
    protected void onMapPrepare() {
        // The base class's prepare step is passed on to the subclass hook.
        onMapSetup();
    }

    /**
     * Annotations are loaded once the surface is created (onSurfaceCreated); the map then moves to its target.
     */
    @Override
    public void onMapUpdate() {
        // After an update the map moves to whatever the subclass targets; annotations are loaded
        // elsewhere, after the surface is created.
        centerOnTarget();
    }

    /**
     * The Skobbler maps follow the position through onLocationChanged.
     */
    @Override
    public void onLocationUpdated(final Location location, final String mapName, final int handle, final int groupHandle,
                                  final String deepData, final boolean fromNewCityFragment, final int requestId,
                                  final boolean showLocationEnabledMessage) {
    }

    @Override
    public void onZoomChanged(final float zoomLevel) {
        // The float zoom level is truncated toward zero, so 14.8 becomes 14.
        onZoomLevelChanged((int) zoomLevel);
    }

    /**
     * Whether onActivityCreated should look up and set up the map view
     */
    protected boolean shouldCreateMap() {
        // Subclasses can override this to skip map creation even when a view exists.
        return getView() != null;
    }

    /**
     * Told when the user starts moving the map
     */
    public void onPanStarted() {
    }

    /**
     * Loads the annotations of the visible region again
     */
    public void reload() {
        if (mapView == null) {
            return;
        }
        final SKMapSurfaceView surface = ((SKMapSurfaceViewIMap) mapView).getMapSurfaceView();
        if (surface != null) {
            // The region comes from the surface's current map region, so the reload covers what is
            // visible now; unlike onMapRegionChangeEnded, the second argument to loadRegion is
            // true.
            loadRegion(new RegionBounds(surface.getBoundingBoxForRegion(surface.getCurrentMapRegion())), true, false, null, false, false);
        }
    }

    /**
     * Told when the balloon of the selected annotation is tapped
     */
    public void balloonAnnotationSelected() {
    }

    public final void showPoiList(final int position, final ArrayList coordinates) {

        // An empty or missing list leaves the map and any selection as they are.
        if (StringUtils.isEmpty(coordinates)) {
            return;
        }

        // Filter fragments frame the chosen coordinate; every other map selects the chosen POI as
        // a point instead.
        if (!(this instanceof BaseMapFilterFragment)) {
            // An invalid position falls back to the first element; for example, position 7 in a
            // list of three selects index 0.
            selectPoint(new GeoPoint(StringUtils.isValidIndex(position, coordinates) ? (Poi) coordinates.get(position) : (Poi) coordinates.get(0)), true);
        } else {
            // The previous callout and selection are cleared before the map moves, so the old
            // selection does not stay visible over the new view.
            dismissCallout();

            final DisplayMetrics display = getResources().getDisplayMetrics();
            // The margins are given in dp and converted to pixels with the display metrics, so
            // they look the same on every screen density.
            final int boxSide = (int) CursorUtils.dpToPx(15, display);
            final int boxBottomSide = (int) CursorUtils.dpToPx(15, display);
            final int boxTopSide = (int) CursorUtils.dpToPx(45, display);

            // The bounds are built from the single chosen coordinate, with the same fallback to
            // index 0 as above.
            final RegionBounds boundingBox = new RegionBounds(RegionBounds.boundsOfCoordinateArray(StringUtils.isValidIndex(position, coordinates) ? (SKCoordinate) coordinates
                    .get(position) : (SKCoordinate) coordinates.get(0)));

            // The margins go in as top 45 dp, bottom 15 dp, left 15 dp and a fixed 150.
            zoomToBoxWithPadding(boundingBox.toSkBoundingBox(), boxTopSide, boxBottomSide, boxSide, 150);
        }
    }

    public void showBalloonAt(final Location location, final String title, final int marker, final int category, final String popupTitle, final boolean zoomPoi, final int id, final boolean reverse) {
        if (mapView == null) {
            return;
        }

        // With reverse set, no marker is placed; the map may still be centered below.
        if (!reverse) {
            final GeoPoint poi = new GeoPoint();
            poi.id = id;
            poi.setLocation(location);
            // The category becomes the marker color and popupTitle the marker icon, and these
            // choose the look of the selected marker.
            poi.markerColor = category;
            poi.markerIcon = popupTitle;
            poi.markerType = marker;

            showSelectedPoi(poi);
        }

        final SKMapSurfaceViewIMap view = (SKMapSurfaceViewIMap) mapView;
        // Centering keeps the current zoom level, so only the position changes.
        if (zoomPoi) {
            view.centerOn(location, view.getZoomLevel());
        }
    }

    public final int getCurrentZoom() {
        if (mapView == null) {
            // With no map view, 17 is returned as the zoom level.
            return 17;
        }
        return ((SKMapSurfaceViewIMap) mapView).getZoomLevel();
    }

    @Override
    public final void onCursorLoaded(final Cursor mapCursor) {
        // A loaded cursor is reported to the base class as a state change with every flag false.
        onMapStateChanged(false, false, false, false);
    }

    @Override
    public final void showSearchResult(final SKSearchResult skSearchResult) {
        if (mapView == null) {
            return;
        }
        ((SKMapSurfaceViewIMap) mapView).removeAnnotation(-400);

        // Id -400 is set aside for the search result: the removal above clears any earlier result,
        // so only one search marker is on the map at a time.
        final SKCoordinate coordinate = skSearchResult.getLocation();
        final SKAnnotation searchResultAnnotation = ViewUtils.createAnnotation(-400, coordinate.getLatitude(), coordinate.getLongitude(), getContext());

        ((SKMapSurfaceViewIMap) mapView).addAnnotation(searchResultAnnotation);
        ((SKMapSurfaceViewIMap) mapView).centerOn(coordinate);
    }

    @Override
    public final void showRegion(final RegionBounds mapDef, final boolean centerInSphere) {
        // zoomToMapDef returns early on a null definition or a missing map.
        zoomToMapDef(mapDef);
    }

    // ===========================================================
    // Methods
    // ===========================================================
    public void onZoomLevelChanged(final int newZoom) {

        // The map definition, not the visible region, is what gets framed and reloaded on each
        // zoom change; with no definition yet, nothing happens.
        final RegionBounds mapLimits = ((SKMapSurfaceViewIMap) mapView).getMapDef();

        if (mapLimits == null) {
            return;
        }

        final SKBoundingBox boundingBox = mapLimits.toSkBoundingBox();
        // The zoom level is passed as both the top and bottom value of zoomToBox.
        zoomToBox(boundingBox, newZoom, newZoom);
        final RegionBounds currentRegion = new RegionBounds(boundingBox);
        loadRegion(currentRegion, false, false, null, false, false);
    }

    // ==============================================
    //    MAP DATA TASK
    // ==============================================

    /**
     * Creates the task that reloads the map markers within a certain area
     *
     * @param mapDef area of the map to load annotations for
     */
    @Override
    public BaseMapFragment.MapAsyncTask createLoadTask(final RegionBounds mapDef,
                                                       final boolean clearBefore, final boolean zoomToRegion, final boolean redrawAll, final boolean onlySelected) {
        // The base task keeps the region, clear flag and zoom flag; redrawAll is not read in the
        // code shown here, and onlySelected is read in the background pass.
        return new BaseMapFragment.MapAsyncTask(mapDef, clearBefore, zoomToRegion) {
            /**
             * @param params Mandatory operation params
             * @return ArrayList of annotations
             */
            @Override
            protected final ArrayList<MapAnnotation> doInBackground(final Object[] params) {
                // The result is a list of annotations to add plus annotations marked shouldRemove,
                // or null when the task was cancelled.
                return loadMapAnnotations();
            }

            /**
             * Adds the loaded annotations to the map, or removes those marked for removal
             *
             * @param result Task result - an ArrayList of annotations
             */
            @Override
            protected final void onPostExecute(final Object result) {
                // The list is passed to the base class first; null, from a cancelled pass, skips
                // the loop below.
                final ArrayList<MapAnnotation> mapAnnotations = (ArrayList) result;

                super.onPostExecute(mapAnnotations);

                if (mapAnnotations != null) {
                    int i = 0;
                    for (final MapAnnotation mapAnnotation : mapAnnotations) {
                        new StringBuilder("onPostExecute.not.null:").append(i).append(" shouldCancel: ").append(shouldCancel);
                        i++;
                        // Cancellation is checked before each change, so a cancelled task can
                        // leave only part of the list applied.
                        if (shouldCancel) {
                            return;
                        }
                        // A flagged annotation is removed by id; any other annotation is added
                        // without animation, so many markers appear at once.
                        if (mapAnnotation.shouldRemove) {
                            ((SKMapSurfaceViewIMap) mapView).removeAnnotation(mapAnnotation.getUniqueID());
                        } else {
                            ((SKMapSurfaceViewIMap) mapView).addAnnotation(mapAnnotation, SKAnimationSettings.ANIMATION_NONE);
                        }
                    }
                }
            }

            /**
             * Reloads map markers within a certain area
             *
             * @return an ArrayList of annotations
             */
            private ArrayList<MapAnnotation> loadMapAnnotations() {
                getClass().getName();
                final Tracer tracer = new Tracer();

                // The initial capacity of 200 only pre-sizes the list; more annotations can still
                // be added.
                final ArrayList<MapAnnotation> annotations = new ArrayList<>(200);

                try {
                    // Pending preference changes are applied before preferences are read, so
                    // SHOW_FAVORITE below reflects the latest value.
                    preferences.applyChanges();

                    new StringBuilder("SKBoundingBox 1 ").append(region != null ? region.toString() : "empty");

                    final DatabaseHelper db = DatabaseHelper.getInstance(getContext());
                    // The current map annotations are read once; the loop below decides for each
                    // one whether to keep, drop or skip it.
                    final List<SKAnnotation> mapAnnotations = ((SKMapSurfaceViewIMap) mapView).getAllAnnotations();
                    // addMapMarkers places the map markers inside the map definition and returns
                    // their ids; on failure it returns null, and both uses below check for that.
                    final ArrayList<Integer> mapMarkerIds = addMapMarkers(true);

                    // City-area mode needs the setting on and a zoom below 9; at zoom 8 city areas
                    // load, and at zoom 9 they are removed.
                    final byte mapZoom = ((SKMapSurfaceViewIMap) mapView).getZoomLevel();
                    boolean loadCityAreaPoi = false;
                    if (AppSettings.getInstance(getContext()).cityAreaEnabled) {
                        loadCityAreaPoi = mapZoom < 9;
                    }
                    // With pinned POIs, any zoom below 16 drops every other annotation, leaving
                    // only the pinned and selected ones.
                    final boolean loadLimitedPoi = pinSelectedPois && mapZoom < 16;

                    // In either mode, annotations inside the bounds are removed too.
                    final boolean loadOnlyInBoundsCity = loadLimitedPoi || loadCityAreaPoi;
                    // Comma-separated ids of annotations that stay on the map, for example
                    // "12,40,"; the trailing comma is removed before the area query.
                    String poisIds = "";
                    for (final SKAnnotation markerAnnotation : mapAnnotations) {
                        if (shouldCancel) {
                            return null;
                        }

                        // do not remove the annotation belonging to the city from the map
                        if (mapMarkerIds != null && mapMarkerIds.contains(markerAnnotation.getUniqueID())) {

                            // Ids returned by addMapMarkers are not bounds-checked; only
                            // annotations with the mapMarker flag among them get shouldRemove set,
                            // and they are not added to the result list.
                            if (markerAnnotation instanceof MapAnnotation) {
                                final MapAnnotation mapMarkerAnnotation = (MapAnnotation) markerAnnotation;
                                if (mapMarkerAnnotation.mapMarker) {
                                    mapMarkerAnnotation.shouldRemove = true;
                                }
                            }
                            // Map-marker ids are added to poisIds after the loop instead of here.
                            continue;
                        }

                        final SKCoordinate coordinate = markerAnnotation.getLocation();
                        final double latitude = coordinate.getLatitude();
                        final double longitude = coordinate.getLongitude();
                        // The latitude range includes the minimum but not the maximum, and the
                        // longitude range includes the maximum but not the minimum; with latitudes
                        // 38.30 to 38.40, a point at 38.30 is inside and one at 38.40 is outside.
                        final boolean insideBounds = latitude < region.maxLatitude && latitude >= region.minLatitude
                                && longitude > region.minLongitude && longitude <= region.maxLongitude;

                        // city area annotations are removed outside of the city area mode
                        if (!loadCityAreaPoi && markerAnnotation instanceof MapAnnotation) {
                            final MapAnnotation mapMarkerAnnotation = (MapAnnotation) markerAnnotation;
                            // City-area annotations are dropped before the pin and bounds checks,
                            // so zooming in past the city-area threshold clears them all.
                            if (mapMarkerAnnotation.cityArea) {
                                mapMarkerAnnotation.shouldRemove = true;
                                annotations.add(mapMarkerAnnotation);
                                continue;
                            }
                        }

                        // pinned POIs are left untouched
                        if (!pinSelectedPois || ((firstPoi == null || firstPoi.id != markerAnnotation.getUniqueID())
                                && (secondPoi == null || secondPoi.id != markerAnnotation.getUniqueID()))) {
                            // remove the annotations outside the map bounds
                            if ((!insideBounds || loadOnlyInBoundsCity) && markerAnnotation instanceof MapAnnotation) {
                                // Only MapAnnotation instances carry shouldRemove; other
                                // SKAnnotation types outside the bounds are left on the map.
                                final MapAnnotation mapMarkerAnnotation = (MapAnnotation) markerAnnotation;
                                mapMarkerAnnotation.shouldRemove = true;
                                annotations.add(mapMarkerAnnotation);
                            }
                            // keep track of the ids so the existing annotations are not regenerated
                            poisIds += markerAnnotation.getUniqueID() + ",";
                        }
                    }

                    // Map-marker ids are added as well, so the area query does not create
                    // duplicate annotations for them.
                    if (mapMarkerIds != null) {
                        for (final Integer id : mapMarkerIds) {
                            poisIds += id + ",";
                        }
                    }

                    // Cancellation is checked between each stage, so a cancelled task does no more
                    // database work.
                    if (shouldCancel) {
                        return null;
                    }

                    // City areas come from bounding-box rows in the database rather than from the
                    // visible region.
                    if (loadCityAreaPoi) {

                        if (isClosing()) {
                            return null;
                        }

                        // try-with-resources closes the cursor; a failure in this block is logged
                        // and the pass continues with the POI stage.
                        try (final Cursor localCursor = PoiQueries.queryBoundingBoxes(db)) {

                            while (localCursor != null && localCursor.moveToNext() && !shouldCancel) {
                                final int modelId = Database.getInt(localCursor, "ZBOUNDINGBOX_ZMODELID");
                                // The annotation id is the negated model id, so model 12 gives id
                                // -12; the tile view cache is still keyed by the positive model
                                // id.
                                final int uniqueId = -modelId;
                                final double centerLatitude = Database.getDouble(localCursor, "ZBOUNDINGBOX_ZCENTERLATITUDE");
                                final double centerLongitude = Database.getDouble(localCursor, "ZBOUNDINGBOX_ZCENTERLONGITUDE");
                                final SKMapSurfaceViewIMap map = (SKMapSurfaceViewIMap) mapView;
                                final String tile = Database.getString(localCursor, "ZBOUNDINGBOX_TILE");
                                View tileView;
                                // With no cache on the map, the annotation is created with a null
                                // view.
                                if (map.tileViewCache == null) {
                                    tileView = null;
                                } else {
                                    // reuse the cached view of the city area, create it only once
                                    tileView = map.tileViewCache.get(modelId);
                                    if (tileView == null) {
                                        tileView = MarkerViewFactory.createTileView(tile, map.getContext());
                                        // -1 marks an offset not yet measured; it is measured
                                        // once, on the first tile view created.
                                        if (map.tileViewOffset == -1) {
                                            map.tileViewOffset = ViewUtils.measureOffset(tileView);
                                        }
                                        map.tileViewCache.append(modelId, tileView);
                                    }
                                }
                                // City annotations are created with false in the flag position
                                // where POI annotations pass pinSelectedPois, and with the cached
                                // tile view.
                                final MapAnnotation cityAnnotation = ViewUtils.createAnnotation(uniqueId, centerLatitude,
                                        centerLongitude, false, tileView, null);
                                // Only rows whose ZBOUNDINGBOX_ZMODELTYPE is "city_area" (ignoring
                                // case) are marked cityArea, so only those are removed when
                                // city-area mode ends.
                                cityAnnotation.cityArea = "city_area".equalsIgnoreCase(Database.getString(localCursor,
                                        "ZBOUNDINGBOX_ZMODELTYPE"));
                                annotations.add(cityAnnotation);
                            }
                        } catch (final Exception ex) {
                            ErrorLogger.log(ex, false);
                        }
                    }

                    // && binds tighter than ||, so this branch runs when favorites are off and
                    // onlySelected is false, or whenever city-area mode is on; the else branch
                    // covers favorites or onlySelected outside city-area mode.
                    if (!preferences.getBoolean("SHOW_FAVORITE", false) && !onlySelected || loadCityAreaPoi) {
                        // Subject POIs are read only in full mode: not city-area mode, not limited
                        // by pinning, and not closing or cancelled.
                        if (!loadCityAreaPoi && !isClosing() && !shouldCancel && !loadLimitedPoi) {
                            Cursor cursor = null;
                            try {
                                // get list of subjects
                                cursor = GuideSubject.getSubjectTranslationCursor(db);
                                // The ZSUBJECT_ZIDMTRIP values of every subject row feed the
                                // top-POI query; the first cursor is closed before the second is
                                // opened in the same variable.
                                final ArrayList<Integer> subjectIds = new ArrayList<>();

                                while (cursor != null && cursor.moveToNext()) {
                                    subjectIds.add(Database.getInt(cursor, "ZSUBJECT_ZIDMTRIP"));
                                }
                                CursorUtils.close(cursor);

                                // select the POIs of the area, based on the subjectIds
                                cursor = PoiQueries.querySubjectTopPois(region, subjectIds, db);

                                // Column 0 is the id, 1 and 2 are the latitude and longitude, 3
                                // the marker type, 5 the color as a string parsed to int with 0 as
                                // fallback, and 6 the icon.
                                while (cursor != null && cursor.moveToNext()) {
                                    // cursor.getInt(0) reads the annotation id that the pin and
                                    // balloon checks compare against.
                                    final int uniqueID = cursor.getInt(0);

                                    // pinned POIs are added at the end
                                    if ((pinSelectedPois && firstPoi != null && firstPoi.id == uniqueID)
                                            || (pinSelectedPois && secondPoi != null && secondPoi.id == uniqueID)) {
                                        continue;
                                    }

                                    // The POI behind the open balloon is drawn with the selected
                                    // marker, so a reload does not turn it back into a plain
                                    // marker.
                                    if (balloonAnnotation != null && uniqueID == balloonAnnotation.getUniqueID()) {
                                        final MapAnnotation balloonMarkerAnnotation = ViewUtils.createAnnotation(uniqueID, cursor.getDouble(1),
                                                cursor.getDouble(2), pinSelectedPois, ((SKMapSurfaceViewIMap) mapView).createSelectedMarkerView(cursor.getInt(3),
                                                        StringUtils.toInt(cursor.getString(5), 0), cursor.getString(6), null),
                                                null);
                                        annotations.add(balloonMarkerAnnotation);
                                        continue;
                                    }
                                    // Other rows get the plain marker view, with the pin flag
                                    // passed through.
                                    final MapAnnotation mapMarkerAnnotation = ViewUtils.createAnnotation(uniqueID, cursor.getDouble(1), cursor
                                            .getDouble(2), pinSelectedPois, ((SKMapSurfaceViewIMap) mapView).createMarkerView(cursor.getInt(3),
                                                    StringUtils.toInt(cursor.getString(5), 0), cursor.getString(6)),
                                            null);
                                    annotations.add(mapMarkerAnnotation);

                                }
                                new StringBuilder("redrawPois 5 ").append(shouldCancel);

                            } catch (final Exception ex) {
                                ErrorLogger.log(ex, false);
                            } finally {
                                CursorUtils.close(cursor);
                            }
                        }
                        // After a cancel the partial list is thrown away; a null result makes
                        // onPostExecute add nothing.
                        if (shouldCancel) {
                            return null;
                        }
                    } else {
                        // load the POIs of the area that are not on the map yet
                        try (final Cursor cursor = PoiQueries.queryPoisInArea(StringUtils.removeTrailing(",", poisIds), region, db)) {
                            // The cursor is opened first, so try-with-resources closes it even
                            // when closing returns early.
                            if (isClosing()) {
                                return null;
                            }
                            while (cursor != null && cursor.moveToNext() && !shouldCancel) {
                                // This query's columns sit one further along: 6 holds the color
                                // string and 7 the icon, while 0 to 3 match the subject query.
                                annotations.add(ViewUtils.createAnnotation(cursor.getInt(0), cursor.getDouble(1),
                                        cursor.getDouble(2), false,
                                        ((SKMapSurfaceViewIMap) mapView).createMarkerView(cursor.getInt(3),
                                                StringUtils.toInt(cursor.getString(6), 0), cursor.getString(7)),
                                        null));
                            }
                        } catch (final Exception ex) {
                            ErrorLogger.log(ex, false);
                        }
                    }
                    // Pinned POIs and the current POI are added last with the selected look, and
                    // only outside city-area mode.
                    if (!loadCityAreaPoi && !isClosing() && !shouldCancel && pinSelectedPois) {

                        if (firstPoi != null) {
                            final MapAnnotation markedAnnotation = ViewUtils.createAnnotation(firstPoi.id, firstPoi.getLatitude(), firstPoi.getLongitude(),
                                    false, ((SKMapSurfaceViewIMap) mapView).createSelectedMarkerView(firstPoi.markerType, firstPoi.markerColor,
                                            firstPoi.markerIcon, null), null);
                            // An annotation is skipped when the list already contains an equal
                            // one, so a POI is not listed twice.
                            if (!annotations.contains(markedAnnotation)) {
                                annotations.add(markedAnnotation);
                            }
                        }

                        if (secondPoi != null) {
                            final MapAnnotation markedAnnotation = ViewUtils.createAnnotation(secondPoi.id, secondPoi.getLatitude(), secondPoi.getLongitude(),
                                    false, ((SKMapSurfaceViewIMap) mapView).createSelectedMarkerView(secondPoi.markerType, secondPoi.markerColor,
                                            secondPoi.markerIcon, null), null);
                            if (!annotations.contains(markedAnnotation)) {
                                annotations.add(markedAnnotation);
                            }
                        }

                        // currentPoi is added only when pinSelectedPois is set, like the two
                        // pinned POIs above.
                        if (currentPoi != null) {
                            final MapAnnotation markedAnnotation = ViewUtils.createAnnotation(currentPoi.id, currentPoi.getLatitude(), currentPoi.getLongitude(),
                                    false, ((SKMapSurfaceViewIMap) mapView).createSelectedMarkerView(currentPoi.markerType, currentPoi.markerColor,
                                            currentPoi.markerIcon, null), null);
                            if (!annotations.contains(markedAnnotation)) {
                                annotations.add(markedAnnotation);
                            }
                        }
                    }

                    if (shouldCancel) {
                        return null;
                    }
                } catch (final Exception ex) {
                    ErrorLogger.log(ex, false);
                }
                // Failures inside the try are logged, and whatever was collected up to that point
                // is still returned.
                return annotations;
            }
        };
    }

    /**
     * Adds map markers
     *
     * @param addAll Whether to return the ids of the added map markers
     * @return a list of the map marker ids that have been added, or null
     */
    public final ArrayList<Integer> addMapMarkers(final boolean addAll) {
        try {
            final ArrayList<Integer> mapMarkerAnnotationIds = new ArrayList<>();

            // The query covers the whole map definition, so map markers are placed even outside
            // the visible region; each call adds them all again.
            for (final Poi marker : Poi.queryInBounds(((SKMapSurfaceViewIMap) mapView).getMapDef(), DatabaseHelper.getInstance(getContext()))) {
                final int id = marker.id;
                final double latitude = marker.getLatitude();
                final double longitude = marker.getLongitude();
                final SKMapSurfaceViewIMap map = (SKMapSurfaceViewIMap) mapView;
                final int markerColor = marker.markerColor;
                final String markerIcon = marker.markerIcon;
                View markerView;
                // Without a marker view cache on the map, markers are created with a null view.
                if (map.markerViewCache == null) {
                    markerView = null;
                } else {
                    // one marker view per icon
                    markerView = map.markerViewCache.get(markerIcon);
                    // Views are cached by icon alone and reused for every later POI with that
                    // icon.
                    if (markerView == null) {
                        markerView = MarkerViewFactory.createMarkerView(markerColor, markerIcon, map.getContext(), null,
                                R.layout.marker_layout);
                        map.markerViewCache.put(markerIcon, markerView);
                    }
                }
                final MapAnnotation markerAnnotation = ViewUtils.createAnnotation(id,
                        latitude,
                        longitude,
                        false,
                        markerView,
                        null);

                // The mapMarker flag is what makes the load task mark these annotations for
                // removal when their ids come back.
                markerAnnotation.mapMarker = true;
                ((SKMapSurfaceViewIMap) mapView).addAnnotation(markerAnnotation);

                // The ids are collected only when asked for; loadMapAnnotations asks so that it
                // can keep them out of bounds handling and the area query.
                if (addAll) {
                    mapMarkerAnnotationIds.add(marker.id);
                }
            }

            // Without addAll, or after an exception, null is returned even though the markers were
            // added.
            if (addAll) {
                return mapMarkerAnnotationIds;
            }
        } catch (final Exception ex) {
            ErrorLogger.log(ex, false);
        }

        // Callers must handle null from both the addAll-false path and the error path.
        return null;
    }

    /**
     * Zooms to the map definition provided by the model
     *
     * @param definition area to zoom to
     */
    protected final void zoomToMapDef(final RegionBounds definition) {
        // A null definition is accepted and ignored, which makes showRegion harmless before the
        // definition loads.
        if (mapView == null || definition == null) {
            return;
        }
        // Uses the same margin of 4 as restoreLastPosition.
        zoomToBox(definition.toSkBoundingBox(), 4, 4);
    }

    /**
     * Highlights the provided poi on the map
     *
     * @param poi {@link GeoPoint} to highlight
     */
    protected final void showSelectedPoi(final GeoPoint poi) {
        // A null POI or missing map leaves the current selection as it is.
        if (mapView == null || poi == null) {
            return;
        }
        // The previous selection is reverted first, so at most one POI looks selected at a time.
        clearAnnotations();

        ((SKMapSurfaceViewIMap) mapView).removeAnnotation(poi.id);

        // The plain-marker version is kept in selectedAnnotation while the map gets the
        // selected-look version under the same id, so clearAnnotations can swap them back by id.
        selectedAnnotation = ViewUtils.createAnnotation(poi.id, poi.getLatitude(), poi.getLongitude(), false,
                ((SKMapSurfaceViewIMap) mapView).createMarkerView(poi.markerType, poi.markerColor, poi.markerIcon), null);
        ((SKMapSurfaceViewIMap) mapView).addAnnotation(ViewUtils.createAnnotation(poi.id, poi.getLatitude(), poi.getLongitude(), false,
                ((SKMapSurfaceViewIMap) mapView).createSelectedMarkerView(poi.markerType, poi.markerColor, poi.markerIcon, null), null));
    }

    /**
     * Zooms to a boundingBox with some padding.
     *
     * @param box     {@link SKBoundingBox}.
     * @param top     {@link Integer}.
     * @param bottom  {@link Integer}.
     * @param left    {@link Integer}.
     * @param padding {@link Integer}.
     */
    public final void zoomToBoxWithPadding(final SKBoundingBox box, final int top, final int bottom, final int left, final int padding) {
        // The four values go straight to zoomToBoundingBox in the order top, bottom, left,
        // padding.
        if (mapView == null) {
            return;
        }

        ((SKMapSurfaceViewIMap) mapView).zoomToBoundingBox(box, top, bottom, left, padding);
    }

    /**
     * Keeps the given height in pixels clear at the bottom of the map.
     */
    public void setMapPadding(final int padding) {
        // Only the bottom padding is set; top, left and right are reset to 0, and mapView must be
        // a View for the cast.
        if (mapView == null) {
            return;
        }
        ((View) mapView).setPadding(0, 0, 0, padding);
    }

    /**
     * Creates the balloon overlay view
     *
     * @return {@link View}
     */
    protected View createBalloonView() {
        final Context inflatedContext = getContext();
        final ViewGroup container = null;
        // Inflating with a null root returns the overlay unattached, leaving the caller to place
        // it.
        final View overlay = LayoutInflater.from(inflatedContext).inflate(R.layout.custom_balloon_overlay_osm, container);

        // The first arrow is hidden; the bubble click is handled by BubbleClickListener for this
        // fragment.
        overlay.findViewById(R.id.arrowBalloon1).setVisibility(View.GONE);
        // The listener gets this fragment, so a bubble tap can reach this fragment's methods.
        overlay.findViewById(R.id.mainViewBubble).setOnClickListener(new BubbleClickListener(this));
        return overlay;
    }


    /**
     * @param geoPoint {@link GeoPoint}
     * @param position number shown on the marker
     */
    protected void showBalloonForPoi(final GeoPoint geoPoint, final int position) {
        // A null point or missing map leaves the current state untouched.
        if (mapView == null || geoPoint == null) {
            return;
        }

        // The previous selection is restored first, then any marker with this POI's id is removed
        // before the numbered markers are made.
        clearAnnotations();

        ((SKMapSurfaceViewIMap) mapView).removeAnnotation(geoPoint.id);

        final int id = geoPoint.id;
        final double latitude = geoPoint.getLatitude();
        final double longitude = geoPoint.getLongitude();
        final int markerColor = geoPoint.markerColor;
        // The position becomes the marker text, so position 3 shows "3".
        final String text = String.valueOf(position);
        final Context context = getContext();
        getContext();

        // This regular numbered marker, in the default typeface, is not added now; it is kept so
        // clearAnnotations can put it back later.
        final MapAnnotation annotation = ViewUtils.createMarker(id, latitude, longitude, markerColor, text, context,
                FontUtils.getDefaultTypeface());
        annotation.numbered = true;
        annotation.number = position;
        // Stored in the field so clearAnnotations can swap it back in by id.
        highlightAnnotation = annotation;

        // This local shadows the field of the same name, so the field keeps the null left by
        // clearAnnotations; the map gets the bold marker with the icon text and the same number.
        final MapAnnotation selectedAnnotation = ViewUtils.createMarker(geoPoint.id, geoPoint.getLatitude(),
                geoPoint.getLongitude(), geoPoint.markerColor, geoPoint.markerIcon, getContext(),
                FontUtils.getBoldTypeface(getContext()));
        selectedAnnotation.numbered = true;
        selectedAnnotation.number = position;

        ((SKMapSurfaceViewIMap) mapView).addAnnotation(selectedAnnotation);
    }

    // ===========================================================
    // Interfaces
    // ===========================================================

    /**
     * Specifies a listener to be invoked once the fragment sets up the map
     */
    public interface OnMapReadyListener {

        /**
         * Callback for when the map has been initialized
         */
        void onMapReady();
    }

}
