/*
 * Turns the risk data JSON in the fragment arguments into translucent blue circles on a Google map
 * and fits the camera around them. loadDataInBackground parses the "risk-data" argument into
 * CircleOptions and returns them wrapped in a one-element array. onDataLoaded unwraps that array,
 * adds each circle to the map and collects four edge points per circle in a bounds builder before
 * fitting the camera. Both steps stop early when isActivityGone() reports true. Map state changes and
 * item clicks simply call startLoading again, and createGeoCircleJson builds the same "geoCircles"
 * entry shape that the parser reads.
 */
package com.velbevik.view.fragment.map.googlemap;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;

import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.maps.android.SphericalUtil;
import com.velbevik.map.google.GoogleMtripMap;
import com.velbevik.osm.bounds.RegionBounds;
import com.velbevik.tools.CursorUtils;
import com.velbevik.tools.ErrorLogger;
import com.velbevik.tools.StringUtils;
import com.velbevik.util.CoordinateUtils;
import com.velbevik.view.fragment.map.BaseMapFragment;
import com.runawaytrips.guides.alicante.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the risk alert areas, passed in the fragment arguments, as circles on a Google map.
 */
public class DetailMapFragment extends MarkerMapFragment {

    /**
     * create a json for geocircles
     */
    public static JSONArray createGeoCircleJson(double latitude, double longitude) throws JSONException {
        // Builds a one-entry array. "rkm" is read as kilometres, so the fixed 1 becomes a 1000 m
        // circle once loadDataInBackground multiplies it by 1000.
        JSONArray crlArray = new JSONArray();
        JSONObject jsonObj = new JSONObject()
                .put("lat", latitude)
                .put("lng", longitude)
                .put("rkm", 1);
        crlArray.put(jsonObj);
        return crlArray;
    }


    /**
     * Registers a MapReadyListener built with this fragment on the Google map wrapper.
     */
    @Override
    protected final void registerMapListener() {
        ((GoogleMtripMap) mapView).addMapReadyCallback(new MapReadyListener(this));
    }


    /**
     * load data in background thread
     *
     * @return the circle options of the risk areas
     */
    @Override
    protected final Object[] loadDataInBackground() {
        if (isActivityGone()) {
            return null;
        }
        Object[] returnVal = null;
        try {
            List<Object> circleObjArray = new ArrayList<>();
            try {
                Bundle args = getArguments();
                String riskJson = args.getString("risk-data");
                // A missing or blank "risk-data" argument yields null, which onDataLoaded treats
                // as nothing to draw.
                if (StringUtils.isBlank(riskJson)) {
                    return null;
                }
                // The 1 dp stroke is converted to pixels once for all circles, so its on-screen
                // thickness follows the display density.
                float strokeWidth = CursorUtils.dpToPx(1, getResources().getDisplayMetrics());
                JSONObject riskObj = new JSONObject(riskJson);
                JSONArray geoCircles = riskObj.optJSONArray("geoCircles");
                // A missing "geoCircles" array ends the loop at once, leaving an empty list rather
                // than null.
                for (int i = 0; geoCircles != null && i < geoCircles.length(); i++) {
                    JSONObject currCircleJson = geoCircles.optJSONObject(i);
                    double latitude = currCircleJson.optDouble("lat");
                    double longitude = currCircleJson.optDouble("lng");
                    // Entries whose coordinates fail isValidCoordinate are skipped one at a time,
                    // and the remaining entries are still drawn.
                    if (!CoordinateUtils.isValidCoordinate(latitude, longitude)) {
                        continue;
                    }
                    // The radius is kilometres times 1000, so "rkm": 2.5 gives 2500 m. Fill alpha
                    // 50 of 255 keeps the map visible beneath the circle.
                    circleObjArray.add(new CircleOptions()
                            .center(new LatLng(latitude, longitude))
                            .strokeWidth(strokeWidth)
                            .radius(currCircleJson.optDouble("rkm") * 1000)
                            .strokeColor(Color.BLUE)
                            .fillColor(Color.argb(50, 0, 0, 255)));
                }
            } catch (Exception ex) {
                // A parse error stops the loop but is only logged, so circles built before it are
                // still returned below.
                ErrorLogger.log(ex, false);
            }
            // onDataLoaded reads this list back from index 0.
            return new Object[] {circleObjArray};
        } catch (Exception ex) {
            ErrorLogger.log(ex, false);
        }
        return returnVal;
    }


