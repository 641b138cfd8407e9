/*
 * Shows the active trip's current day. Each stop gets a numbered marker, accommodation stops show
 * their symbol instead, and route lines come from a per-day KML file when one exists or join the
 * stops directly otherwise. createLoadTask returns a MapAsyncTask whose loadMarkers runs in the
 * background: it queries the day's stops, adds markers straight to mapView, and records which POI
 * ids are accommodations. Tapping a marker re-creates it through showBalloonForPoi and tells a
 * MapActivityListener (the activity first, otherwise the parent fragment). reload tells that
 * listener and then reloads with annotations cleared.
 */
package com.velbevik.view.fragment.map.filter;

import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.velbevik.database.Database;
import com.velbevik.database.DatabaseHelper;
import com.velbevik.database.PoiQueries;
import com.velbevik.offline.FileStorage;
import com.velbevik.offline.datasource.CursorQueryBuilder;
import com.velbevik.guide.GeoPoint;
import com.velbevik.guide.MapAnnotation;
import com.velbevik.guide.Poi;
import com.velbevik.guide.Trip;
import com.velbevik.map.SKMapSurfaceViewIMap;
import com.velbevik.osm.bounds.RegionBounds;
import com.velbevik.tools.AppSession;
import com.velbevik.tools.CursorUtils;
import com.velbevik.tools.ErrorLogger;
import com.velbevik.tools.FontUtils;
import com.velbevik.tools.PolylineFactory;
import com.velbevik.tools.StringUtils;
import com.velbevik.tools.ViewUtils;
import com.velbevik.view.fragment.map.BaseMapFragment.MapActivityListener;
import com.velbevik.view.fragment.map.BaseMapFragment.MapAsyncTask;
import com.velbevik.view.fragment.detail.PoiDialogFragment;
import com.velbevik.view.map.AbstractMapFragment;
import com.runawaytrips.guides.alicante.R;
import com.skobbler.ngx.SKCoordinate;
import com.skobbler.ngx.map.SKAnimationSettings;
import com.skobbler.ngx.map.SKAnnotation;
import com.skobbler.ngx.map.SKCoordinateRegion;
import com.skobbler.ngx.map.SKMapSurfaceView;
import com.skobbler.ngx.map.SKPolyline;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MapTripFragment
extends AbstractMapFragment<SKMapSurfaceViewIMap> {
    /**
     * Colour of unselected markers. It is set in createLoadTask before the load task reads it, and
     * again in onPanStarted.
     */
    private int markerColor;
    /**
     * Written from the load task and read by showBalloonForPoi. It is volatile, and the load fills
     * a new list and only then replaces the reference, so readers never see a half-filled list.
     */
    private volatile ArrayList<Integer> accommodationIds = new ArrayList<>();

    @Override
    public final MapAsyncTask createLoadTask(RegionBounds regionBounds, boolean force, boolean quiet, boolean fromCache, boolean animate) {
        this.markerColor = ContextCompat.getColor(this.getContext(), R.color.gh_subject_un_selected_center);
        return new MapAsyncTask(regionBounds, force, quiet){

            // Markers are added to mapView one by one inside the loop. Any exception is logged and
            // the method still returns. The cursor is closed in finally, even when the query, file
            // reading or parsing fails.
            private ArrayList<MapAnnotation> loadMarkers() {
                ArrayList<MapAnnotation> arrayList = new ArrayList<MapAnnotation>(200);
                Cursor cursor = null;
                try {
                    // Removes the previous markers before this day's stops are added.
                    MapTripFragment.this.mapView.clearAnnotations();
                    DatabaseHelper database = DatabaseHelper.getInstance(MapTripFragment.this.getContext());
                    // Rebuilt on each load and swapped in once complete, so that showBalloonForPoi
                    // only treats the stops of the current day as accommodations.
                    ArrayList<Integer> loadedAccommodationIds = new ArrayList<>();
                    Context context = MapTripFragment.this.getContext();
                    Trip trip = Trip.getActiveTrip(database);
                    // Only the trip's primary key and currentDay serve as filters here. Marker
                    // numbers follow the cursor's row order.
                    cursor = new CursorQueryBuilder(true, false).query(-1, null, trip.pk, null, null, null, null, trip.currentDay, -1, null, false, false, null, null, database);
                    FileStorage fileStorage = FileStorage.getInstance(context);
                    // AppSession must be initialised before AppSession.guideId is read to build
                    // the route file path.
                    AppSession.init(context);
                    String routeFilePath = fileStorage.getRouteFilePath(AppSession.guideId, trip.shareId, trip.currentDay);
                    // Whether this file exists decides the route source: KML segments if it does,
                    // a line through the stops if not.
                    boolean routeFileExists = new File(routeFilePath).exists();
                    List routePoints = new ArrayList<>();
                    while (cursor != null && cursor.moveToNext()) {
                        int position = cursor.getPosition();
                        double latitude = Database.getDouble(cursor, "ZA_ZLATITUDE");
                        double longitude = Database.getDouble(cursor, "ZA_ZLONGITUDE");
                        // Stop coordinates go into the route only when there is no route file.
                        // Otherwise routePoints is filled from the KML.
                        if (!routeFileExists) {
                            routePoints.add(new org.mapsforge.a.a.a_2(latitude, longitude));
                        }
                        int poiId = Database.getInt(cursor, "_id");
                        MapAnnotation annotation;
                        // Accommodation rows show their ZSYMBOL in the symbol typeface. Other rows
                        // show their 1-based row position, and accommodation rows still use up a
                        // position. Example: if row 2 (position 1) is accommodation, row 3
                        // (position 2) is labelled "3" and no marker reads "2".
                        if (Database.getInt(cursor, "ZPERIODTYPE_ZISACCOMMODATION") == 1) {
                            loadedAccommodationIds.add(poiId);
                            annotation = ViewUtils.createMarker(poiId, latitude, longitude, MapTripFragment.this.markerColor, Database.getString(cursor, "ZSYMBOL"), context, FontUtils.getSymbolTypeface(context));
                            annotation.accommodation = true;
                        } else {
                            annotation = ViewUtils.createMarker(poiId, latitude, longitude, MapTripFragment.this.markerColor, ViewUtils.getPositionLabel(position + 1, context), context, FontUtils.getDefaultTypeface());
                        }
                        annotation.numbered = true;
                        // The stored index is what onAnnotationSelected passes to
                        // showBalloonForPoi, so the highlighted marker keeps the same number.
                        annotation.index = cursor.getPosition() + 1;
                        MapTripFragment.this.mapView.addAnnotation(annotation, SKAnimationSettings.ANIMATION_NONE);
                    }
                    // Replaces the old list only after the loop finishes. If the KML parsing below
                    // fails, the new ids are already in place.
                    MapTripFragment.this.accommodationIds = loadedAccommodationIds;
                    if (!routeFileExists) {
                        // Without a route file the stops are joined by a single polyline.
                        if (routePoints.size() > 0) {
                            SKMapSurfaceView mapSurfaceView = MapTripFragment.this.mapView.getMapSurfaceView();
                            SKPolyline polyline = PolylineFactory.create(routePoints);
                            // The polyline uses identifier 189, so any annotation holding that id
                            // is removed before it is added.
                            MapTripFragment.this.mapView.removeAnnotation(189);
                            polyline.setIdentifier(189);
                            mapSurfaceView.addPolyline(polyline);
                            MapTripFragment.this.zoomToBox(RegionBounds.boundsOfCoordinates(routePoints), 80, 300);
                        }
                    } else {
                        try {
                            SKMapSurfaceView mapSurfaceView = MapTripFragment.this.mapView.getMapSurfaceView();
                            // Each KML placemark becomes its own polyline, with identifiers 1, 2,
                            // 3 in placemark order. Every parsed point is also added to
                            // routePoints so the zoom covers the whole route.
                            Iterator<com.kml.parser.model.KmlPlacemark> iterator = com.kml.parser.model.KmlDocument.parse(new FileInputStream(new File(routeFilePath))).placemarks.iterator();
                            int polylineId = 1;
                            while (iterator.hasNext()) {
                                com.kml.parser.model.KmlPlacemark segment = iterator.next();
                                ArrayList<SKCoordinate> segmentPoints = new ArrayList<>();
                                String coordinates = segment.coordinates;
                                if (!StringUtils.isEmpty(coordinates)) {
                                    // Space-separated "longitude,latitude" pairs.
                                    String[] pairs = coordinates.split(" ");
                                    // A coordinate string with no space, which is a single pair,
                                    // adds no points.
                                    if (pairs != null && pairs.length > 1) {
                                        for (String pair : pairs) {
                                            String[] values = pair.split(",");
                                            if (values != null && values.length > 1) {
                                                // Pairs are longitude first. Example: "2.5,41.3"
                                                // gives latitude 41.3 and longitude 2.5. A malformed
                                                // number makes Double.valueOf throw, which the outer
                                                // catch logs, ending this load.
                                                org.mapsforge.a.a.a_2 point = new org.mapsforge.a.a.a_2(Double.valueOf(values[1]), Double.valueOf(values[0]));
                                                segmentPoints.add(point);
                                                routePoints.add(point);
                                            }
                                        }
                                    }
                                    SKPolyline polyline = PolylineFactory.create(segmentPoints);
                                    polyline.setIdentifier(polylineId);
                                    polylineId++;
                                    mapSurfaceView.addPolyline(polyline);
                                }
                            }
                            MapTripFragment.this.zoomToBox(RegionBounds.boundsOfCoordinates(routePoints), 80, 300);
                        }
                        catch (FileNotFoundException fileNotFoundException) {
                            ErrorLogger.log(fileNotFoundException, false);
                        }
                    }
                }
                catch (Exception exception) {
                    ErrorLogger.log(exception, false);
                }
                finally {
                    CursorUtils.close(cursor);
                }
                return arrayList;
            }

            @Override
            protected final Object doInBackground(Object[] params) {
                return this.loadMarkers();
            }

            @Override
            protected final void onPostExecute(Object result) {
                // Markers were added from the background. requestRender makes the surface redraw
                // now so they show.
                super.onPostExecute((ArrayList)result);
                MapTripFragment.this.mapView.getMapSurfaceView().requestRender();
            }

        };
    }

    @Override
    public final int getLayoutId() {
        return R.layout.map_view_sk_new;
    }

    @Override
    public final String getScreenName() {
        return "Map-Trip";
    }

    @Override
    public final boolean initMode() {
        return true;
    }

    @Override
    public final void onMapSetup() {
        // With no selected annotation the callout is hidden. Otherwise the detail
        // dialog opens for that POI.
        if (this.balloonAnnotation == null) {
            this.calloutView.setVisibility(View.GONE);
            return;
        }
        // The POI type is read from the database by the annotation's unique id.
        PoiDialogFragment.showPoiDialogByMode(11000, this.balloonAnnotation.getUniqueID(), Poi.getType(this.balloonAnnotation.getUniqueID(), DatabaseHelper.getInstance(this.getContext())), false, 0, this.getChildFragmentManager());
    }

    @Override
    public void onMapRegionChangeEnded(SKCoordinateRegion sKCoordinateRegion) {
    }

    @Override
    public void onMapRegionChangeStarted(SKCoordinateRegion sKCoordinateRegion) {
    }

    @Override
    public void onMapRegionChanged(SKCoordinateRegion sKCoordinateRegion) {
    }

    @Override
    public final void onPanStarted() {
        // markerColor is also assigned when a load task is created, so markers created before the
        // first pan use the same colour.
        this.markerColor = ContextCompat.getColor(this.getContext(), R.color.gh_subject_un_selected_center);
    }

    @Override
    public final void setupBalloonLayout(View view) {
        super.setupBalloonLayout(view);
        view.setOnClickListener(EmptyClickListener.INSTANCE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops the references once the fragment is destroyed. accommodationIds is emptied and
        // then set to null.
        this.balloonAnnotation = null;
        if (this.accommodationIds != null) {
            this.accommodationIds.clear();
            this.accommodationIds = null;
        }
    }

    @Override
    public final void showBalloonAt(Location location, String number, int color, int selectedColor, String label, boolean animated, int poiId, boolean centerOnMap) {
        if (location == null) {
            return;
        }
        GeoPoint geoPoint = new GeoPoint();
        geoPoint.poiId = poiId;
        geoPoint.setLatitude(location.getLatitude());
        geoPoint.setLongitude(location.getLongitude());
        geoPoint.color = color;
        geoPoint.selectedColor = selectedColor;
        geoPoint.label = label;
        int index = 1;
        if (!StringUtils.isEmpty(number)) {
            index = Integer.valueOf(number);
        }
        this.showBalloonForPoi(geoPoint, index);
    }

    @Override
    public final void showBalloonForPoi(GeoPoint geoPoint, int index) {
        // Runs before the null check, so a null geoPoint still clears the current highlight.
        this.clearAnnotations();
        if (geoPoint == null) {
            return;
        }
        this.mapView.removeAnnotation(geoPoint.poiId);
        // Two markers share the POI id. The one in markerColor is kept in highlightAnnotation, and
        // the one in selectedColor is added to the map. Accommodation POIs show their label in the
        // symbol typeface; all others show the index.
        MapAnnotation mapAnnotation = ViewUtils.createMarker(geoPoint.poiId, geoPoint.getLatitude(), geoPoint.getLongitude(), this.markerColor, this.accommodationIds.contains(geoPoint.poiId) ? geoPoint.label : String.valueOf(index), this.getContext(), this.accommodationIds.contains(geoPoint.poiId) ? FontUtils.getSymbolTypeface(this.getContext()) : FontUtils.getDefaultTypeface());
        mapAnnotation.numbered = true;
        mapAnnotation.index = index;
        this.highlightAnnotation = mapAnnotation;
        mapAnnotation = ViewUtils.createMarker(geoPoint.poiId, geoPoint.getLatitude(), geoPoint.getLongitude(), geoPoint.selectedColor, this.accommodationIds.contains(geoPoint.poiId) ? geoPoint.label : String.valueOf(index), this.getContext(), this.accommodationIds.contains(geoPoint.poiId) ? FontUtils.getSymbolTypeface(this.getContext()) : FontUtils.getDefaultTypeface());
        mapAnnotation.numbered = true;
        mapAnnotation.index = index;
        this.mapView.addAnnotation(mapAnnotation);
    }

    @Override
    public void onAnnotationSelected(SKAnnotation sKAnnotation) {
        // An overview annotation zooms to the selected guide's bounds instead of opening a
        // balloon.
        if (sKAnnotation instanceof MapAnnotation && ((MapAnnotation)sKAnnotation).overview) {
            this.zoomToMapDef(RegionBounds.loadSelectedGuide(DatabaseHelper.getInstance(this.getContext())));
            return;
        }
        if (sKAnnotation != null && this.mapView != null && !this.isActivityGone() && this.calloutView != null) {
            // The cast assumes every non-overview annotation is a MapAnnotation. The activity is
            // notified when it is a MapActivityListener; the parent fragment is notified only when
            // the activity is not.
            this.showBalloonForPoi(PoiQueries.loadPoiDetail(sKAnnotation.getUniqueID(), false, DatabaseHelper.getInstance(this.getContext())), ((MapAnnotation)sKAnnotation).index);
            if (this.getActivity() instanceof MapActivityListener) {
                ((MapActivityListener)this.getActivity()).onPoiSelected(sKAnnotation.getUniqueID());
                return;
            }
            if (this.getParentFragment() instanceof MapActivityListener) {
                ((MapActivityListener)this.getParentFragment()).onPoiSelected(sKAnnotation.getUniqueID());
            }
        }
    }

    @Override
    public final void reload() {
        // The listener is notified the same way as on selection: the activity first, otherwise the
        // parent fragment. Then everything reloads with force and clearExisting set.
        if (this.getActivity() instanceof MapActivityListener) {
            ((MapActivityListener)this.getActivity()).onReload();
        } else if (this.getParentFragment() instanceof MapActivityListener) {
            ((MapActivityListener)this.getParentFragment()).onReload();
        }
        this.onMapStateChanged(true, true, false, false);
    }

    @Override
    public final void onMapStateChanged(boolean force, boolean clearExisting, boolean quiet, boolean animate) {
        if (this.mapView == null) {
            return;
        }
        SKMapSurfaceView sKMapSurfaceView = this.mapView.getMapSurfaceView();
        if (sKMapSurfaceView == null) {
            return;
        }
        // Clearing removes both the tracked annotations and everything on the surface, including
        // the route polylines' companion annotations, before loadRegion runs for the visible
        // bounding box.
        if (clearExisting) {
            this.clearAnnotations();
            sKMapSurfaceView.deleteAllAnnotationsAndCustomPOIs();
        }
        this.loadRegion(new RegionBounds(sKMapSurfaceView.getBoundingBoxForRegion(sKMapSurfaceView.getCurrentMapRegion())), force, quiet, null, false, animate);
    }

}
