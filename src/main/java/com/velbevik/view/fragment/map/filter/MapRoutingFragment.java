/*
 * Shows a computed route on the map from a start position, with a swipeable gallery of advice
 * pages. initMode reads point ids, stored coordinates and the last viewed page from preferences.
 * centerOnTarget loads the points in the background and then calls refreshMap, which reloads
 * markers and, once the map is ready, starts the route calculation on a new thread. The
 * RouteCalculator reports back through routeListener, which fits the map, fills the gallery with a
 * RouteAdviceAdapter and selects the restored page. Paging the gallery moves a single advice
 * marker and refits the map; onDestroy releases the calculator and drops listeners, so callbacks
 * check isStale and bannerGallery first.
 */
package com.velbevik.view.fragment.map.filter;

import android.content.Context;
import android.location.Location;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.velbevik.Navigator;
import com.velbevik.async.BackgroundTask;
import com.velbevik.async.TaskRunner;
import com.velbevik.database.DatabaseHelper;
import com.velbevik.database.PoiQueries;
import com.velbevik.enums.MapMode;
import com.velbevik.enums.Turn;
import com.velbevik.guide.GeoPoint;
import com.velbevik.guide.Poi;
import com.velbevik.guide.PoiRouteAdvice;
import com.velbevik.location.LocationCache;
import com.velbevik.map.SKMapSurfaceViewIMap;
import com.velbevik.navigation.routing.AdviceFormatter;
import com.velbevik.navigation.routing.InstructionFormatter;
import com.velbevik.navigation.routing.RouteCalculator;
import com.velbevik.navigation.turns.TurnResolver;
import com.velbevik.osm.bounds.RegionBounds;
import com.velbevik.osm.views.marker.MarkerViewFactory;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.CursorUtils;
import com.velbevik.tools.DateFormatUtils;
import com.velbevik.tools.ErrorLogger;
import com.velbevik.tools.FontUtils;
import com.velbevik.tools.MapUtils;
import com.velbevik.tools.ToastUtils;
import com.velbevik.tools.ViewUtils;
import com.velbevik.view.BaseMtripActivity;
import androidx.viewpager.widget.PagerAdapter;
import com.velbevik.view.component.BannerGallery;
import com.velbevik.view.fragment.detail.PoiDialogFragment;
import com.velbevik.view.fragment.map.DirectionsBannerHolder;
import com.velbevik.view.fragment.map.GalleryHelper;
import com.velbevik.view.fragment.route.RouteModeSelection;
import com.velbevik.view.fragment.route.RouteModeFragment;
import com.runawaytrips.guides.alicante.R;
import com.skobbler.ngx.SKCoordinate;
import com.skobbler.ngx.map.SKAnnotation;
import com.skobbler.ngx.map.SKBoundingBox;
import com.skobbler.ngx.map.SKMapSurfaceView;
import com.skobbler.ngx.positioner.SKPosition;
import com.skobbler.ngx.positioner.SKPositionerManager;
import com.skobbler.ngx.routing.SKRouteAdvice;
import com.skobbler.ngx.routing.SKRouteListener;
import com.skobbler.ngx.routing.SKRouteManager;

import java.util.ArrayList;
import java.util.List;

public class MapRoutingFragment extends MapWithBalloonFragment implements RouteModeSelection.RouteModeListener {

    /**
     * Stored start coordinates, used only when neither equals -500 and startPointId is not -1.
     */
    private double latitude;
    private double longitude;
    /**
     * Point ids; -1 in either one disables the matching branches of getStartPoint and
     * getStartPosition.
     */
    private int startPointId;
    private int endPointId;
    /**
     * Gallery page to restore on the next route result; set to -1 after its first use.
     */
    int initialAdviceIndex;

    /**
     * Last annotation the user tapped and its location, kept so refreshMap can re-show the balloon
     * and the bubble click can open the point dialog.
     */
    SKAnnotation selectedAnnotation;
    private SKCoordinate selectedPosition;

    /**
     * The bubble shown in the map's callout for the tapped annotation
     */
    private View balloonView;

