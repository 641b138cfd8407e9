/*
 * Shows the current trip day's points of interest and their route on a Google map.
 * loadDataInBackground queries the current trip and day and builds one labelled marker per row. It
 * draws either a straight line through those markers or, when a route file exists for that day,
 * one polyline per KML placemark in the file. onDataLoaded adds the markers and lines to the map
 * and keeps the bounds builder that zoomToData uses afterwards. The accommodation id list filled
 * during loading is shared with the info window adapter, which reads it to choose the title
 * typeface.
 */
package com.velbevik.view.fragment.map.googlemap;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.Location;
import android.view.View;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.kml.parser.model.KmlDocument;
import com.kml.parser.model.KmlPlacemark;
import com.velbevik.database.Database;
import com.velbevik.database.DatabaseHelper;
import com.velbevik.database.PoiQueries;
import com.velbevik.guide.Trip;
import com.velbevik.map.google.GoogleMtripMap;
import com.velbevik.offline.FileStorage;
import com.velbevik.offline.datasource.CursorQueryBuilder;
import com.velbevik.osm.bounds.RegionBounds;
import com.velbevik.osm.views.marker.MarkerViewFactory;
import com.velbevik.tools.AppSession;
import com.velbevik.tools.CursorUtils;
import com.velbevik.tools.ErrorLogger;
import com.velbevik.tools.FontUtils;
import com.velbevik.tools.MapUtils;
import com.velbevik.tools.StringUtils;
import com.velbevik.tools.ViewUtils;
import com.velbevik.view.fragment.map.BaseMapFragment;
import com.velbevik.view.fragment.map.googlemap.layer.MapLayerType;
import com.velbevik.view.map.BaseTripMapActivity;
import com.runawaytrips.guides.alicante.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;

public class GoogleTripMapFragment extends MarkerMapFragment {

    /**
     * Replaced as a whole after each complete load and read on the UI thread by getInfoWindow,
     * hence volatile; set to null in onDestroy.
     */
    private volatile ArrayList<Integer> accommodationIds = new ArrayList<>();
    /**
     * True when exactly one marker was loaded; passed to fitBoundsDefaultZoom so a single point
     * gets the default zoom instead of fitted bounds.
     */
    private boolean singleDestination = false;
    /**
     * Null until onDataLoaded receives at least one marker; while null, zoomToData uses the
     * superclass behaviour.
     */
    private LatLngBounds.Builder boundsBuilder;

