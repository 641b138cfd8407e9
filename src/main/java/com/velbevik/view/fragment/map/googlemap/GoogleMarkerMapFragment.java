/*
 * Shows the main trip's points for its current day on Google Maps as numbered markers joined by a
 * red line, and one subject's markers as cluster items that share an icon. loadDataInBackground
 * reads the subject id, symbol and colour that isMapInitialized stores in fields, queries the
 * database, and returns markers, line and cluster items, which onDataLoaded draws. A marker tap
 * parses the point id from the snippet and passes it to the activity or the parent fragment, and
 * the info window rebuilds a big marker view from the same snippet.
 */
package com.velbevik.view.fragment.map.googlemap;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.util.SparseArray;
import android.view.View;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.velbevik.database.Database;
import com.velbevik.database.DatabaseHelper;
import com.velbevik.database.PoiQueries;
import com.velbevik.guide.GuideSubject;
import com.velbevik.guide.SubjectSettings;
import com.velbevik.guide.Trip;
import com.velbevik.map.google.GoogleMtripMap;
import com.velbevik.offline.datasource.CursorQueryBuilder;
import com.velbevik.osm.bounds.RegionBounds;
import com.velbevik.osm.views.marker.MarkerViewFactory;
import com.velbevik.tools.AppSession;
import com.velbevik.tools.CursorUtils;
import com.velbevik.tools.ErrorLogger;
import com.velbevik.tools.MapUtils;
import com.velbevik.tools.StringUtils;
import com.velbevik.util.CoordinateUtils;
import com.velbevik.view.component.AddRemoveButtonTextView;
import com.velbevik.view.fragment.map.BaseMapFragment;
import com.velbevik.view.fragment.map.googlemap.layer.MapLayerType;
import com.runawaytrips.guides.alicante.R;

import java.util.ArrayList;

public class GoogleMarkerMapFragment extends MarkerMapFragment {

    /**
     * Marker icons keyed by subject id, built once and reused on later loads; cleared and set to
     * null in onDestroy.
     */
    private SparseArray<BitmapDescriptor> iconCache = new SparseArray<>();

    protected AddRemoveButtonTextView addRemoveButton;

    @Override
    public final void setupMap() {
        super.setupMap();

        if (mapView == null) {
            return;
        }
        final GoogleMap googleMap = ((GoogleMtripMap) mapView).googleMap;
        if (googleMap == null) {
            return;
        }
        googleMap.setInfoWindowAdapter(createInfoWindowAdapter());
    }

