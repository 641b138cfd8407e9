/*
 * Shows an airport's offline map with departure and arrival gates and forwards taps on airport
 * points to a parent fragment. loadMapData runs a background task that creates an AirportOverlay
 * and loads the airport's RegionBounds from the database. That task also looks up the departure
 * gate from the arguments and the arrival gate of a previous flight, collecting them in
 * overlayItems. Its result handler then attaches the view, enables location and centers the map.
 * updateMapCenter reads overlayItems, departureGate and arrivalGate, so centering depends on a
 * completed load. Many overrides only call super and are declared final.
 */
package com.velbevik.view.fragment.map.trip;

import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import com.velbevik.async.BackgroundTask;
import com.velbevik.async.TaskRunner;
import com.velbevik.database.DatabaseHelper;
import com.velbevik.guide.DestinationQueries;
import com.velbevik.guide.Poi;
import com.velbevik.location.LocationCache;
import com.velbevik.map.IMap;
import com.velbevik.osm.bounds.AirportPoint;
import com.velbevik.osm.bounds.RegionBounds;
import com.velbevik.osm.views.itinerary.AirportOverlay;
import com.velbevik.osm.views.itinerary.OsmMapView;
import com.velbevik.osm.views.overlay.BalloonItem;
import com.velbevik.tools.CursorUtils;
import com.velbevik.tools.ErrorLogger;
import com.velbevik.tools.StringUtils;
import com.velbevik.view.fragment.flight.airport.AirportInfoFragment;
import com.runawaytrips.guides.alicante.R;

import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Shows the airport map
 */
public class AirportMapFragment extends BaseAirportMapFragment<AirportOverlay> implements OsmMapView.BalloonEventHandler {

    /**
     * the overlay view for showing the balloon items
     */
    private View balloonView;
    /**
     * Set during loading from the "gate" argument. It may be null when no matching point is found,
     * and in that case points from addAirportsInArea fill overlayItems instead.
     */
    private AirportPoint departureGate;
    /**
     * Set from the previous flight's arrival gate, but only when "previous_flight_id" is positive
     * and that flight has a gate.
     */
    private AirportPoint arrivalGate;
    /**
     * Cleared at the start of every load and then filled with the gates or fallback points.
     * updateMapCenter picks its centering mode from the size of this list, and because the field
     * is final the background task and the UI code always share the same list object.
     */
    private final ArrayList<org.mapsforge.a.a.a_2> overlayItems = new ArrayList<>();

    /**
     * These final overrides only call the base class, so subclasses cannot change them.
     */
    @Override
    public final void updateNorthOrientation(float degree) {
        super.updateNorthOrientation(degree);
    }

    @Override
    public final void refreshOverlay(int duration) {
        super.refreshOverlay(duration);
    }

    @Override
    public final void focusListItem(int position, ArrayList items) {
        super.focusListItem(position, items);
    }

    @Override
    public final void onLocationUpdated(Location curLocation, String curLocationString, int direction, 
            int centerMode, String innerCircleRadius, boolean updateOverlayView,
            int positionMode, boolean centerRepeatedClick) {
        super.onLocationUpdated(curLocation, curLocationString, direction, centerMode, innerCircleRadius,
                updateOverlayView, positionMode, centerRepeatedClick);
    }

    @Override
    public final boolean hasNoLocation() {
        return super.hasNoLocation();
    }

    @Override
    public final int getLayoutId() {
        return R.layout.map_view;
    }

    @Override
    public final AirportOverlay createMapFromView(View layout) {
        // Ignores the layout and creates a fresh overlay from the "iata" argument.
        return newAirportMapView();
    }

    @Override
    public final String getScreenName() {
        return "Map";
    }

    @Override
    public final boolean isMapInitialized() {
        return true;
    }

    @Override
    public final void onZoomChanged(float zoom) {
        super.onZoomChanged(zoom);
    }

    /**
     * Map updates are ignored here.
     */
    @Override
    public final void onMapUpdate() {
        
    }

    
    /**
     * forwards the item to the parent fragment
     * @param itemToProcess the item to process
     */
    @Override
    public final void onBalloonShown(org.mapsforge.android.maps.c.g itemLayer, AirportPoint itemToProcess, BalloonItem itemOverlay) {
        // Taps are ignored unless the parent fragment implements AirportPointListener. itemLayer
        // and itemOverlay are not used.
        if ((getParentFragment() instanceof AirportInfoFragment.AirportPointListener)) {
            ((AirportInfoFragment.AirportPointListener) getParentFragment()).onAirportPointSelected(itemToProcess);
        }
    }


