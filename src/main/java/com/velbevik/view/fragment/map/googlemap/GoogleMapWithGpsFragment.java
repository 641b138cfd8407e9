/*
 * Shows the guide subjects as Google Map markers that go through the cluster manager, and chooses
 * where the camera opens. moveCameraToStart centers on the POI named in the activity intent, on
 * the selected guide's bounds when a reset is pending, or on a saved position.
 * loadDataInBackground builds marker options for each subject flagged for the map, and
 * onDataLoaded wraps them for the cluster manager and runs a similar camera choice. currentPoi is
 * set in moveCameraToStart and read by both load steps: its id joins the favorite ids, and it
 * takes precedence in camera placement. Map state changes and point selection reload at once,
 * while map updates reload after a one-second delay.
 */
package com.velbevik.view.fragment.map.googlemap;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.View;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.velbevik.database.Database;
import com.velbevik.database.DatabaseHelper;
import com.velbevik.database.PoiQueries;
import com.velbevik.guide.GuideSubject;
import com.velbevik.guide.Poi;
import com.velbevik.map.google.GoogleMtripMap;
import com.velbevik.osm.bounds.RegionBounds;
import com.velbevik.osm.views.marker.MarkerViewFactory;
import com.velbevik.tools.AppSession;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.CursorUtils;
import com.velbevik.tools.ErrorLogger;
import com.velbevik.view.fragment.map.googlemap.layer.MapLayerType;
import com.velbevik.view.fragment.map.BaseMapFragment.MapAsyncTask;
import com.runawaytrips.guides.alicante.R;

import java.util.ArrayList;

/**
 * Google map showing the markers of the guide subjects, centered on a POI,
 * on the saved position or on the selected guide.
 */
public class GoogleMapWithGpsFragment extends MarkerMapFragment {
    /**
     * Passed unchanged as the key to AppPreferences.getMapLatitude, getMapLongitude and getMapZoom in
     * onDataLoaded.
     */
    private int gpsPrefKey = 947381;
    /**
     * May be null, in which case both camera paths fall back to the guide reset or to a saved
     * position; onDestroy sets it back to null.
     */
    private Poi currentPoi;

    @Override
    public boolean isMapInitialized() {
        return true;
    }

    @Override
    public int getLayoutId() {
        return R.layout.map_view_google_with_gps_and_balloon;
    }

    @Override
    public String getScreenName() {
        return "Map-G-Map";
    }

    @Override
    public void onMapStateChanged(boolean sticky, boolean network, boolean work, boolean map) {
        // Any change of the state flags triggers a reload; the flag values themselves are not
        // read.
        startLoading();}