    /**
     * adds the loaded circles to the map and fits the camera around them
     *
     * @param result
     */
    @Override
    protected final void onDataLoaded(Object[] result) {
        if (!isActivityGone()) {
            if (result == null) {
                return;
            }
            try {
                // This is an unchecked cast: result[0] is the ArrayList that loadDataInBackground
                // stored there.
                ArrayList<CircleOptions> circleOps = (ArrayList<CircleOptions>) result[0];
                GoogleMtripMap map = (GoogleMtripMap) mapView;
                LatLngBounds.Builder builder = new LatLngBounds.Builder();

                // With no circles, no shapes are added and the camera is left where it is.
                if (circleOps != null && !circleOps.isEmpty()) {
                    for (CircleOptions currOptions : circleOps) {
                        map.googleMap.addCircle(currOptions);
                        LatLng center = currOptions.getCenter();
                        // For a 1000 m radius the four offsets lie 1000 m out at headings 0, 90,
                        // 180 and 270, so the bounds cover the whole circle rather than just its
                        // center.
                        double radius = currOptions.getRadius();
                        // include the circle's north, east, south and west edges
                        builder = builder.include(SphericalUtil.computeOffset(center, radius, 0)).
                                include(SphericalUtil.computeOffset(center, radius, 90)).
                                include(SphericalUtil.computeOffset(center, radius, 180)).
                                include(SphericalUtil.computeOffset(center, radius, 270));
                    }
                    // fitBounds receives true only when exactly one circle was drawn, together
                    // with the builder holding all edge points and 12.0F.
                    MapMarkerUtils.fitBounds(circleOps.size() == 1, builder, 12.0F, map);
                }
            } catch (Exception ex) {
                ErrorLogger.log(ex, false);
            }
        }
    }


    /**
     * clears the map
     */
    @Override
    protected final void onLoadFailed() {
        // Clears everything drawn on the Google map, so a failed load leaves no earlier circles
        // behind.
        if (mapView != null && ((GoogleMtripMap) mapView).googleMap != null) {
            ((GoogleMtripMap) mapView).googleMap.clear();
        }
    }


    @Override
    public final void onMapUpdate() {
        // new Handler() binds to the calling thread's Looper, so RefreshTask runs on that thread
        // 1000 ms later.
        new Handler().postDelayed(new RefreshTask(this), 1000);
    }


    /**
     * reloads the map data
     */
    @Override
    public final void onMapStateChanged(boolean redraw, boolean rebind, boolean relayout, boolean force) {
        startLoading();
    }


    /**
     * reloads the map data
     *
     * @param mapItem
     */
    @Override
    public final void onPointSelected(org.mapsforge.a.a.a_2 mapItem) {
        startLoading();
    }


    @Override
    protected final boolean isClusteringEnabled() {
        // Clustering stays off because this map shows only circles.
        return false;
    }


    @Override
    public final BaseMapFragment.MapAsyncTask createLoadTask(RegionBounds box, boolean centerChanged, boolean zoomChanged,
            boolean rebind, boolean keepMarkers) {
        // Returns null here, because this fragment produces its data in loadDataInBackground.
        return null;
    }


    @Override
    public final int getLayoutId() {
        return R.layout.map_view_google_risk_alert;
    }


    @Override
    public final String getScreenName() {
        return "Map-Risk-Alert";
    }


    @Override
    public final boolean applySettings() {
        return true;
    }


    /**
     * Returning true consumes the marker click, so the Google Maps default of moving the camera
     * and opening an info window does not happen.
     */
    @Override
    public boolean onMarkerClick(Marker marker) {
        return true;
    }
}