    /**
     * Short taps on a balloon do nothing, and only long taps reach the parent.
     */
    @Override
    public final void onBalloonTap(AirportPoint itemToProcess) {
        
    }


    /**
     * forwards the item to the parent fragment
     * @param itemToProcess
     */
    @Override
    public final void onBalloonLongTap(AirportPoint itemToProcess) {
        if ((getParentFragment() instanceof AirportInfoFragment.AirportPointListener)) {
            ((AirportInfoFragment.AirportPointListener) getParentFragment()).onAirportPointSelected(itemToProcess);
        }
    }


    @Override
    public final void setupViewsFromView(View rootView) {
        View layoutOverlay = rootView.findViewById(R.id.mapContentView);
        // The fixed "#f2efe9" is parsed first, and the mapBkgColor resource is used only if
        // parsing fails.
        int bkgColor = CursorUtils.parseColor("#f2efe9",
                ContextCompat.getColor(getContext(), R.color.mapBkgColor));
        layoutOverlay.setBackgroundColor(bkgColor);
        // The balloon starts hidden. attachMapView later hands this view to the overlay, so this
        // method has to run before it.
        balloonView = rootView.findViewById(R.id.balloon_main_layout);
        balloonView.setVisibility(View.GONE);
        // Both zoom buttons are hidden on this map.
        rootView.findViewById(R.id.zoomPlusIB).setVisibility(View.GONE);
        rootView.findViewById(R.id.zoomMinusIB).setVisibility(View.GONE);
    }


