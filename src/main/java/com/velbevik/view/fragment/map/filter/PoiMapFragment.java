/*
 * Loads point-of-interest markers for the visible part of a map on a background task, draws them
 * on the map, and reports marker taps to the parent fragment. initMode reads the map mode from
 * preferences, and centerOnTarget uses it to pick a start point. That start point is either a
 * fresh device location, a POI id passed in the activity intent, or a plain reload of the region.
 * onMapStateChanged turns the map surface's current region into a RegionBounds and hands it to
 * loadRegion. The task from createLoadTask queries the POIs for that box off the main thread. Its
 * post-execute step then adds or selects each resulting annotation until the task is flagged to
 * cancel.
 */
package com.velbevik.view.fragment.map.filter;

import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.view.View;

import com.velbevik.enums.MapMode;
import com.velbevik.database.Database;
import com.velbevik.database.DatabaseHelper;
import com.velbevik.database.PoiQueries;
import com.velbevik.guide.GuideSubject;
import com.velbevik.guide.MapAnnotation;
import com.velbevik.guide.Poi;
import com.velbevik.location.LocationCache;
import com.velbevik.map.SKMapSurfaceViewIMap;
import com.velbevik.osm.bounds.RegionBounds;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.CursorUtils;
import com.velbevik.tools.ErrorLogger;
import com.velbevik.tools.Tracer;
import com.velbevik.tools.ViewUtils;
import com.velbevik.tools.StringUtils;
import com.velbevik.view.fragment.map.BaseMapFragment.MapAsyncTask;
import com.velbevik.view.map.AbstractMapFragment;
import com.runawaytrips.guides.alicante.R;
import com.skobbler.ngx.map.SKAnimationSettings;
import com.skobbler.ngx.map.SKAnnotation;
import com.skobbler.ngx.map.SKMapSurfaceView;

import java.util.ArrayList;

public class PoiMapFragment extends AbstractMapFragment<SKMapSurfaceViewIMap> {

    private MapMode mapMode;

    @Override
    public void onAnnotationSelected(SKAnnotation annotation) {
        // Guide annotations do not notify the host; instead the map zooms to the bounds of the
        // selected guide as stored in the database.
        if (annotation instanceof MapAnnotation && ((MapAnnotation) annotation).showGuide) {
            zoomToMapDef(RegionBounds.loadSelectedGuide(DatabaseHelper.getInstance(getContext())));

        } else if (annotation != null && mapView != null && !isActivityGone()) {
            // Notification needs a live map, a live activity and a callout view; if any of these
            // is missing, the tap is dropped.
            if (calloutView != null) {
                notifyHostAnnotationSelected(annotation);
            }
        }
    }

    /**
     * This function is used to notify host that an Annotation was selected
     */
    private void notifyHostAnnotationSelected(SKAnnotation annotation) {
        // Only the parent fragment is asked. If it does not implement PoiSelectionListener, the
        // selection is silently ignored.
        if (getParentFragment() instanceof PoiSelectionListener)
            ((PoiSelectionListener) getParentFragment()).onPoiSelected(annotation.getUniqueID());
    }

    @Override
    public final boolean initMode() {
        // The stored mode falls back to the EXPLORATION id when none is saved. The field stays set
        // until onDestroy clears it.
        mapMode = MapMode.valueOf(AppPreferences.getMapMode(MapMode.EXPLORATION.id, getContext()));
        return true;
    }

    @Override
    public final void centerOnTarget() {
        // Only this nearby-around-me mode prefers the device location. If no fresh fix is cached,
        // the method falls through to the intent check.
        if (mapMode == MapMode.LOCATE_POI_FROM_POI_DETAIL_NEAR_BY_AROUND_ME) {
            final Location location = LocationCache.getInstance().getFreshLocation();

            if (location != null) {
                mapView.centerOn(org.mapsforge.a.a.a_2.b(location));
                return;
            }
        }

        final Intent args = getActivity().getIntent();

        if (args != null) {

            // -1 is the default when the extra is absent, and the next check accepts only positive
            // ids, so an id of 0 is ignored as well.
            final int poiId = args.getIntExtra("ID_POI_KEY_TO_CENTER", -1);

            if (poiId > 0) {
                mapView.centerOn(Poi.findById(poiId, DatabaseHelper.getInstance(getContext())));
                return;
            }
        }

        // With no location or POI to center on, the region is reloaded with centering and
        // selection clearing both turned on.
        onMapStateChanged(true, true, false, false);
    }

    /**
     * Builds a bare SKAnnotation that carries only the id, so the host is told about the selection
     * without any map lookup. Then the region is redrawn without clearing or centering; the method
     * returns true in every case.
     */
    public final boolean selectAnnotationById(int id) {
        notifyHostAnnotationSelected(new SKAnnotation(id));
        onMapStateChanged(false, false, false, false);
        return true;
    }

    @Override
    public final int getLayoutId() {
        return R.layout.map_view_sk_new_with_gps_and_balloon;
    }

    @Override
    public final void onMapStateChanged(boolean centerOnSelected, boolean clearSelection, boolean showGps, boolean forceCancelCurrentTask) {
        if (mapView == null || isActivityGone())
            return;

        final SKMapSurfaceView mapSurfaceView = mapView.getMapSurfaceView();
        if (mapSurfaceView == null) return;

        // Clearing removes both the fragment's own annotation records and everything on the SK
        // surface, including custom POIs, so stale markers from the earlier region do not remain.
        if (clearSelection) {
            clearAnnotations();
            mapSurfaceView.deleteAllAnnotationsAndCustomPOIs();
        }

        // The load area is the bounding box of the surface's current region, so only POIs inside
        // the visible area are queried.
        loadRegion(new RegionBounds(mapSurfaceView.getBoundingBoxForRegion(mapSurfaceView.getCurrentMapRegion())), centerOnSelected, showGps, null, false, forceCancelCurrentTask);
    }