    BannerGallery bannerGallery;
    View destinationInfoView;
    TextView estimatedTimeView;
    private TextView destinationTextView;
    /**
     * Created lazily in startRouteCalculation and reused across recalculations; released and
     * nulled in onDestroy.
     */
    RouteCalculator routeCalculator;


    /**
     * Pager adapter over one route's advices; each page is built fresh by AdviceItemHolder from
     * the advice, its neighbours and the current start position.
     */
    public final class RouteAdviceAdapter extends PagerAdapter {

        final List<SKRouteAdvice> advices;

        RouteAdviceAdapter(List<SKRouteAdvice> advices) {
            this.advices = advices;
        }

        public final SKRouteAdvice getAdvice(int index) {
            return advices.get(index);
        }

        /**
         * Returns the advice count; the route callback compares it with initialAdviceIndex before
         * selecting a saved page.
         */
        @Override
        public final int getCount() {
            return advices.size();
        }

        /**
         * The object returned for each page is the holder's root view, so a view and a page object
         * match only when they are the same instance.
         */
        @Override
        public final boolean isViewFromObject(@NonNull View v, @NonNull Object obj) {
            return v == obj;
        }

        @Override
        public final @NonNull
        Object instantiateItem(@NonNull ViewGroup container, int position) {
            // getStartPosition is evaluated for every page built, so when the start comes from a
            // stored point each page triggers a database load.
            final AdviceItemHolder holder = new AdviceItemHolder(container);
            holder.bindAdvice(advices.get(position), advices, position, getStartPosition(), getContext());
            return holder.rootView;
        }