    @Override
    public final void loadMapData() {
        // compute runs loadInBackground, and its Boolean result is delivered to onResult.
        // TaskRunner.runAsync starts the task below.
        BackgroundTask task = new BackgroundTask() {
            @Override
            public final Object compute() throws Exception {
                return loadInBackground();
            }

            @Override
            public final void onResult(Object result) {
                // The cast unboxes the Boolean from loadInBackground, which returns false after
                // any exception there.
                Boolean mapExists = (Boolean) result;
                // isActivityGone() is checked again because the fragment may have gone stale while the
                // background work ran.
                if (!isActivityGone() && mapExists) {
                    if (mapView != null && !isActivityGone()) {
                        // loadInBackground normally assigns mapView, so this is the usual branch:
                        // it attaches the view, turns on my-location, refreshes and centers.
                        // initializeMap runs only when creating the view failed.
                        createMapView();
                        mapView.setEnableMyLocation(true);
                        mapView.l();
                        onMapPrepare();
                    }
                    else if (mapView == null && !isActivityGone()) {
                        onMapDataChanged();
                    }
                    // Runs after either branch. refreshMap itself returns when mapView is null or
                    // the fragment is stale.
                    refreshMap();
                }
            }

            private Boolean loadInBackground() {
                try {
                    // Clearing first keeps points from an earlier load from piling up.
                    overlayItems.clear();
                    // applySettings always returns true here, so the result reports success unless
                    // an exception is thrown.
                    boolean mapExists = isMapInitialized();
                    try {
                        getView();
                        // A failure while creating the overlay is only logged, and mapView keeps
                        // its previous value.
                        mapView = newAirportMapView();
                    }
                    catch(Exception ex) {
                        ErrorLogger.log(ex, false);
                    }
                    Bundle args = getArguments();

                    // Builds the bounds key, so "ALC" becomes "alc_airport". A missing code gives
                    // just "_airport".
                    String iata = StringUtils.nullToEmpty(args.getString("iata")).toLowerCase()
                            + "_airport";
                    RegionBounds box = RegionBounds.loadBySku(iata, 
                            DatabaseHelper.getInstance(getContext()));
                    // widen the bounds a little, within the valid coordinate range
                    box.maxLatitude = Math.min(box.maxLatitude + 0.001, 90.0);
                    // For example, a maxLatitude of 38.29 becomes 38.291, while a maxLongitude of
                    // 179.9995 is capped at 180.0.
                    box.maxLongitude = Math.min(box.maxLongitude + 0.001, 180.0);
                    box.minLatitude = Math.max(box.minLatitude - 0.001, -90.0);
                    box.minLongitude = Math.max(box.minLongitude - 0.001, -180.0);
                    // Zoom is fixed to levels 10 through 19, whatever the stored bounds say.
                    box.minZoom = 10;
                    box.maxZoom = 19;
                    mapView.showRegion(box, false, false);
                    String gridId = args.getString("gate");
                    // Without a "gate" argument no departure point is looked up, and departureGate
                    // keeps its earlier value.
                    if (!StringUtils.isBlank(gridId)) {
                        departureGate = AirportPoint.findAirport(gridId, args.getString("iata"),
                                    args.getString("terminal"), args.getBoolean("is_arrival"),
                                    DatabaseHelper.getInstance(getContext()));
                        mapView.setGateDepArr(departureGate);
                        // If no exact gate is found, addAirportsInArea adds points for the gate's
                        // grid id, airport and terminal to overlayItems, with this fragment passed
                        // along.
                        if(departureGate != null) {
                            overlayItems.add(departureGate);
                        }
                        else {
                            AirportPoint.addAirportsInArea(overlayItems, gridId, args.getString("iata"),
                                    args.getString("terminal"),
                                     AirportMapFragment.this, DatabaseHelper.getInstance(getContext()));
                        }
                    }
                    // getInt yields 0 for a missing key, so the arrival lookup runs only when a
                    // positive id was passed.
                    int flightId = args.getInt("previous_flight_id");
                    if (flightId > 0) {
                        JSONObject flightJson = new JSONObject(DestinationQueries.queryDestinationVisits(flightId,
                                DatabaseHelper.getInstance(getContext())));
                        // An estimated arrival gate takes precedence over the scheduled one, and
                        // the terminal below follows the same rule.
                        String arrivalGrid = !StringUtils.isBlank(flightJson.optString
                                ("estimated_arrival_gate")) ? flightJson.optString("estimated_arrival_gate") :
                                flightJson.optString("arrival_gate");
                        if (!StringUtils.isBlank(arrivalGrid) && !isActivityGone()) {
                            String arrivalTerminal = flightJson.optString("estimated_arrival_terminal");
                            arrivalTerminal = StringUtils.isBlank(arrivalTerminal) ? flightJson.optString
                                    ("arrival_terminal") : arrivalTerminal;
                            // If "transport_arrival_airport" is absent, optJSONObject gives null
                            // and the code is left empty, as for a missing "iata" key.
                            JSONObject arrivalAirport = flightJson.optJSONObject("transport_arrival_airport");
                            String iataCode = arrivalAirport != null ? arrivalAirport.optString("iata") : "";
                            arrivalGate = AirportPoint.findAirport(arrivalGrid,
                                    iataCode, arrivalTerminal, true, DatabaseHelper.getInstance(getContext()));
                            mapView.setGateArrDep(arrivalGate);
                            if(arrivalGate != null) {
                                overlayItems.add(arrivalGate);
                            }
                            else {
                                AirportPoint.addAirportsInArea(overlayItems, arrivalGrid, iataCode,
                                        arrivalTerminal,
                                         AirportMapFragment.this, DatabaseHelper.getInstance(getContext()));
                            }
                        }
                    }
                    // Reloads the map file through the base class before the result goes back to
                    // onResult.
                    onMapLoaded();
                    return mapExists;
                }
                catch (Exception ex) {
                    ErrorLogger.log(ex, false);
                }
                return false;
            }

            @Override
            public final void onPrepare() {
                
            }
        };
        TaskRunner.runAsync(task);
    }


    /**
     * creates the airport map view
     *
     * @return the airport map view
     */
    public final AirportOverlay newAirportMapView() {
        Bundle args = getArguments();
        String iataCode = args.getString("iata");
        // Each call builds a new overlay, so createMapView and loadInBackground never share an
        // instance.
        return new AirportOverlay(iataCode, getContext(), DatabaseHelper.getInstance(getContext()));
    }