    @Override
    public void onPointSelected(org.mapsforge.a.a.a_2 previousItem) {
        // The previously selected item is ignored; selection only triggers a reload.
        startLoading();}

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cleared after the base teardown, so a later load sees no POI.
        currentPoi = null;}

    @Override
    public MapAsyncTask createLoadTask(RegionBounds region, boolean sticky, boolean network, boolean work, boolean map) {
        // No region-based load task is supplied.
        return null;
    }

    @Override
    public void onMapUpdate() {
        // Defers the reload by 1000 ms; a Handler built without a Looper argument posts to the
        // looper of the calling thread.
        new Handler().postDelayed(new DelayedReloadTask(this), 1000L);
    }

    @Override
    public void setupMap() {
        super.setupMap();
        if (mapView == null) return;

        GoogleMap googleMap = ((GoogleMtripMap) mapView).googleMap;
        // The wrapper can exist before its GoogleMap does, so the adapter is installed only once
        // the map is present.
        if (googleMap == null) return;

        GoogleMap.InfoWindowAdapter infoWindowAdapter = createInfoWindowAdapter();
        googleMap.setInfoWindowAdapter(infoWindowAdapter);
    }

    @Override
    public void moveCameraToStart() {
        // Every camera move below needs both the wrapper and its GoogleMap.
        if (mapView == null) return;
        if (((GoogleMtripMap) mapView).googleMap == null) return;

        Context context = getContext();

        // -10 is the default when the intent has no ID_POI_KEY; the result is kept for
        // loadDataInBackground and onDataLoaded.
        currentPoi = Poi.findById(getActivity().getIntent().getIntExtra("ID_POI_KEY", -10), DatabaseHelper.getInstance(getContext()));
        // A found POI overrides every other start position and is shown at zoom 17.
        if (currentPoi != null) {
            ((GoogleMtripMap) mapView).animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(currentPoi.getLatitude(), currentPoi.getLongitude()), 17f));
        } else {
            // recenter on the selected guide when a map reset is pending
            boolean resetUserGMap = false;
            // Called before reading AppSession.guideId, which the per-account reset key is built
            // from.
            AppSession.init(context);
            // The pending-reset flag is kept per guide, under a secure preference key built from
            // the session's guideId.
            if (preferences.getSecureBoolean(AppSession.accountKey(AppSession.guideId))) {
                resetUserGMap = true;
            }

            // Either the per-guide flag or the global reset preference recenters on the selected
            // guide.
            if (resetUserGMap || AppPreferences.isResetGoogleMap(context)) {
                RegionBounds bounds = RegionBounds.loadSelectedGuide(DatabaseHelper.getInstance(getContext()));
                if (bounds != null) {
                    org.mapsforge.a.a.a_2 center = bounds.getCenter();
                    // Both flags are cleared only after the camera has moved, so when the bounds
                    // or their center are missing the reset stays pending for the next call.
                    if (center != null) {
                        ((GoogleMtripMap) mapView).animateCamera(CameraUpdateFactory.newLatLngZoom(center.j(), bounds.minZoom));
                        AppSession.init(context);
                        preferences.putSecureBoolean(AppSession.accountKey(AppSession.guideId), false);
                        AppPreferences.setResetGoogleMap(false, context);
                    }
                }
            } else if (hasSavedPosition()) {
                // Saved-position keys are built from the session's guide key, so each guide keeps
                // its own position.
                AppSession.init(getContext());
                String accountId = AppSession.getGuideKey(getContext());
                // The current map position supplies the default for each stored value; with no
                // position, the camera does not move.
                org.mapsforge.a.a.b_2 position = ((GoogleMtripMap) mapView).getMapPosition();
                if (position != null) {
                    // For example, with no stored latitude the current latitude is used, narrowed
                    // to float.
                    float latitude = preferences.getFloat(latitudeKey(accountId), (float) position.a.getLatitude());
                    float longitude = preferences.getFloat(longitudeKey(accountId), (float) position.a.getLongitude());
                    int zoomLevel = preferences.getInt(zoomKey(accountId), position.b);
                    ((GoogleMtripMap) mapView).animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), zoomLevel));
                }
            }
        }
    }

    @Override
    protected Bitmap createIcon(int key, int color, String iconPath) {
        // The key is not used; the icon is the subject's symbol view in the given color, drawn
        // into a bitmap.
        View iconView = MarkerViewFactory.createSymbolViewWithColor(color, iconPath, null, getContext());
        return drawableToBitmap(iconView);
    }

    @Override
    protected GoogleMap.InfoWindowAdapter createInfoWindowAdapter() {
        return new GoogleMap.InfoWindowAdapter() {

            @Override
            public View getInfoWindow(Marker marker) {
                try {
                    // Anchors the window at the bottom center of the marker image instead of the
                    // default top center.
                    marker.setInfoWindowAnchor(0.5f, 1.0f);

                    String snippet = marker.getSnippet();
                    // The snippet holds comma-separated fields: field 3 is parsed as an int color
                    // and field 4 is the symbol. A snippet with fewer than five fields, or a
                    // non-numeric color, throws, and the catch falls through to null.
                    String[] info = snippet.split(",");
                    Integer color = Integer.valueOf(info[3]);
                    String symbol = info[4];

                    return MarkerViewFactory.createMarkerView(color, symbol, getContext(), null, R.layout.marker_big_layout);
                } catch (Exception ignore) {
                }
                // Null here makes the map call getInfoContents, which also returns null, so the
                // map shows its default info window.
                return null;
            }

            @Override
            public View getInfoContents(Marker marker) {
                return null;
            }
        };
    }

    @Override
    protected void onLoadFailed() {
        // On failure every marker and shape is removed from the map.
        if (mapView != null) {
            GoogleMap googleMap = ((GoogleMtripMap) mapView).googleMap;
            if (googleMap != null) googleMap.clear();
        }
    }

    @Override
    protected Object[] loadDataInBackground() {
        // A null result is ignored by onDataLoaded, so nothing is drawn.
        if (isActivityGone()) return null;

        try {
            ArrayList<MarkerOptions> markers = new ArrayList<>();
            Database dataBase = DatabaseHelper.getInstance(getContext());
            // buildMarkers fills the marker list and returns the favorite ids, which may be null
            // and are passed to each subject's marker query.
            ArrayList<Integer> favoriteIds = buildMarkers(markers, true, dataBase);

            // The current POI's id joins the favorite ids only when that list exists.
            if(favoriteIds != null && currentPoi != null){
                favoriteIds.add(currentPoi.poiId);
            }

            // try-with-resources closes the cursor. An exception inside stops the loop, but the
            // markers gathered so far are still returned.
            try (Cursor subjectCursor = GuideSubject.getSubjectTranslationCursor(dataBase)) {
                while (subjectCursor != null && subjectCursor.moveToNext()) {
                    int subjectId = Database.getInt(subjectCursor, "ZSUBJECT_ZIDMTRIP");
                    int showInMap = Database.getInt(subjectCursor, "ZSHOW_ON_MAP");
                    // Only subjects whose ZSHOW_ON_MAP is exactly 1 get markers.
                    if (showInMap != 1) continue;
                    int color = CursorUtils.parseColor(subjectCursor.getString(subjectCursor.getColumnIndex("ZA_MAINCOLOR")), 0);
                    String iconPath = Database.getString(subjectCursor, "ZSYMBOL");
                    String uniqueKey = "";

                    BitmapDescriptor icon = getCachedIcon(subjectId, color, iconPath, uniqueKey);
                    // The SHOW_FAVORITE preference, false when unset, is passed with the icon and
                    // the favorite ids.
                    PoiQueries.addSubjectMarkers(Integer.valueOf(subjectId), markers, preferences.getBoolean("SHOW_FAVORITE", false), icon, favoriteIds, dataBase);
                }
            } catch (Exception exception) {
                ErrorLogger.log(exception, false);
            }

            // Only slot 0 is read by onDataLoaded; slot 1 stays null.
            Object[] objects = new Object[]{markers, null};
            return objects;
        } catch (Exception exception) {
            ErrorLogger.log(exception, false);
        }
        return null;
    }

    @Override
    protected void onDataLoaded(Object[] data) {
        if (isActivityGone()) return;

        if (data == null) return;
        if (clusterManager == null) return;

        // Each MarkerOptions is wrapped in a MapLayerType so that the cluster manager can take it.
        ArrayList<MarkerOptions> markers = (ArrayList<MarkerOptions>) data[0];
        ArrayList<MapLayerType> chaches = new ArrayList<>();
        for (MarkerOptions marker : markers) {
            chaches.add(new MapLayerType(marker));
        }
        clusterManager.addItems(chaches);

        Context context = getContext();
        // The POI takes precedence here only when currentPoi.h() is true; otherwise the reset and
        // saved-position rules apply.
        if (currentPoi != null && currentPoi.h()) {
            ((GoogleMtripMap) mapView).animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(currentPoi.getLatitude(), currentPoi.getLongitude()), 17f));
        } else {
            AppSession.init(context);
            // This is the same reset rule as in moveCameraToStart, with the same clearing of both
            // flags after a successful move.
            if (preferences.getSecureBoolean(AppSession.accountKey(AppSession.guideId)) || AppPreferences.isResetGoogleMap(context)) {
                RegionBounds bounds = RegionBounds.loadSelectedGuide(DatabaseHelper.getInstance(getContext()));
                if (bounds != null) {
                    org.mapsforge.a.a.a_2 center = bounds.getCenter();
                    if (center != null) {
                        ((GoogleMtripMap) mapView).animateCamera(CameraUpdateFactory.newLatLngZoom(center.j(), bounds.minZoom));
                        AppSession.init(context);
                        preferences.putSecureBoolean(AppSession.accountKey(AppSession.guideId), false);
                        AppPreferences.setResetGoogleMap(false, context);
                    }
                }
            } else {
                // Position stored under gpsPrefKey; the checks below treat -1 as unset.
                float latitude = AppPreferences.getMapLatitude(gpsPrefKey, context);
                float longitude = AppPreferences.getMapLongitude(gpsPrefKey, context);
                int zoom = AppPreferences.getMapZoom(gpsPrefKey, context);
                // no stored position, or stored position outside the guide
                if ((longitude == latitude && latitude == -1.0F) || zoom == -1
                        || (getMapData() != null && !getMapData().containsCoordinate(latitude, longitude))) {
                    // The fallback is taken when latitude and longitude are both -1, when zoom is
                    // -1, or when map data exists and does not contain the point. For example, a
                    // stored 38.3, -0.5 at zoom 14 that lies inside the data moves straight there.
                    // Within the fallback, the guide center is used only when there is no saved
                    // position; otherwise the camera is left as it is.
                    if (!hasSavedPosition()) {
                        RegionBounds bounds = RegionBounds.loadSelectedGuide(DatabaseHelper.getInstance(getContext()));
                        // Unlike the reset branch, this recentering leaves both reset flags
                        // untouched.
                        if (bounds != null) {
                            org.mapsforge.a.a.a_2 center = bounds.getCenter();
                            if (center != null) {
                                ((GoogleMtripMap) mapView).animateCamera(CameraUpdateFactory.newLatLngZoom(center.j(), bounds.minZoom));
                            }
                        }
                    }
                } else {
                    ((GoogleMtripMap) mapView).moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), zoom));
                }
            }
        }
    }

}