    @Override
    public final void setupMap() {
        // The map may not be ready yet, in which case no padding or listeners are set and a later
        // call has to do it.
        if (mapView == null) return;
        GoogleMap googleMap = ((GoogleMtripMap) mapView).googleMap;
        if (googleMap == null) return;
        // Bottom padding moves the map's controls and camera centre up so the activity's bottom
        // panel does not cover them.
        if (getActivity() instanceof BaseTripMapActivity)
            googleMap.setPadding(0, 0, 0, ((BaseTripMapActivity) getActivity()).getMapBottomPadding());
        googleMap.setInfoWindowAdapter(createInfoWindowAdapter());
        // Marker clicks go to onMarkerClick below, which opens the custom info window before
        // delegating.
        googleMap.setOnMarkerClickListener(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        boundsBuilder = null;
        if (accommodationIds != null) {
            accommodationIds.clear();
            accommodationIds = null;
        }
    }

    @Override
    public final void onLocationUpdated(Location location, String label, int locationCircleColor, int gravity, String symbol, boolean scrolltoView, int navigationState, boolean rotationVisible) {
        // Only one location marker is kept: the previous one is removed first, and an invalid
        // location leaves none on the map.
        removeSelectedMarker();
        if (MapUtils.isValidLocation(location)) {
            // Kept in selectedMarker so that the next update or resetBalloonPadding can remove it.
            selectedMarker = ((GoogleMtripMap) mapView).addMarker(createMarkerOptions(navigationState, location, locationCircleColor, gravity, symbol));
            moveCamera(CameraUpdateFactory.newLatLng(new LatLng(location.getLatitude(), location.getLongitude())));
        }
    }

    @Override
    public final void zoomToData(int maximumPositions) {
        // Before any data has loaded there are no bounds to fit, so the superclass decides the
        // zoom.
        if (boundsBuilder == null) {
            super.zoomToData(maximumPositions);
        } else {
            MapMarkerUtils.fitBoundsDefaultZoom(singleDestination, boundsBuilder, (GoogleMtripMap) mapView);
        }
    }

    @Override
    protected final Bitmap createIcon(int zdsDay, int cruiseDay, String key) {
        // zdsDay is not used; the icon depends only on cruiseDay and key.
        return drawableToBitmap(MarkerViewFactory.createMarkerDrawable(cruiseDay, key, getContext()));
    }

    @Override
    protected final void resetBalloonPadding() {
        removeSelectedMarker();
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        // Opens the info window explicitly; the superclass result is returned so it decides
        // whether the map's default click handling also runs.
        marker.showInfoWindow();
        return super.onMarkerClick(marker);
    }

    @Override
    protected final GoogleMap.InfoWindowAdapter createInfoWindowAdapter() {
        return new GoogleMap.InfoWindowAdapter() {
            // One view is created on first use and then updated in place for later markers.
            private View view;

            @Override
            public final View getInfoWindow(Marker marker) {
                try {
                    // Anchor (0.5, 1.0) is the bottom centre of the marker icon, so the window
                    // sits directly on top of the marker.
                    marker.setInfoWindowAnchor(0.5f, 1.0f);
                    // The snippet must hold at least four comma-separated fields, with fields 0
                    // and 3 numeric. Otherwise the parsing throws, the catch returns null, and the
                    // map falls back to getInfoContents and then to its default window.
                    String[] parts = marker.getSnippet().split(",");
                    Context context = getContext();
                    Typeface typeface = null;
                    // Field 0 is matched against the ids collected as accommodations while
                    // loading; those markers get the accent typeface.
                    if (accommodationIds.contains(Integer.valueOf(parts[0]))) { // accommodation
                        typeface = FontUtils.getAccentTypeface(context);
                    } else {
                        typeface = FontUtils.getTypeface(R.style.Title3, context);
                    }
                    if (view == null)
                        view = MarkerViewFactory.createMarkerView(Integer.valueOf(parts[3]), marker.getTitle(), context, typeface, R.layout.marker_big_layout, 0);
                    else
                        view = MarkerViewFactory.updateMarkerView(Integer.valueOf(parts[3]), marker.getTitle(), typeface, view, 0);
                    return view;
                } catch (Exception e) {
                    return null;
                }
            }

            @Override
            public final View getInfoContents(Marker marker) {
                // Returning null here as well means a failure in getInfoWindow ends with the map's
                // default info window.
                return null;
            }
        };
    }

    @Override
    protected final void onLoadFailed() {
        // On a failed load, every marker and line already on the map is removed.
        if (mapView != null && ((GoogleMtripMap) mapView).googleMap != null)
            ((GoogleMtripMap) mapView).googleMap.clear();
    }

    @Override
    public final BaseMapFragment.MapAsyncTask createLoadTask(RegionBounds region, boolean clearOnly, boolean portrait, boolean orientationChanged, boolean tilt) {
        return null;
    }

    @Override
    public final void onZoomChanged(float zoom) {

    }

    @Override
    public final boolean isNavigating() {
        return false;
    }

    @Override
    protected final boolean onItemClick(MapLayerType layer) {
        return true;
    }

    @Override
    public final void onBearingChanged(float bearing) {
    }


    @Override
    public final void onCursorLoaded(Cursor c) {
        // The cursor argument is ignored; startLoading reruns loadDataInBackground, which issues
        // its own query.
        startLoading();
    }

    @Override
    protected final Object[] loadDataInBackground() {
        // A null result makes onDataLoaded return without touching the map.
        if (isActivityGone()) return null;
        ArrayList<MarkerOptions> poiMarkers = new ArrayList<>();
        ArrayList<PolylineOptions> polylineOptions = new ArrayList<>();
        // Line through the markers in cursor order: red at alpha 100 of 255, width 5.
        PolylineOptions mLineOptions = new PolylineOptions();
        mLineOptions.color(Color.argb(100, 255, 0, 0));
        mLineOptions.width(5);
        mLineOptions.visible(true);
        Cursor c = null;
        try {
            try {
                DatabaseHelper db = DatabaseHelper.getInstance(getContext());
                // Rebuilt on every load and published once complete because getInfoWindow reads it
                // to pick the typeface.
                ArrayList<Integer> loadedAccommodationIds = new ArrayList<>();
                Context context = getContext();
                Trip trip = Trip.getCurrent(db);
                // Restricted to the current trip (trip.pk) and its current day.
                c = new CursorQueryBuilder(true, false).query(-1, null, trip.pk, null, null, null, null, trip.currentDay, -1, null,
                        false, false, null, null, db);
                FileStorage fileStorage = FileStorage.getInstance(context);
                // AppSession is initialised before its guideId is read to build the route file
                // path.
                AppSession.init(context);
                String guidedRouteFilePath = fileStorage.getRouteFilePath(AppSession.guideId, trip.shareId, trip.currentDay);
                // The route file's presence decides between KML polylines and a straight line
                // through the markers.
                boolean hasGuidedRoute = new File(guidedRouteFilePath).exists();
                while (c != null && c.moveToNext()) {
                    // The label comes from the 1-based cursor position, so the first row is
                    // labelled for position 1.
                    String charLabel = ViewUtils.getPositionLabel(c.getPosition() + 1, context);
                    BitmapDescriptor markerIcon;
                    // Accommodation rows record their id for getInfoWindow and replace the
                    // position label with their ZSYMBOL, drawn in the accent typeface; both kinds
                    // of icon use a 20 dp label size converted to pixels.
                    if (Database.getInt(c, "ZPERIODTYPE_ZISACCOMMODATION") == 1) { // accommodations show their own symbol
                        loadedAccommodationIds.add(Database.getInt(c, "_id"));
                        charLabel = Database.getString(c, "ZSYMBOL");
                        markerIcon = BitmapDescriptorFactory.fromBitmap(MapUtils.createLabelBitmap(
                                MarkerViewFactory.getMarkerBackground(context), charLabel, (int) CursorUtils.dpToPx(20, getResources().getDisplayMetrics()), FontUtils.getAccentTypeface(context)));
                    } else {
                        markerIcon = BitmapDescriptorFactory.fromBitmap(MapUtils.createLabelBitmap(
                                MarkerViewFactory.getMarkerBackground(context), charLabel, (int) CursorUtils.dpToPx(20, getResources().getDisplayMetrics())));
                    }
                    MarkerOptions poiMarker = PoiQueries.createMarkerOptions(c, markerIcon).title(charLabel);
                    poiMarkers.add(poiMarker);
                    // With a route file this line gets no points, but it is still added to the
                    // result below.
                    if (!hasGuidedRoute) mLineOptions.add(poiMarker.getPosition());
                }
                // Published only after the loop finishes; if the query or loop throws, the catch
                // skips this assignment and the previous list stays in use.
                accommodationIds = loadedAccommodationIds;
                polylineOptions.add(mLineOptions);
                if (hasGuidedRoute) {
                    try {
                        // Each placemark with non-empty coordinates becomes a separate polyline.
                        KmlDocument document = KmlDocument.parse(new FileInputStream(new File(guidedRouteFilePath)));
                        for (KmlPlacemark placemark : document.placemarks) {
                            String coordinates = placemark.coordinates;
                            if (!StringUtils.isEmpty(coordinates)) {
                                PolylineOptions lineOptions = new PolylineOptions();
                                lineOptions.color(Color.argb(100, 255, 0, 0));
                                lineOptions.width(5);
                                lineOptions.visible(true);
                                // KML coordinates are space-separated "lon,lat[,alt]" tuples, so
                                // index 1 is latitude. For example, "13.4,52.5,0 13.5,52.6,0"
                                // gives LatLng(52.5, 13.4) and LatLng(52.6, 13.5).
                                String[] points = coordinates.split(" ");
                                if (points != null && points.length > 1) {
                                    for (String point : points) {
                                        String[] vertexes = point.split(",");
                                        if (vertexes != null && vertexes.length > 1) {
                                            LatLng locations = new LatLng(Double.valueOf(vertexes[1]), Double.valueOf(vertexes[0]));
                                            lineOptions.add(locations);
                                        }
                                    }
                                }
                                polylineOptions.add(lineOptions);
                            }
                        }
                    } catch (FileNotFoundException e) {
                        // A missing route file is only logged; the markers and the empty point
                        // line are still returned.
                        ErrorLogger.log(e, false);
                    }

                }
            } catch (Exception e) {
                // Errors are logged and the method still returns whatever markers and lines were
                // collected before the failure.
                ErrorLogger.log(e, false);
            } finally {
                // The cursor is closed whether or not the loop completed.
                CursorUtils.close(c);
            }
            return new Object[]{poiMarkers, polylineOptions};
        } catch (Exception e) {
            ErrorLogger.log(e, false);
            return null;
        }
    }

    @Override
    protected final void onDataLoaded(Object[] result) {
        // Nothing happens if the fragment is detached, the load returned null or the map view is
        // gone.
        if (isActivityGone() || result == null || mapView == null) return;
        try {
            ArrayList<MarkerOptions> poiMarkers = (ArrayList<MarkerOptions>) result[0];
            if (!poiMarkers.isEmpty()) {
                // Bounds are built only when markers exist; with none, the camera moves to the
                // region bounds' centre at the region's minZoom.
                singleDestination = poiMarkers.size() == 1;
                boundsBuilder = MapMarkerUtils.addMarkersAndBounds(poiMarkers, ((GoogleMtripMap) mapView));
            } else {
                RegionBounds tb = ((GoogleMtripMap) mapView).regionBounds;
                if (tb != null) {
                    org.mapsforge.a.a.a_2 center = tb.getCenter();
                    if (center != null) {
                        ((GoogleMtripMap) mapView).moveCamera(CameraUpdateFactory.newLatLngZoom(center.j(), tb.minZoom));
                    }
                }
            }
            ArrayList<PolylineOptions> polylineOptions = (ArrayList<PolylineOptions>) result[1];
            // Lines are added after the markers and regardless of how many markers there were.
            for (PolylineOptions lineOptions : polylineOptions) {
                ((GoogleMtripMap) mapView).addPolyline(lineOptions);
            }
        } catch (Exception e) {
            ErrorLogger.log(e, false);
        }
    }


    @Override
    public final void notifyListener() {
        // The activity takes precedence over the parent fragment; if neither implements the
        // listener, nobody is notified.
        if (getActivity() instanceof BaseMapFragment.MapActivityListener) {
            ((BaseMapFragment.MapActivityListener) getActivity()).onMapLoaded();
        } else if (getParentFragment() instanceof BaseMapFragment.MapActivityListener) {
            ((BaseMapFragment.MapActivityListener) getParentFragment()).onMapLoaded();
        }
    }


    @Override
    public final void moveCameraToStart() {
    }

    @Override
    public final boolean isGoogleMap() {
        return true;
    }

    @Override
    public final int getLayoutId() {
        return R.layout.map_view_google;
    }

    @Override
    public final String getScreenName() {
        return "Map-G-Trip";
    }

}
