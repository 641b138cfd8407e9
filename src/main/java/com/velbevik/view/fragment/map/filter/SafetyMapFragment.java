/*
 * Shows safety-score markers for the map definition's area and opens a detail balloon when one is
 * tapped. The load task's background step reads score rows and draws one colored annotation per
 * valid coordinate, labelled with its score. It also fills poiDetails with a MapPoi keyed by the
 * row's ROW_ID, which onAnnotationSelected later looks up. The step clears both the map and
 * poiDetails before reading, so each load replaces the earlier markers.
 */
package com.velbevik.view.fragment.map.filter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;

import com.velbevik.database.Database;
import com.velbevik.database.DatabaseHelper;
import com.velbevik.guide.MapAnnotation;
import com.velbevik.guide.MapPoi;
import com.velbevik.guide.PoiCursorQuery;
import com.velbevik.osm.bounds.RegionBounds;
import com.velbevik.osm.views.marker.MarkerViewFactory;
import com.velbevik.tools.ErrorLogger;
import com.velbevik.tools.FontUtils;
import com.velbevik.tools.Strings;
import com.velbevik.tools.ViewUtils;
import com.velbevik.util.CoordinateUtils;
import com.velbevik.view.fragment.map.BaseMapFragment.MapAsyncTask;
import com.runawaytrips.guides.alicante.R;
import com.skobbler.ngx.map.SKAnimationSettings;
import com.skobbler.ngx.map.SKAnnotation;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Safety Map Fragment
 *
 */
public class SafetyMapFragment extends BaseMapFilterFragment {

    /**
     * Holds the detail for each drawn marker. The key is the ROW_ID that is also passed as the
     * annotation's id when it is created.
     */
    protected HashMap<Integer, MapPoi> poiDetails = new HashMap<>();

    @Override
    public void onAnnotationSelected(SKAnnotation annotation) {
        // Annotations flagged ignoreTap produce no balloon.
        if (annotation instanceof MapAnnotation && ((MapAnnotation) annotation).ignoreTap)
            return;

        // A tap shows a balloon only if the balloon layout exists and details have been loaded. An
        // id with no stored MapPoi does nothing.
        if (balloonLayout != null && annotation != null && poiDetails != null && !poiDetails.isEmpty()) {
            final MapPoi poi = poiDetails.get(annotation.getUniqueID());

            if (poi != null) {
                showPoiMarker(poi);
                MarkerViewFactory.fillBalloon(poi, balloonMainLayout);
                ViewUtils.show(balloonLayout);
            }
        }
    }

    @Override
    public final MapAsyncTask createLoadTask(RegionBounds box, boolean centerOnSelected, boolean clearSelection, boolean showGps, boolean forceCancelCurrentTask) {
        return new MapAsyncTask(box, centerOnSelected, clearSelection) {

            @Override
            protected final Object doInBackground(Object[] args) {
                return loadSafetyPois();
            }

            @Override
            protected final void onPostExecute(Object result) {
                super.onPostExecute((ArrayList<MapAnnotation>) result);
            }

            private ArrayList<MapAnnotation> loadSafetyPois() {
                final ArrayList<MapAnnotation> annotations = new ArrayList<>();

                // try-with-resources closes the cursor on every exit path, and it is skipped
                // without error if the query returns null.
                try (final Cursor cursor = PoiCursorQuery.querySafetyScores(mapView.getMapDef(), DatabaseHelper.getInstance(getContext()))) {
                    final Context ctx = getContext();

                    mapView.clearAnnotations();
                    poiDetails.clear();

                    // Rewinding to position -1 makes the first moveToNext land on row 0, even if
                    // the cursor was already moved.
                    if (cursor != null) cursor.moveToPosition(-1);

                    final Typeface tf = FontUtils.getDefaultTypeface();
                    MapAnnotation old = null;

                    while (cursor != null && cursor.moveToNext()) {
                        final double latitude = Database.getDouble(cursor, "ZSS_ZLATITUDE");
                        final double longitude = Database.getDouble(cursor, "ZSS_ZLONGITUDE");

                        // Rows with invalid coordinates get neither a marker nor a poiDetails
                        // entry.
                        if (CoordinateUtils.isValidCoordinate(latitude, longitude)) {
                            final int score = Database.getInt(cursor, "ZSS_ZSCORE");
                            final String id = Database.getString(cursor, "_id");
                            final String type = Database.getString(cursor, "ZSS_ZDISTRICT");

                            // The marker is flagged when the district is "Overall", ignoring case.
                            // Its color comes from the score, and its label is the score as a
                            // whole number, so a score of 7 shows "7".
                            final MapAnnotation annotation = ViewUtils.createAnnotation(Database.getInt(cursor, "ROW_ID"), latitude, longitude,
                                    "Overall".equalsIgnoreCase(type),
                                    MarkerViewFactory.scoreColor(score),
                                    Strings.format(ctx, "%d", score),
                                    ctx,
                                    tf
                            );

                            // only the first annotation is handed back to the task result
                            if (old == null) {
                                annotations.add(annotation);
                                old = annotation;
                            }

                            // Every valid annotation is added to the map here, not only the one
                            // returned as the result.
                            mapView.addAnnotation(annotation, SKAnimationSettings.ANIMATION_NONE);

                            // The detail object is built by the Google Maps variant's static
                            // createPoi from the same cursor row.
                            final MapPoi poi = com.velbevik.view.fragment.map.googlemap.SafetyMapFragment.createPoi(cursor, id, latitude, longitude, ctx);
                            poiDetails.put(Database.getInt(cursor, "ROW_ID"), poi);
                        }
                    }
                } catch (Exception e) {
                    ErrorLogger.log(e, false);
                }

                // Runs after the loop even when the query threw, because the exception is caught
                // above.
                addMapMarkers(false);

                return annotations;
            }
        };
    }

    @Override
    public final void restoreLastPosition() {
        if (isActivityGone() || mapView == null)
            return;

        final RegionBounds mapDef = mapView.getMapDef();

        if (mapDef == null)
            return;

        // Zooms to the whole map definition box instead of a saved position; nothing happens while
        // the map or its definition is missing.
        zoomToBox(mapDef.toSkBoundingBox(), 4, 4);
    }

    @Override
    public final String getScreenName() {
        return "Map-Safety";
    }

    @Override
    public final int getLayoutId() {
        return R.layout.map_view_sk_travel_safety;
    }

    @Override
    public final boolean initMode() {
        // This screen needs no mode setup and always reports success.
        return true;
    }
}