    /**
     * adds the map view to the layout and hooks up the balloon view
     */
    @Override
    public final void createMapView() {
        // getView() must be non-null here. The balloon handler and the balloon view from
        // setupViewsFromView are wired to the overlay only after it is added to the layout.
        LinearLayout layoutOverlay = getView().findViewById(R.id.mapContentView);
        layoutOverlay.addView((View) mapView);
        mapView.setBalloonEvenHandler(AirportMapFragment.this);
        mapView.setNewViewBalon(balloonView);
    }


    /**
     * centers the map on the user location, the gates or the airport
     */
    @Override
    public final void onMapPrepare() {
        // Centering tries these in order: a fresh user location inside the bounds, then the loaded
        // points, then the departure gate, and finally the base overlay refresh.
        Location freshLocation = LocationCache.getInstance().getFreshLocation();
        RegionBounds mapTileDef = mapView.getMapTileDef();
        // center user location
        if (freshLocation != null && mapTileDef.containsLocation(freshLocation)) {
            // Zooms one level below the maximum, so 19 gives 18.
            byte zoomLevel = (byte) (mapTileDef.maxZoom - 1);
            mapView.centerOn(freshLocation, zoomLevel);
        }
        // center on the departure or arrival gate
        else if (overlayItems != null && !overlayItems.isEmpty()) {
            // A single point is centered at the full maximum zoom, while several points are framed
            // together by zoomToItems.
            if(overlayItems.size() == 1) {
                if(overlayItems.get(0) != null) {
                    byte mapZoom = (byte) mapTileDef.maxZoom;
                    mapView.centerOn(org.mapsforge.a.a.a_2.b(overlayItems.get(0).getLatitude(), overlayItems.get(0).getLongitude()), mapZoom);
                }
            }
            else {
                mapView.zoomToPoints(overlayItems);
            }
        }
        // center on the departure gate
        else if(mapTileDef.contains(departureGate)) {
            freshLocation = departureGate.getLocation();
            byte zoomLevel = (byte) (mapTileDef.maxZoom - 1);
            mapView.centerOn(freshLocation, zoomLevel);
        }
        else {
            // The base refreshOverlay ignores the 4 and only moves to the tile.
            super.refreshOverlay(4);
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cleared after super so the destroyed fragment holds no reference to the layout view.
        this.balloonView = null;
    }

    

    /**
     * shows the place with the given id and zooms in on it
     * @param itemId the id of the place
     * @return true, if the place was shown
     */
    @Override
    public final boolean isInsideBoundaries(int itemId) {
        // Despite the name, this looks up the place by id, shows it and returns whether showPlace
        // succeeded. Only in that case is the maximum zoom level passed to a(...).
        boolean refresh = mapView.showPlace(Poi.findById(itemId,
                DatabaseHelper.getInstance(getContext())));
        if(refresh) {
            mapView.getMapViewPosition().a(mapView.getZoomLevelMax());
        }
        return refresh;
    }


    /**
     * redraws the map
     *
     * @param redraw
     * @param rebind
     * @param relayout
     */
    @Override
    public final void onMapStateChanged(boolean redraw, boolean rebind, boolean relayout, boolean force) {
        // The flags are ignored, and every state change just redraws.
        refreshMap();
    }


    /**
     * redraws the map and moves it to the item
     *
     * @param mapItem
     */
    @Override
    public final void onPointSelected(org.mapsforge.a.a.a_2 mapItem) {
        // Redraws first, then passes the clicked item to the map position's b(...).
        refreshMap();
        mapView.getMapViewPosition().b(mapItem);
    }


    /***
     * returns a task that loads nothing
     */
    @Override
    public final MapAsyncTask createLoadTask(RegionBounds box, boolean span, boolean rebind, boolean zoomLevel, boolean move) {
        // The returned task does no background work, because this fragment loads its data in
        // loadMapData.
        return new MapAsyncTask(box, span, rebind) {
            @Override
            protected final Object doInBackground(Object[] args) {
                return null;
            }
        };
    }


    /***
     * redraws the map markers and the overlays
     */
    public final void refreshMap() {
        // Skipped when there is no map view or the fragment is stale. Otherwise markers are
        // refreshed with (false, true) and then the overlay controller's l() is called.
        if (mapView == null || isActivityGone()) {
            return;
        }
        mapView.refreshMarkers(false, true);
        mapView.getOverlayController().l();
    }
}