        @Override
        public final void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            // Page objects are the root views returned when pages are created, which is why the
            // cast to ViewGroup holds.
            container.removeView((ViewGroup) object);
        }
    }

    /**
     * Returns the poi whose name is shown as destination
     * @return the <code>Poi</code> or null if not set
     */
    public final @Nullable
    Poi getStartPoint() {
        // Stored coordinates with a set startPointId are checked first; otherwise both ids must be
        // set. Example: latitude -500, startPointId 4 and endPointId 9 skip the first branch and
        // load point 4 in the second.
        if (latitude != -500 && longitude != -500 && startPointId != -1) {
            return Poi.findById(startPointId, DatabaseHelper.getInstance(getContext()));
        } else if (startPointId != -1 && endPointId != -1) {
            return Poi.findById(startPointId, DatabaseHelper.getInstance(getContext()));
        }
        return null;
    }

    /**
     * Returns the current start position, this is the stored position if set, or the poi of endPointId
     * @return start position or null if not exists
     */
    public final @Nullable
    org.mapsforge.a.a.a_2 getStartPosition() {
        // Same branch order as getStartPoint. Valid coordinates give a new position built from
        // them; with both ids set it returns the point loaded for endPointId, which works because
        // Poi is assignable to the return type. centerOnTarget uses that case to set selectedPoi.
        // Example: latitude -500 with ids 4 and 9 returns point 9.
        if (latitude != -500 && longitude != -500 && startPointId != -1) {
            return new org.mapsforge.a.a.a_2(latitude, longitude);
        } else if (startPointId != -1 && endPointId != -1) {
            return Poi.findById(endPointId, DatabaseHelper.getInstance(getContext()));
        }
        return null;
    }

    public final boolean isMapRouting() {
        return true;
    }

    public final Class getFragmentClass() {
        return MapWithBalloonFragment.class;
    }

    /**
     * Reads the map routing parameters from the settings
     * @return always true
     */
    @Override
    public final boolean initMode() {
        // Loads the ids, coordinates and saved page that the getters above and the route callback
        // read, so it must run before them.
        Context context = getContext();
        startPointId = AppPreferences.getEndPoiId(context);
        endPointId = AppPreferences.getStartPoiId(context);
        latitude = AppPreferences.getStartLatitude(context);
        longitude = AppPreferences.getStartLongitude(context);
        initialAdviceIndex = AppPreferences.getCurrentDirection(context);
        return true;
    }

    @Override
    public final int getLayoutId() {
        return R.layout.map_view_sk_routing_new;
    }



    @Override
    public final void onMapStateChanged(boolean readBounds, boolean clear, boolean forceRefresh, boolean updateLocation) {
        // Nothing is drawn until the map view exists.
        if (mapView == null) {
            return;
        }
        SKMapSurfaceViewIMap mapSurfaceImpl = mapView;
        SKMapSurfaceView skMapSurfaceView = mapSurfaceImpl.getMapSurfaceView();
        // With clear set, both the fragment's markers and every annotation on the surface,
        // including the advice marker, are removed before reloading.
        if (clear) {
            clearAnnotations();
            skMapSurfaceView.deleteAllAnnotationsAndCustomPOIs();
        }
        // Markers are loaded for the bounding box of the region currently shown.
        loadRegion(new RegionBounds(skMapSurfaceView.getBoundingBoxForRegion(skMapSurfaceView.getCurrentMapRegion())),
                readBounds, forceRefresh, null, false, updateLocation);

        // Puts an open balloon back over the last tapped annotation after the markers were
        // redrawn.
        if (calloutView != null && calloutView.getVisibility() == View.VISIBLE && selectedPosition != null) {
            calloutView.showAtLocation(selectedPosition, true);
        }
        // Every refresh leads to a new route calculation, deferred until the map reports ready.
        mapSurfaceImpl.runWhenMapReady(this::startRouteCalculation);
    }

    public final void centerOnTarget() {
        // The database lookups run in compute, and the view updates happen in onResult.
        TaskRunner.runAsync(new BackgroundTask<Object>() {

            @Override
            public final Object compute() {
                try {
                    currentPoi = getStartPoint();
                    org.mapsforge.a.a.a_2 startPosition = getStartPosition();
                    // The start position is a Poi only when it came from the branch that loads a
                    // point, and only then is selectedPoi replaced.
                    if (startPosition instanceof Poi) {
                        firstPoi = (Poi) startPosition;
                    }
                    // The start point name, or null, is handed to onResult; an exception also
                    // yields null.
                    return currentPoi != null ? currentPoi.name : null;
                } catch (Exception e) {
                    ErrorLogger.log(e, false);
                }
                return null;
            }

            @Override
            public final void onResult(Object result) {
                try {
                    // A stale fragment gets neither view updates nor a refresh.
                    if (isActivityGone()) {
                        return;
                    }
                    if (result != null) {
                        destinationTextView.setText(result.toString());
                        bannerGallery.setVisibility(View.VISIBLE);
                        destinationInfoView.setVisibility(View.VISIBLE);
                    }
                } catch (Exception e) {
                    ErrorLogger.log(e, false);
                }
                // refreshMap runs even when no name was found, so markers are cleared and a route
                // calculation still follows.
                onMapStateChanged(true, true, false, false);
                super.onResult(result);
            }
        });
        // Runs right after the task is queued, without waiting for its result.
        calloutView.setCustomView(balloonView);
    }

    final void startRouteCalculation() {
        // Skipped once stale, so no calculator is created for a detached fragment.
        if (isActivityGone()) {
            return;
        }
        if (routeCalculator == null) {
            routeCalculator = new RouteCalculator(mapView.getMapSurfaceView());
        }
        // reset runs on the calling thread before the calculation thread starts.
        routeCalculator.reset();
        new Thread(
                () -> {
                    // The field is read into a local once, so onDestroy nulling it between the
                    // check and the call cannot cause a null dereference. The start position and
                    // start point are resolved on this thread, and the route mode comes from
                    // KEY_ROUTE_MODE, which defaults to 1.
                    RouteCalculator calculator = routeCalculator;
                    if (calculator != null) {
                        calculator.calculate(getContext(), getStartPosition(), getStartPoint(),
                                DatabaseHelper.getInstance(getContext()),
                                preferences.getInt("KEY_ROUTE_MODE", 1),
                                routeListener);
                    }
                }
        ).start();
    }

    /**
     * Fits the map to the given bounds, leaving room for the advice gallery
     */
    private void resetBounds(SKBoundingBox box) {
        // The bottom padding reserves room for the gallery. Example at density 2 with a gallery
        // measured at 120 px: margin is 80, bottomPadding is max(120, 80) + 80 = 200, and
        // zoomToBounds gets 30, 180, 240 and 200 after the box.
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        int margin = (int) CursorUtils.dpToPx(40, displayMetrics);
        int bottomPadding = Math.max(bannerGallery.getMeasuredHeight(), margin) + margin;
        zoomToBoxWithPadding(box, (int) CursorUtils.dpToPx(15, displayMetrics), (int) CursorUtils.dpToPx(90, displayMetrics),
                bottomPadding + (int) CursorUtils.dpToPx(20, displayMetrics), bottomPadding);
    }

    @Override
    public final void setMapPadding(int mapBorderPadding) {
        // Acts only when both the map and the gallery exist; the padding passed up is max(gallery
        // height, 80) + 80, for example 160 for a gallery shorter than 80.
        if (mapView != null && bannerGallery != null) {
            super.setMapPadding(Math.max(bannerGallery.getMeasuredHeight(), 80) + 80);
        }
    }

    @Override
    public void onPause() {
        // Saves the selected page so initMode can restore it as initialAdviceIndex next time.
        BannerGallery gallery = bannerGallery;
        if (gallery != null) {
            AppPreferences.setCurrentDirection(gallery.getSelectedItemPosition(), getContext());
        }
        super.onPause();
    }

    /**
     * Binds the routing views and inflates the balloon view
     */
    @Override
    public final void setupBalloonLayout(View balloonLayout) {
        FragmentManager fragmentManager = getChildFragmentManager();
        // A RouteModeFragment is added under this tag only when findFragmentByTag returns null for it, so
        // recreating the views does not add a second one.
        if (fragmentManager.findFragmentByTag("route_mode_container") == null) {
            RouteModeFragment routeModeFragment = new RouteModeFragment();
            fragmentManager.beginTransaction()
                    .add(R.id.routeModeContainer, routeModeFragment, "route_mode_container")
                    .commit();
        }
        destinationTextView = (TextView) balloonLayout.findViewById(R.id.destinationFinalTV);
        estimatedTimeView = (TextView) balloonLayout.findViewById(R.id.estimatedTime);
        destinationInfoView = balloonLayout.findViewById(R.id.destinationInfoLL);
        // Stays invisible until a start point name or a route result is available.
        destinationInfoView.setVisibility(View.INVISIBLE);
        bannerGallery = GalleryHelper.styleBanner((BannerGallery) balloonLayout.findViewById(R.id.directionBannerGallery1), pageChangeListener, true);
        // consume clicks on the root view
        balloonLayout.setOnClickListener(v -> {
        });

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The balloon content is inflated without a parent, and its arrow is hidden.
        balloonView = inflater.inflate(R.layout.custom_balloon_overlay_osm, null);
        balloonView.findViewById(R.id.arrowBalloon1).setVisibility(View.GONE);
        balloonView.findViewById(R.id.mainViewBubble).setOnClickListener(v -> {
            // With no selection, tapping the bubble hides the balloon; otherwise it opens the
            // point dialog for the annotation's unique id, with the type looked up in the
            // database.
            SKAnnotation selected = selectedAnnotation;
            if (selected == null) {
                MapRoutingFragment.this.calloutView.setVisibility(View.GONE);
            } else {
                PoiDialogFragment.showPoiDialogByMode(11000, selected.getUniqueID(),
                        Poi.getType(selectedAnnotation.getUniqueID(),
                                DatabaseHelper.getInstance(MapRoutingFragment.this.getContext())),
                        false, 0,
                        MapRoutingFragment.this.getChildFragmentManager());
            }
        });
    }

    @Override
    public final String getScreenName() {
        return "Map-Routing";
    }

    @Override
    public final void onRouteModeSelected(int newMode) {
        // Recalculates, reading the route mode from settings again.
        startRouteCalculation();
    }

    @Override
    public final void clearRouting() {
        // The host's Cancel takes the drawn route off the map.
        if (routeCalculator != null) {
            routeCalculator.reset();
        }
    }

    @Override
    public final void openExploration() {
        // Stores -1 so the next routing screen finds no saved page and starts at the first advice.
        AppPreferences.setCurrentDirection(-1, getContext());
        Navigator.openMode(MapMode.EXPLORATION, true, true, (BaseMtripActivity) getActivity());
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the calculator and nulls it, so a calculation thread that has not yet read the
        // field finds null. Nulling routeListener and the views makes late callbacks stop at their
        // isStale or bannerGallery checks.
        if (routeCalculator != null) {
            routeCalculator.release();
            routeCalculator = null;
        }
        this.routeListener = null;
        if (bannerGallery != null) {
            bannerGallery.setAdapter(null);
            bannerGallery = null;
        }
        this.selectedAnnotation = null;
        this.destinationInfoView = null;
        this.estimatedTimeView = null;
        this.destinationTextView = null;
        this.balloonView = null;
        this.pageChangeListener = null;
        // Detaches the route manager's listener as well.
        SKRouteManager.getInstance().setRouteListener(null);

    }

    @Override
    public void onAnnotationSelected(SKAnnotation skAnnotation) {
        try {
            // The selection is stored before the lookup, so it is kept even when no point matches
            // and no balloon is shown.
            selectedPosition = skAnnotation.getLocation();
            selectedAnnotation = skAnnotation;
            final GeoPoint poi = PoiQueries.loadPoiDetail(skAnnotation.getUniqueID(), false,
                    DatabaseHelper.getInstance(getContext()));
            if (poi == null) {
                return;
            }
            // Fills the balloon from the point and places it at the annotation.
            MarkerViewFactory.bindBalloon(poi, FontUtils.getTypeface(getContext()), calloutView.getRootView());
            calloutView.showAtLocation(selectedPosition, true);
        } catch (Exception e) {
            // Errors are logged, not rethrown, so a failed selection leaves the map usable.
            ErrorLogger.log(e, false);
        }
    }

    /**
     * Page listener of the advice gallery, updates the advice marker and the map region
     */
    ViewPager.SimpleOnPageChangeListener pageChangeListener = new ViewPager.SimpleOnPageChangeListener() {

        @Override
        public final void onPageSelected(int index) {
            // Any page past the first marks the route as changed by the user, which stops later
            // route results from fitting the whole route.
            if (index > 0) {
                preferences.putBoolean("KEY_ROUTE_MODIFY_BY_USER", true);
            }
            // No adapter means no route yet, so nothing moves.
            RouteAdviceAdapter adapter = (RouteAdviceAdapter) bannerGallery.getAdapter();
            if (adapter == null) {
                return;
            }
            SKRouteAdvice advice = adapter.getAdvice(index);
            if (advice != null) {
                // A single marker id, -2147483647, is used for the current advice; the route
                // callback deletes that id before placing the marker again.
                final SKCoordinate position = advice.getAdvicePosition();
                mapView.addAnnotation(ViewUtils.createAnnotation(-2147483647,
                        position.getLatitude(), position.getLongitude(), getContext()));
                final List bounds1 = new ArrayList<>();
                // Page 0 fits the map to the start position and the first advice, and page n fits
                // it to advices n and n-1. Example: on page 2 the box spans advices 2 and 1.
                if (index == 0) {
                    bounds1.add(getStartPosition());
                    bounds1.add(position);
                    resetBounds(RegionBounds.boundsOfCoordinates(bounds1));
                } else if (index > 0) {
                    bounds1.add(position);
                    bounds1.add(adapter.getAdvice(index - 1).getAdvicePosition());
                    resetBounds(RegionBounds.boundsOfCoordinates(bounds1));
                }
            }
        }

        @Override
        public final void onPageScrolled(int position, float offset, int offsetPixels) {
            // not used
        }

        @Override
        public final void onPageScrollStateChanged(int i) {
            // not used
        }
    };

    /**
     * Callback for route calculation result
     */
    RouteCalculator.RouteCalcListener routeListener = new RouteCalculator.RouteCalcListener() {

        @Override
        public final void onRouteCalculated(final List<SKRouteAdvice> routeAdvice, final int time) {
            // Results that arrive after destruction or detachment are dropped.
            if (isActivityGone() || bannerGallery == null) {
                return;
            }
            // The whole route is fitted only when the user has not paged past the first advice and
            // no balloon is showing at a selected position. In that case a null or empty advice
            // list returns here, before the UI update.
            if (!preferences.getBoolean("KEY_ROUTE_MODIFY_BY_USER", false) &&
                    (calloutView == null || calloutView.getVisibility() != View.VISIBLE
                            || selectedPosition == null)) {
                if (bannerGallery == null || isActivityGone() || routeAdvice == null || routeAdvice.isEmpty()) {
                    return;
                }
                resetBounds(RegionBounds.boundsOfRoute(routeAdvice, getStartPosition(), getStartPoint()));
            }
            runOnUiThread(
                    () -> {
                        if (isActivityGone()) {
                            return;
                        }
                        // A null or empty advice list clears the adapter; otherwise the views
                        // become visible and a new adapter replaces the old one.
                        RouteResult result = new RouteResult(routeAdvice, time);
                        List<SKRouteAdvice> advices = result.advices;
                        int remainingTime = result.remainingTime;
                        if (advices == null || advices.isEmpty()) {
                            bannerGallery.setAdapter(null);
                        } else {
                            bannerGallery.setVisibility(View.VISIBLE);
                            destinationInfoView.setVisibility(View.VISIBLE);
                            // show the estimated time
                            if (remainingTime > 90) {
                                estimatedTimeView.setText("");
                            } else {
                                estimatedTimeView.setText(DateFormatUtils.formatDuration(remainingTime, true, getContext()));
                            }
                            final RouteAdviceAdapter adapter = new RouteAdviceAdapter(advices);
                            bannerGallery.setAdapter(adapter);
                            // report the last known location to the positioner
                            Location freshLocation = LocationCache.getInstance().getFreshLocation();
                            if (freshLocation != null) {
                                SKPositionerManager.getInstance().reportNewGPSPosition(new SKPosition(freshLocation));
                            }
                            SKMapSurfaceView mapSurfaceView = mapView.getMapSurfaceView();
                            // Removes the previous advice marker before a marker is placed for the
                            // selected page.
                            mapSurfaceView.deleteAnnotation(-2147483647);
                                    if (isActivityGone()) {
                                        return;
                                    }
                            final SKRouteAdvice advice;
                                    // The saved page is used only when it lies within the advice
                                    // count. Example: a saved index of 3 with five advices selects
                                    // page 3; with two advices the first advice is marked and page
                                    // 0 is selected.
                                    if (initialAdviceIndex >= 0 && bannerGallery.getAdapter() != null &&
                                            bannerGallery.getAdapter().getCount() > initialAdviceIndex) {
                                        bannerGallery.setCurrentItem(initialAdviceIndex);
                                        advice = advices.get(initialAdviceIndex);
                                        if (advice != null) {
                                            SKCoordinate position = advice.getAdvicePosition();
                                            mapView.addAnnotation(ViewUtils
                                                    .createAnnotation(-2147483647,
                                                            position.getLatitude(), position.getLongitude(), getContext()));
                                        }
                                    } else if ((advice = advices.get(0)) != null) {
                                        SKCoordinate position = advice.getAdvicePosition();
                                        mapView.addAnnotation(ViewUtils
                                                .createAnnotation(-2147483647,
                                                        position.getLatitude(), position.getLongitude(), getContext()));
                                        bannerGallery.setCurrentItem(0);
                                    }
                                    // Cleared after the first result, so later recalculations
                                    // select the first advice instead.
                                    initialAdviceIndex = -1;
                            }
                    }
                    );
        }

        @Override
        public final void onRouteFailed(SKRouteListener.SKRoutingErrorCode skRoutingErrorCode) {
            // Any routing error shows the same toast.
            if (isActivityGone() || bannerGallery == null) {
                return;
            }
            if (skRoutingErrorCode != SKRouteListener.SKRoutingErrorCode.NO_RESULTS_FOUND) {
                ToastUtils.show(getString(R.string.We_cannot_calculate_the_routing_between_the_specified_locations),
                        getActivity());
            } else {
                ToastUtils.show(getString(R.string.We_cannot_calculate_the_routing_between_the_specified_locations),
                        getActivity());
            }
        }

    };

    /**
     * Binds one advice page: the distance, the street name, and a turn derived from bearings to
     * the neighbouring advices.
     */
    static final class AdviceItemHolder extends DirectionsBannerHolder<SKRouteAdvice> {

        public AdviceItemHolder(ViewGroup parent) {
            super(parent);
        }

        public final AdviceItemHolder bindAdvice(SKRouteAdvice routeAdvice, List<SKRouteAdvice> advices, int adviceIndex,
                                                 org.mapsforge.a.a.a_2 startPosition, Context context) {
            // The distance uses metric or non-metric units according to the app setting.
            distanceView.setText(MapUtils.formatDistance(
                    routeAdvice.getDistanceToAdvice(), AppPreferences.isDistanceUnitMetric(context), context));
            instructionsView.setText(routeAdvice.getStreetName());
            final SKCoordinate position = routeAdvice.getAdvicePosition();
            int size = advices.size();
            // For valid indices, hasPrev is false only at index 0 and hasNext only at the last
            // index, so the final branch needs an advice on each side.
            boolean hasPrev = adviceIndex - 1 >= 0 && adviceIndex - 1 < size;
            boolean hasNext = adviceIndex + 1 < size;
            // Point advices show their street name and a point description instead of a turn.
            if (routeAdvice instanceof PoiRouteAdvice) {
                instructionsView.setText(routeAdvice.getStreetName());
                directionView.setText(AdviceFormatter.formatPoiAdvice(((PoiRouteAdvice) routeAdvice).poi, context));
            } else if (!hasPrev || !hasNext) {
                // first or last advice
                if (adviceIndex == size - 1) {
                    // The last index is checked first, so in a one-advice route, where index 0 is
                    // also last, the page shows continue.
                    final Turn continueExpression = Turn.CONTINUE;
                    instructionsView.setText(
                            InstructionFormatter.format(context, continueExpression, routeAdvice.getStreetName()));
                    directionView.setText(AdviceFormatter.formatTurn(continueExpression, context));
                } else if (adviceIndex == 0) {
                    // The first turn compares the bearing from this advice to the start position
                    // with the bearing from the next advice to this one.
                    Turn turn = TurnResolver.resolve(
                            MapUtils.bearing(position, startPosition),
                            MapUtils.bearing(advices.get(adviceIndex + 1).getAdvicePosition(), position));
                    instructionsView.setText(
                            InstructionFormatter.format(context, turn, routeAdvice.getStreetName()));
                    directionView.setText(AdviceFormatter.formatTurn(turn, context));
                } else {
                    instructionsView.setText(routeAdvice.getStreetName());
                    directionView.setText("");
                }
            } else {
                // Before a point advice the instruction is continue; otherwise the turn is
                // resolved from the bearing toward the previous advice and the bearing from the
                // next advice.
                final SKRouteAdvice prev = advices.get(adviceIndex - 1);
                final SKRouteAdvice next = advices.get(adviceIndex + 1);
                if (next instanceof PoiRouteAdvice) {
                    Turn continueExpression = Turn.CONTINUE;
                    instructionsView.setText(
                            InstructionFormatter.format(context, continueExpression, routeAdvice.getStreetName()));
                    directionView.setText(AdviceFormatter.formatTurn(continueExpression, context));
                } else {
                    Turn turn = TurnResolver.resolve(
                            MapUtils.bearing(position, prev.getAdvicePosition()),
                            MapUtils.bearing(next.getAdvicePosition(), position));
                    instructionsView.setText(
                            InstructionFormatter.format(context, turn, routeAdvice.getStreetName()));
                    directionView.setText(AdviceFormatter.formatTurn(turn, context));
                }
            }
            return this;
        }
    }

    /**
     * Pairs the advice list with the route time for the UI step of the route callback.
     */
    static final class RouteResult {
        final List<SKRouteAdvice> advices;
        final int remainingTime;

        public RouteResult(List<SKRouteAdvice> advices, int remainingTime) {
            this.advices = advices;
            this.remainingTime = remainingTime;
        }
    }

}