    @Override
    public final void moveCameraToStart() {
        if (mapView == null) {
            return;
        }
        if (((GoogleMtripMap) mapView).googleMap == null) {
            return;
        }
        if (hasSavedPosition()) {
            // The session is initialised before the guide key is read, and that key namespaces the
            // saved latitude, longitude and zoom entries.
            AppSession.init(getContext());
            String sessionKey = AppSession.getGuideKey(getContext());
            org.mapsforge.a.a.b_2 mapPosition = ((GoogleMtripMap) mapView).getMapPosition();
            if (mapPosition != null) {
                //saved position, falling back to the current map position
                float latitude = preferences.getFloat(latitudeKey(sessionKey), (float) mapPosition.a.getLatitude());
                float longitude = preferences.getFloat(longitudeKey(sessionKey), (float) mapPosition.a.getLongitude());
                int zoom = preferences.getInt(zoomKey(sessionKey), mapPosition.b);
                ((GoogleMtripMap) mapView).animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), zoom));
            }
        }
    }

    @Override
    protected final Bitmap createIcon(int markerViewId, int iconIndex, String iconText) {

        // The icon comes from iconIndex and iconText, and the marker view is rendered to a bitmap.
        final View view = MarkerViewFactory.createMarkerDrawable(iconIndex, iconText, getContext());
        return drawableToBitmap(view);

    }


    @Override
    protected final boolean onItemClick(MapLayerType item) {

        //open detail with top level poi
        int poiId = -1;
        // The first comma-separated field of the snippet is the point id written in
        // loadDataInBackground; for example "42,4.5,7,255,A" gives 42.
        if (!StringUtils.isEmpty(item.snippet)) {
            String[] idValues = item.snippet.split(",");
            if (idValues.length > 0 && !StringUtils.isEmpty(idValues[0])) {
                poiId = Integer.valueOf(idValues[0]);
            }
        }
        // An empty snippet or an id of zero or less leaves poiId at or below 0, so no listener is
        // told and true is returned.
        if (poiId <= 0) {
            return true;
        }

        // At most one listener is notified: the activity if it implements MapActivityListener,
        // otherwise the parent fragment, otherwise nobody.
        if (getActivity() instanceof BaseMapFragment.MapActivityListener) {
            ((BaseMapFragment.MapActivityListener) getActivity()).onPoiSelected(poiId);
        } else if (getParentFragment() instanceof BaseMapFragment.MapActivityListener) {
            ((BaseMapFragment.MapActivityListener) getParentFragment()).onPoiSelected(poiId);
        }

        return false;

    }


    @Override
    protected final GoogleMap.InfoWindowAdapter createInfoWindowAdapter() {
        return new GoogleMap.InfoWindowAdapter() {

            // One view is kept across calls, so later markers update it in place instead of
            // inflating the big layout again.
            View infoView;

            @Override
            public View getInfoWindow(Marker marker) {

                try {
                    // Anchors the window at the bottom centre of the marker image, the same anchor
                    // that the options from loadDataInBackground carry.
                    marker.setInfoWindowAnchor(0.5f, 1);
                    //snippet: id, rating, subject id, color, symbol
                    String[] values = marker.getSnippet().split(",");

                    if (infoView == null) {
                        // Fields 3 and 4 are the colour and the symbol; with "42,4.5,7,255,A" the
                        // view gets colour 255 and symbol A.
                        infoView = MarkerViewFactory.createMarkerView(Integer.valueOf(values[3]), values[4], getContext(), null,
                                R.layout.marker_big_layout, 0);
                    } else {
                        infoView = MarkerViewFactory.updateMarkerView(Integer.valueOf(values[3]), values[4], null,
                                infoView, 0);
                    }

                    return infoView;

                } catch (Exception e) {
                    // A null snippet, fewer than five fields or a non-numeric colour ends here
                    // with null, and because getInfoContents also returns null, Google Maps falls
                    // back to its default window.
                    return null;
                }
            }

            @Override
            public View getInfoContents(Marker marker) {
                return null;
            }
        };
    }

    @Override
    protected final void onLoadFailed() {
        if (mapView != null && ((GoogleMtripMap) mapView).googleMap != null) {
            ((GoogleMtripMap) mapView).googleMap.clear();
        }
    }


    @Override
    protected final void onDataLoaded(Object[] result) {

        // Nothing is drawn if the screen is gone, the background load returned null or the map
        // view has been torn down.
        if (isActivityGone() || result == null || mapView == null) {
            return;
        }
        try {
            // Index 0 holds the numbered markers, 1 the polyline and 2 the subject markers, in the
            // order loadDataInBackground builds the array.
            ArrayList<MarkerOptions> locations = (ArrayList<MarkerOptions>) result[2];
            ArrayList<MapLayerType> clusterItems = new ArrayList<>();

            //create cluster items
            for (MarkerOptions options : locations) {
                clusterItems.add(new MapLayerType(options));
            }
            // Subject markers go to the cluster manager, while the numbered trip markers are drawn
            // directly and the camera is fitted to them.
            clusterManager.addItems(clusterItems);

            //add markers and lines
            MapMarkerUtils.addMarkersAndBounds((ArrayList<MarkerOptions>) result[0], (GoogleMtripMap) mapView);
            ((GoogleMtripMap) mapView).addPolyline((PolylineOptions) result[1]);

        } catch (Exception e) {
            // A wrong array shape or a map error is logged without crashing; anything added before
            // the failure stays on the map.
            ErrorLogger.log(e, false);
        }
    }


    /**
     * categoryId, iconIndex and iconText are filled by isMapInitialized and read by
     * loadDataInBackground to build the subject icon.
     */
    protected int categoryId;
    protected int iconIndex;
    private String iconText;

    @Override
    protected final Object[] loadDataInBackground() {

        if (isActivityGone()) {
            return null;
        }

        ArrayList<MarkerOptions> markers = new ArrayList<>();
        ArrayList<MarkerOptions> clusterItems = new ArrayList<>();

        //line joining the trip's points
        PolylineOptions polylineOptions = new PolylineOptions();
        // Alpha 100 of 255 gives a semi-transparent red route line, 5 pixels wide.
        polylineOptions.color(Color.argb(100, 255, 0, 0));
        polylineOptions.width(5f);
        polylineOptions.visible(true);

        DatabaseHelper db;
        Trip trip;
        // Without a database or main trip nothing can be queried, so the method returns null and
        // onDataLoaded draws nothing.
        try {
            db = DatabaseHelper.getInstance(getContext());
            trip = Trip.getMainTrip(db);
        } catch (Exception e) {
            ErrorLogger.log(e, false);
            return null;
        }

        // Selects the trip's points for its current day; try-with-resources closes the cursor even
        // when a row throws.
        try (Cursor cursor = new CursorQueryBuilder(false, false).query(
                -1, null, trip.pk, null, null,
                null, null, trip.currentDay, -1, null, false, false,
                null, null, db)) {
            if (cursor != null) {
                while (cursor.moveToNext()) {

                    //get data
                    double y = Database.getDouble(cursor, "ZA_ZLATITUDE");
                    double x = Database.getDouble(cursor, "ZA_ZLONGITUDE");

                    // Rows without a valid coordinate are skipped but still move the cursor
                    // forward.
                    if (!CoordinateUtils.isValidCoordinate(y, x)) {
                        continue;
                    }

                    // Numbers follow the cursor position, so skipped rows leave gaps: if the
                    // second row is invalid, the labels read 1, 3, 4.
                    int index = cursor.getPosition() + 1;
                    int poiId = Database.getInt(cursor, "_id");
                    String name = Database.getString(cursor, "ZA_ZNAME");
                    // This local categoryId is the row's subject and goes into the snippet; the
                    // field with the same name, used for the icon cache below, is a different
                    // variable.
                    int categoryId = Database.getInt(cursor, "ZSUBJECT_ZIDMTRIP");

                    //create numbered default marker
                    BitmapDrawable markerDrawable = MarkerViewFactory.createDefaultDrawable(getContext());
                    // Draws the running number onto the default marker, passing 20 dp converted to
                    // pixels for the current display.
                    final Bitmap markerBitmap = MapUtils.createLabelBitmap(markerDrawable, String.valueOf(index),
                            (int) CursorUtils.dpToPx(20, getResources().getDisplayMetrics()));


                    BitmapDescriptor bitmapDescriptor = BitmapDescriptorFactory.fromBitmap(markerBitmap);

                    LatLng latLng = new LatLng(y, x);
                    // onItemClick and the info window split this snippet on commas again, so no
                    // field written into it may contain a comma.
                    MarkerOptions options = new MarkerOptions().position(latLng).icon(bitmapDescriptor)
                            .snippet(poiId + "," + Database.getFloat(cursor, "ZA_ZRATING") + "," + categoryId + "," +
                                            CursorUtils.parseColor(cursor.getString(cursor.getColumnIndex("ZA_MAINCOLOR")),
                                                    0)
                                    + "," + Database.getString(cursor, "ZSYMBOL")).title(name)
                            .infoWindowAnchor(0.5f, 1f);
                    markers.add(options);

                    //add line
                    polylineOptions.add(latLng);
                }
            }
        } catch (Exception e) {
            // A query failure is only logged; loading goes on with the markers read before it.
            ErrorLogger.log(e, false);
        }

        try {
            //cache marker icons
            BitmapDescriptor icon;
            // A negative indexOfKey means this subject has no cached icon yet, so the icon is
            // drawn once and stored.
            if (iconCache.indexOfKey(categoryId) < 0) {
                View markerView = MarkerViewFactory.createMarkerDrawable(iconIndex, iconText, null, getContext());
                final Bitmap bitmap = drawableToBitmap(markerView);
                icon = BitmapDescriptorFactory.fromBitmap(bitmap);
                iconCache.put(categoryId, icon);
            } else {
                icon = iconCache.get(categoryId);
            }

            // Fills clusterItems with the subject's markers, all using the shared icon.
            PoiQueries.addSubjectMarkers(categoryId, clusterItems, false, icon, null, db);

            // The order of this array must match the indexes that onDataLoaded reads.
            return new Object[]{markers, polylineOptions, clusterItems};
        } catch (Exception e) {
            ErrorLogger.log(e, false);
            return null;
        }
    }


    @Override
    public final String getScreenName() {
        return "Map-G-Browser";
    }



    @Override
    public void onDestroy() {
        super.onDestroy();

        // Releases the cached descriptors when the fragment is destroyed.
        if (iconCache != null) {
            iconCache.clear();
            iconCache = null;
        }
        iconText = null;
        addRemoveButton = null;
    }

    @Override
    public final int getLayoutId() {
        return R.layout.map_view_google;
    }

    @Override
    public final boolean isMapInitialized() {

        // With no subject stored under the host's subject key, the id reads 0 and stops preparation.
        categoryId = preferences.getInt(getCallbackHost().getTitle(), 0);
        if (categoryId <= 0) {
            return false;
        }

        // The subject's symbol and colour become the cluster icon that loadDataInBackground
        // builds.
        SubjectSettings settings = GuideSubject.getSubjectSettings(DatabaseHelper.getInstance(getContext()), categoryId);
        iconText = settings.symbol;
        iconIndex = settings.color;

        return true;

    }


    @Override
    public final void onLocationUpdated(Location location, String address, int addressId, int poiId, String poiList,
                                        boolean showPoiDetailOnAddPoi, int subCategory, boolean localityLoaded) {

        //remove marker
        removeSelectedMarker();

        // The previous marker has already been removed, so an invalid location leaves no selected
        // marker.
        if (!MapUtils.isValidLocation(location)) {
            return;
        }

        selectedMarker = ((GoogleMtripMap) mapView).addMarker(createMarkerOptions(subCategory, location,
                addressId, poiId, poiList));

        // newLatLng centres on the location and keeps the current zoom.
        CameraUpdate move = CameraUpdateFactory.newLatLng(
                new LatLng(location.getLatitude(), location.getLongitude()));
        moveCamera(move);

    }

    @Override
    public final void onMapUpdate() {
        // The activity is asked first, then the parent fragment; at most one is told before the
        // reload starts.
        if (getActivity() instanceof BaseMapFragment.MapActivityListener) {
            ((BaseMapFragment.MapActivityListener) getActivity()).onRefreshRequested();
        } else if (getParentFragment() instanceof BaseMapFragment.MapActivityListener) {
            ((BaseMapFragment.MapActivityListener) getParentFragment()).onRefreshRequested();
        }
        startLoading();
    }

    @Override
    public final void onFilterChanged(boolean filterNearby, boolean filterStoriesAndPhotos, boolean filterLocalActivities, boolean filterSightsAndLandmarks) {
        startLoading();
    }

    @Override
    public final void onPointSelected(org.mapsforge.a.a.a_2 mapPosition) {
        startLoading();
    }

    @Override
    public final BaseMapFragment.MapAsyncTask createLoadTask(RegionBounds regionBounds, boolean loadLocation, boolean loadPoi, boolean force, boolean allTasks) {
        return null;
    }

    @Override
    public final void onZoomChanged(float arg0) {
    }

    @Override
    public final boolean isNavigating() {
        return false;
    }

    @Override
    public final void onBearingChanged(float bearing) {
    }
}
