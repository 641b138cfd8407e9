/*
 * Shows one cruise's itinerary on a Google map. A background load reads the destination rows for
 * the cruise id from the fragment arguments and builds a numbered marker, balloon info and dashed
 * route segments for each usable stop. The route is split where it wraps across longitude 180 or
 * 0. onDataLoaded adds markers and routes to the map, keeps the infos keyed by destination id, and
 * passes the first marker to onItemClick. Marker and layer clicks look that id up from the
 * snippet, fill the bottom balloon and pad the map by its height. CruiseMapReadyListener,
 * CruiseMapClickListener and CruiseRefreshTask call back into this class.
 */
package com.velbevik.view.fragment.map.googlemap;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;

import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Dash;
import com.google.android.gms.maps.model.Gap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PatternItem;
import com.google.android.gms.maps.model.PolylineOptions;
import com.velbevik.database.Database;
import com.velbevik.database.DatabaseHelper;
import com.velbevik.guide.DestinationInfo;
import com.velbevik.guide.DestinationQueries;
import com.velbevik.map.google.GoogleMtripMap;
import com.velbevik.osm.bounds.RegionBounds;
import com.velbevik.osm.views.marker.MarkerViewFactory;
import com.velbevik.tools.CursorUtils;
import com.velbevik.tools.DateFormatUtils;
import com.velbevik.tools.DateFormats;
import com.velbevik.tools.ErrorLogger;
import com.velbevik.tools.FontUtils;
import com.velbevik.tools.StringUtils;
import com.velbevik.tools.Strings;
import com.velbevik.tools.ViewUtils;
import com.velbevik.util.CoordinateUtils;
import com.velbevik.util.DateUtils;
import com.velbevik.view.fragment.map.BaseMapFragment;
import com.velbevik.view.fragment.map.filter.CruiseItineraryMapFragment;
import com.velbevik.view.fragment.map.googlemap.layer.MapLayerType;
import com.runawaytrips.guides.alicante.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class GoogleCruiseMapFragment extends MarkerMapFragment
{
    private static final PatternItem dashItem;
    private static final PatternItem gapItem;
    /**
     * Route style used by buildRoute: a 10 px gap then a 20 px dash, repeated. It is filled by the
     * static block at the end of the class.
     */
    private static final List<PatternItem> routePattern;
    /**
     * Balloon data for each stop, keyed by destination id, which is the same id stored as each
     * marker's snippet. It is replaced wholesale in onDataLoaded and set to null in onDestroy.
     */
    protected HashMap<Integer, DestinationInfo> placeInfos;
    /**
     * Bounds of the loaded markers from MapMarkerUtils.addMarkersAndBounds. It is null before data
     * loads and after onDestroy, and zoomToData does nothing in either case.
     */
    protected LatLngBounds.Builder boundsBuilder;
    /**
     * True when exactly one marker was loaded; passed to fitBoundsDefaultZoom together with the
     * bounds.
     */
    protected boolean isSinglePlace;

    /**
     * Colour from R.color.mainColor, read in onMapResumed. It is used for both the day-number
     * icons and the balloon, and it stays 0 until that method has run.
     */
    protected int markerColor;

    /**
     * Cruise whose destinations are drawn. It is 0 when no arguments were passed, and any value of
     * 0 or below makes the load return empty collections.
     */
    private int cruiseId;

    public GoogleCruiseMapFragment() {
        placeInfos = new HashMap<>();
    }

    /**
     * Reads the cruise id under the key ZDS_CRUISEID; Bundle.getInt yields 0 when the key is
     * absent.
     */
    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        final Bundle arguments = this.getArguments();
        if (arguments != null) {
            cruiseId = arguments.getInt("ZDS_CRUISEID");
        }
    }

    @Override
    public final void onMapResumed() {
        this.markerColor = ContextCompat.getColor(this.getContext(), R.color.mainColor);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dropping the infos and bounds makes onItemClick and zoomToData return early after
        // destruction.
        if (placeInfos != null) {
            placeInfos.clear();
            placeInfos = null;
        }
        boundsBuilder = null;
    }

    @Override
    public final boolean isTripMapEnabled() {
        return true;
    }

    @Override
    public final boolean isInsideBoundaries(final int poiType) {
        return true;
    }

    @Override
    public final void zoomToData(final int level) {
        if (boundsBuilder == null) return;
        MapMarkerUtils.fitBoundsDefaultZoom(isSinglePlace, boundsBuilder, (GoogleMtripMap)mapView);
    }

    /**
     * The ready callback installs the tap listener, runs setupMap and schedules the first load.
     */
    @Override
    protected final void registerMapListener() {
        ((GoogleMtripMap)super.mapView).addMapReadyCallback(new CruiseMapReadyListener(this));
    }

    @Override
    protected final boolean onItemClick(final MapLayerType layerItem) {
        // Ignores the click when there is no snippet, no balloon view or no loaded infos. Every
        // path here still returns true.
        if (layerItem == null || StringUtils.isEmpty(layerItem.snippet) || balloonView == null || placeInfos == null || placeInfos.isEmpty()) {
            return true;
        }
        // layerItem.snippet must be an integer string, or Integer.valueOf throws.
        showPlaceDetails(placeInfos.get(Integer.valueOf(layerItem.snippet)));
        return true;
    }

    /**
     * Returning true consumes the click, so the Google map skips its default info window and
     * camera move. For example, snippet "42" looks up placeInfos key 42.
     */
    @Override
    public boolean onMarkerClick(Marker marker) {
        final DestinationInfo placeInfo = placeInfos.get(Integer.valueOf(marker.getSnippet()));
        if (placeInfo == null) {
            return true;
        }
        showPlaceDetails(placeInfo);
        return true;
    }

    @Override
    protected final void onLoadFailed() {
        // Clearing removes every marker and polyline, so no stale itinerary stays on the map after
        // a failed load.
        if (mapView != null && ((GoogleMtripMap) mapView).googleMap != null) {
            ((GoogleMtripMap)mapView).googleMap.clear();
        }
    }

    @Override
    protected Object[] loadDataInBackground() {
        // Returns null once the activity is gone; onDataLoaded treats null as nothing to show.
        if (this.isActivityGone()) {
            return null;
        }
        try {
            final HashMap<Integer, DestinationInfo> infos = new HashMap<>();
            final ArrayList<MarkerOptions> markers = new ArrayList<>();
            final ArrayList<PolylineOptions> routes = new ArrayList<>();
            // Without a cruise id, the three empty collections are still returned in the shape
            // onDataLoaded expects.
            if (cruiseId <= 0) {
                return new Object[] { markers, routes, infos };
            }
            final Context context = getContext();
            final SimpleDateFormat timeFormat = DateFormats.timeFormat();
            final DateFormat dateFormat = DateFormatUtils.getDateFormat(context);
            // a failure while reading destinations is logged and what was read so far is still returned
            try (final Cursor queryDestinations = DestinationQueries.queryDestinations(DatabaseHelper.getInstance(getContext()))) {
                LatLng lastMarkerPoint = null;
                if (queryDestinations != null) {
                    // Rewinds the cursor so the moveToNext loop starts at the first row.
                    queryDestinations.moveToPosition(-1);
                }
                final List<LatLng> list = new ArrayList<>();
                final Typeface markerTypeface = FontUtils.getMarkerTypeface();
                while (queryDestinations != null && queryDestinations.moveToNext()) {
                    // Rows belonging to other cruises are skipped, so the route joins this
                    // cruise's stops in cursor order.
                    if (cruiseId != queryDestinations.getInt(queryDestinations.getColumnIndex("ZDS_CRUISEID"))) continue;
                    final String geoPoint = Database.getString(queryDestinations, "ZDESTINATION_GEOPOINT");
                    if (StringUtils.isEmpty(geoPoint)) continue;
                    // The geopoint is stored as "latitude;longitude", so "10.5;-20.25" gives 10.5
                    // and -20.25. Values that don't split into exactly two parts or fail
                    // CoordinateUtils.isValidCoordinate are skipped. A non-numeric part throws
                    // into the catch below.
                    final String[] split = geoPoint.split(";");
                    if (split.length != 2) continue;
                    final double pointLatitude = Double.parseDouble(split[0]);
                    final double pointLongitude = Double.parseDouble(split[1]);
                    if (!CoordinateUtils.isValidCoordinate(pointLatitude, pointLongitude)) continue;
                    final LatLng latLng = new LatLng(pointLatitude, pointLongitude);
                    if (lastMarkerPoint != null) {
                        // split the route where it crosses the antimeridian
                        double previousLongitude = (lastMarkerPoint.longitude + 360.0) % 360.0;
                        // Longitudes are mapped into 0..360, so -170 becomes 190 and 170 stays
                        // 170. A jump across the wrap then shows as one side above 180 and the
                        // other below it.
                        double currentLongitude = (pointLongitude + 360.0) % 360.0;
                        // Case where the previous point is above 180 and the current one is below,
                        // i.e. moving east across 0 or west across 180. Example: previous (10,
                        // -170) and current (20, 170) give 190 and 170. Since 360-20=340 is not
                        // below 180, the crossing is at -180. The slope is 10 / (-190 - -170) =
                        // -0.5, so the crossing latitude is 10 - 85 + 90 = 15. The segment ends at
                        // (15, -180) and the next one starts at (15, 180).
                        if (previousLongitude > 180.0 && currentLongitude < 180.0) {
                            final double latitude = lastMarkerPoint.latitude;
                            final double longitude = lastMarkerPoint.longitude;
                            // When the 0..360 values differ by more than 180, the crossing is at
                            // longitude 0. For example, 350 and 10 are really only 20 apart across
                            // 0. Otherwise the crossing is at the 180 line, written here as -180.
                            final int crossingLongitude = (360.0 - Math.abs(previousLongitude - currentLongitude) < 180.0) ? 0 : -180;
                            // For a 180 crossing, the current longitude is unwrapped past -180
                            // (170 becomes -190) so the slope is taken the short way round. For a
                            // 0 crossing, the raw longitudes are used.
                            final double slope = (pointLatitude - latitude) / ((crossingLongitude == 0 ? pointLongitude : -180-(180-pointLongitude)) - longitude);
                            // Evaluates the line through the previous point at the crossing
                            // longitude.
                            final double crossingLatitude = latitude - longitude * slope + slope * crossingLongitude;
                            list.add(new LatLng(crossingLatitude, crossingLongitude));
                            routes.add(buildRoute(list, getResources()));
                            list.clear();
                            // The next segment starts at the same latitude on the negated
                            // longitude. A 180 crossing therefore continues from the other edge,
                            // and a 0 crossing restarts at the same point.
                            list.add(new LatLng(crossingLatitude, -crossingLongitude));
                        }
                        else if (previousLongitude < 180.0 && currentLongitude > 180.0) {
                            // Mirror case, with the previous point below 180 and the current one
                            // above. Example: previous (10, 170) and current (20, -170) give 170
                            // and 190, 20 apart, so the crossing is at 180. The current point is
                            // unwrapped to 190, giving slope 10/20 = 0.5 and crossing latitude 10
                            // - 85 + 90 = 15. The segment ends at (15, 180) and the next one
                            // starts at (15, -180). A value of exactly 180 in either view triggers
                            // neither branch.
                            final double latitude2 = lastMarkerPoint.latitude;
                            final double longitude2 = lastMarkerPoint.longitude;
                            final int crossingLongitude = (360.0 - Math.abs(previousLongitude - currentLongitude) < 180.0) ? 0 : 180;
                            final double slope = (pointLatitude - latitude2) / ((crossingLongitude == 0 ? pointLongitude : 180 + (180 + pointLongitude)) - longitude2);
                            final double crossingLatitude = latitude2 - longitude2 * slope + slope * crossingLongitude;
                            list.add(new LatLng(crossingLatitude, crossingLongitude));
                            routes.add(buildRoute(list, getResources()));
                            list.clear();
                            list.add(new LatLng(crossingLatitude, -crossingLongitude));
                        }
                    }
                    // Each accepted stop is appended to the open segment after any split point.
                    list.add(latLng);
                    // The row's _id ties together the marker snippet, the infos key and later
                    // click lookups.
                    final int destinationId = Database.getInt(queryDestinations, "_id");
                    // The day number shown on the marker icon is computed from the row's start
                    // date after DateUtils.shiftByOffset.
                    final int cruiseDayNumber = DestinationQueries.getCruiseDayNumber(queryDestinations, DateUtils.shiftByOffset(Database.getLong(queryDestinations, "zdestinations_zstartdate"), true));
                    markers.add(new MarkerOptions().position(new LatLng(pointLatitude, pointLongitude)).icon(createMarkerIcon(context, markerTypeface, cruiseDayNumber)).snippet(String.valueOf(destinationId)));
                    infos.put(destinationId, CruiseItineraryMapFragment.createBalloonInfo(destinationId, cruiseDayNumber, pointLatitude, pointLongitude, timeFormat, dateFormat, queryDestinations, context));
                    // Updated only for accepted stops, so skipped rows never split the route.
                    lastMarkerPoint = latLng;
                }
                // Closes the last open segment; with a single stop, this gives a one-point
                // polyline.
                if (list.size() > 0) {
                    routes.add(buildRoute(list, getResources()));
                }
            }
            catch (Exception e) {
                ErrorLogger.log(e, false);
            }
            // onDataLoaded reads this array by index: 0 is markers, 1 is routes, 2 is infos.
            return new Object[] { markers, routes, infos };
        }
        catch (Exception e) {
            // Any failure outside the destination read yields null, which onDataLoaded ignores.
            ErrorLogger.log(e, false);
            return null;
        }
    }

    /**
     * Common style for every route segment: a width of 3 from CursorUtils.dpToPx for the display
     * metrics, a fixed colour, and the gap-dash pattern.
     */
    public static PolylineOptions buildRoute(List<LatLng> points, Resources resources) {
        return new PolylineOptions()
            .addAll(points)
            .width((int)CursorUtils.dpToPx(3, resources.getDisplayMetrics()))
            .color(-3355444)
            .pattern(GoogleCruiseMapFragment.routePattern);
    }

    /**
     * Draws the day number (3 becomes "3") on a marker drawable in markerColor. The drawable is
     * converted to a bitmap descriptor for MarkerOptions.icon.
     */
    protected final BitmapDescriptor createMarkerIcon(final Context context, final Typeface typeface, final int dayNumber) {
        return BitmapDescriptorFactory.fromBitmap(MarkerMapFragment.drawableToBitmap(MarkerViewFactory.createMarker(markerColor, Strings.format(context, "%d", dayNumber), typeface, context)));
    }

    /**
     * The casts rely on loadDataInBackground's index order; any failure is only logged.
     */
    @Override
    protected final void onDataLoaded(final Object[] array) {
        if (this.isActivityGone() || array == null) {
            return;
        }
        try {
            // Replaces the lookup table before the first marker is handed to onItemClick below.
            placeInfos = (HashMap<Integer, DestinationInfo>) array[2];
            final ArrayList markers = (ArrayList)array[0];
            boundsBuilder = MapMarkerUtils.addMarkersAndBounds((List<MarkerOptions>) markers, (GoogleMtripMap)mapView);
            // Single-stop flag used by zoomToData; it is false when there are no markers.
            isSinglePlace = (markers != null && markers.size() == 1);
            final ArrayList routes = (ArrayList)array[1];
            if(routes != null) {
                for(Object route : routes) {
                    ((GoogleMtripMap)mapView).addPolyline((PolylineOptions)route);
                }
            }
            // Hands the first marker to onItemClick, which shows its balloon when the layer item's
            // snippet matches a loaded destination id.
            if(markers != null && markers.size() > 0) {
                MarkerOptions marker = (MarkerOptions)markers.get(0);
                if (marker != null) {
                    this.onItemClick(new MapLayerType(marker));
                }
            }
        }
        catch (Exception ex) {
            com.velbevik.tools.ErrorLogger.log(ex, false);
        }
    }

    /**
     * After filling and showing the balloon, pads the map bottom by the balloon height so Google
     * map controls and camera framing stay above it. Map taps call resetBalloonPadding.
     */
    private void showPlaceDetails(final DestinationInfo placeInfo) {
        if (balloonView == null || placeInfo == null) {
            return;
        }
        MarkerViewFactory.fillBalloon(placeInfo, markerColor, balloonView);
        ViewUtils.show(balloonView);
        ((GoogleMtripMap)mapView).googleMap.setPadding(0, 0, 0, getBalloonHeight());
    }

    @Override
    public final BaseMapFragment.MapAsyncTask createLoadTask(RegionBounds regionBounds, boolean forceRefresh, boolean showButton, boolean showProgress, boolean showStatus) {
        return null;
    }

    @Override
    protected final boolean isClusteringEnabled() {
        return false;
    }

    /**
     * Delays the load by one second through CruiseRefreshTask; a no-argument Handler posts to the
     * calling thread's looper.
     */
    @Override
    public final void onContentShown() {
        new Handler().postDelayed(new CruiseRefreshTask(this), 1000L);
    }

    @Override
    public final int getLayoutId() {
        return R.layout.map_view_google_iti_cruise;
    }

    /**
     * Any change of filter, day, playback or mode reloads the whole itinerary; the flags
     * themselves are not read.
     */
    @Override
    public final void onMapStateChanged(boolean filterApplied, boolean hasSelectedDay, boolean isPlaying, boolean isITIModeOn) {
        startLoading();
    }

    /**
     * Panning also reloads the itinerary; the position passed in is not read.
     */
    @Override
    public final void onMapMoved(final org.mapsforge.a.a.a_2 x) {
        startLoading();
    }

    static {
        // Google Maps pattern lengths are in pixels: 20 px dashes separated by 10 px gaps,
        // starting with a gap.
        dashItem = new Dash(20.0f);
        gapItem = new Gap(10.0f);
        routePattern = Arrays.asList(GoogleCruiseMapFragment.gapItem, GoogleCruiseMapFragment.dashItem);
    }

    @Override
    public String getScreenName() {
        return "Map-Cruise-Iti";
    }
}