    @Override
    public final void setupBalloonLayout(View parent) {
        super.setupBalloonLayout(parent);

        // Setting a click listener makes the balloon parent clickable, so taps on the balloon are
        // consumed instead of reaching the map beneath it.
        parent.setOnClickListener(MapNoOpClickListener.INSTANCE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Drops the balloon annotation and the mode, so a destroyed fragment keeps no references
        // to them.
        balloonAnnotation = null;

        mapMode = null;
    }

    @Override
    public final MapAsyncTask createLoadTask(RegionBounds box, boolean centerOnSelected, boolean clearSelection, boolean showGps, boolean forceCancelCurrentTask) {
        return new MapAsyncTask(box, centerOnSelected, clearSelection) {

            private ArrayList<MapAnnotation> loadPoiAnnotations() {
                getClass().getName();
                new Tracer();

                // 200 is only the starting capacity; the list grows if the query returns more
                // rows.
                final ArrayList<MapAnnotation> result = new ArrayList<>(200);

                try {
                    mapView.clearAnnotations();

                    Cursor cursor = null;

                    try {
                        final DatabaseHelper db = DatabaseHelper.getInstance(getContext());

                        // The shared cursor variable always points at the most recently opened
                        // cursor, so the finally block closes whichever query is still open.
                        final Cursor cursor1 = cursor = GuideSubject.getSubjectTranslationCursor(db);
                        ArrayList<Integer> subjectIdList = new ArrayList<>();
                        while (cursor1 != null && cursor1.moveToNext()) subjectIdList.add(Database.getInt(cursor1, "ZSUBJECT_ZIDMTRIP"));
                        CursorUtils.close(cursor);

                        // Top POIs are fetched for the collected subject ids inside the box. The
                        // code reads column 0 as the POI id, columns 1 and 2 as coordinates,
                        // column 3 as an int, column 5 as a numeric string (0 when it cannot be
                        // parsed) and column 6 as a string.
                        final Cursor cursor2 = cursor = PoiQueries.querySubjectTopPois(box, subjectIdList, db);

                        while (cursor2 != null && cursor2.moveToNext()) {
                            int poiId = cursor2.getInt(0);

                            // When centering on a selection, rows matching firstPoi or secondPoi
                            // are left out of the result.
                            if (centerOnSelected && firstPoi != null && firstPoi.poiId == poiId)
                                continue;
                            if (centerOnSelected && secondPoi != null && secondPoi.poiId == poiId)
                                continue;
                            // The POI currently shown in the balloon gets the selected marker
                            // view; every other POI gets the normal marker view.
                            if (balloonAnnotation != null && poiId == balloonAnnotation.getUniqueID()) {
                                result.add(ViewUtils.createAnnotation(poiId, cursor2.getDouble(1), cursor2.getDouble(2), centerOnSelected, mapView.createSelectedMarkerView(
                                        cursor2.getInt(3),
                                        StringUtils.toInt(cursor2.getString(5), 0),
                                        cursor2.getString(6),
                                        null
                                ), null));
                            } else {
                                result.add(ViewUtils.createAnnotation(poiId, cursor2.getDouble(1), cursor2.getDouble(2), centerOnSelected, mapView.createMarkerView(
                                        cursor2.getInt(3),
                                        StringUtils.toInt(cursor2.getString(5), 0),
                                        cursor2.getString(6)
                                ), null));
                            }
                        }

                        new StringBuilder("redrawPois 5 ").append(shouldCancel);

                    } catch (Exception e) {
                        // Failures are logged and not rethrown, so the method still returns every
                        // annotation built before the error.
                        ErrorLogger.log(e, false);
                    } finally {
                        CursorUtils.close(cursor);
                    }
                } catch (Exception e) {
                    ErrorLogger.log(e, false);
                }

                return result;
            }

            @Override
            protected final Object doInBackground(Object[] args) {
                return loadPoiAnnotations();
            }

            @Override
            protected final void onPostExecute(Object result) {
                // The unchecked cast holds because doInBackground returns the list from
                // loadPoiAnnotations.
                ArrayList<MapAnnotation> annotations = (ArrayList<MapAnnotation>) result;

                // The superclass handling runs before any annotation is placed.
                super.onPostExecute(annotations);

                if (annotations != null) {
                    int len = annotations.size();
                    for (int i = 0; i < len; i++) {
                        new StringBuilder("onPostExecute.not.null:").append(i).append(" shouldCancel: ").append(shouldCancel);
                        // shouldCancel is checked before each item, so a cancellation stops the
                        // remaining additions. Annotations already placed stay on the map.
                        if (!shouldCancel) {
                            MapAnnotation annotation = annotations.get(i);

                            // Annotations flagged selectOnly are only selected by id and are never
                            // added as new markers.
                            if (annotation.selectOnly)
                                mapView.selectAnnotation(annotation.getUniqueID());
                            else
                                mapView.addAnnotation(annotation, SKAnimationSettings.ANIMATION_NONE);
                        } else
                            return;
                    }
                }

            }
        };
    }

    @Override
    public final String getScreenName() {
        return "Map";
    }

    @Override
    public final void onMapSetup() {
    }

    /**
     * Interface implemented by host class
     */
    public interface PoiSelectionListener {
        /**
         * Called when an Annotation is selected
         *
         * @param id - selected Annotation id
         */
        void onPoiSelected(int id);
    }
}
