/*
 * Draws a voyage itinerary on the map. A background task reads destination rows from the database
 * and gives each row with a valid geopoint a day-numbered annotation and a balloon record. It also
 * joins those points into polylines. When a leg passes from the western to the eastern hemisphere,
 * or back, the current polyline ends at an interpolated point on longitude 0 or ±180, whichever is
 * nearer, and a new one starts on the far side. The map then zooms to the first closed segment, or
 * to the whole line if there is none, and onPostExecute shows the first destination's annotation.
 */
package com.velbevik.view.fragment.map.filter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;

import com.velbevik.database.Database;
import com.velbevik.database.DatabaseHelper;
import com.velbevik.guide.DestinationInfo;
import com.velbevik.guide.DestinationQueries;
import com.velbevik.guide.MapAnnotation;
import com.velbevik.osm.bounds.RegionBounds;
import com.velbevik.tools.CursorUtils;
import com.velbevik.tools.DateFormatUtils;
import com.velbevik.tools.DateFormats;
import com.velbevik.tools.ErrorLogger;
import com.velbevik.tools.FontUtils;
import com.velbevik.tools.PolylineFactory;
import com.velbevik.tools.StringUtils;
import com.velbevik.tools.Strings;
import com.velbevik.tools.ViewUtils;
import com.velbevik.util.CoordinateUtils;
import com.velbevik.util.DateUtils;
import com.velbevik.view.fragment.map.BaseMapFragment;
import com.velbevik.view.travel.voyage.VoyageAdapter;
import com.skobbler.ngx.SKCoordinate;
import com.skobbler.ngx.map.SKAnimationSettings;
import com.skobbler.ngx.map.SKAnnotation;
import com.skobbler.ngx.map.SKBoundingBox;
import com.skobbler.ngx.map.SKMapSurfaceView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

/**
 * Only supplies its own load task and screen name; mapView, balloonInfos, routeColor, zoomToBox
 * and showAnnotation are inherited from the parent fragment.
 */
public class RouteLoader
extends CruiseItineraryMapFragment
{
    /**
     * Only bounds and the first two flags reach MapAsyncTask; thirdFlag and fourthFlag are not
     * passed on.
     */
    @Override
    public final BaseMapFragment.MapAsyncTask createLoadTask(RegionBounds bounds, boolean firstTaskFlag, boolean secondTaskFlag, boolean thirdFlag, boolean fourthFlag)
    {
        return new BaseMapFragment.MapAsyncTask(bounds, firstTaskFlag, secondTaskFlag){

            // Every annotation goes straight onto the map, but the returned list holds at most the
            // first one. Clearing the map annotations and balloonInfos first makes each run
            // replace the previous route instead of adding to it.
            private ArrayList<MapAnnotation> buildRoute() {
                ArrayList<MapAnnotation> list = new ArrayList<MapAnnotation>();
                SKBoundingBox bound = null;
                Cursor c = null;
                try {
                    Context context = RouteLoader.this.getContext();
                    RouteLoader.this.mapView.clearAnnotations();
                    RouteLoader.this.balloonInfos.clear();
                    SimpleDateFormat sDateFormat = DateFormats.timeFormat();
                    DateFormat mDateFormat = DateFormatUtils.getDateFormat(context);
                    ArrayList<SKCoordinate> coordinates = new ArrayList<SKCoordinate>();
                    c = DestinationQueries.queryDestinations(DatabaseHelper.getInstance(RouteLoader.this.getContext()));
                    DateFormat dateFormat = DateFormatUtils.getDayFormat(context);
                    if (c != null) {
                        // Rewinds to before the first row so the moveToNext loop below reads every
                        // row from the start.
                        c.moveToPosition(-1);
                    }
                    Typeface fontFactory = FontUtils.getDefaultTypeface();
                    SKMapSurfaceView mapSurfaceView = RouteLoader.this.mapView.getMapSurfaceView();
                    SKCoordinate previous = null;
                    MapAnnotation firstAnnotation = null;
                    // Incremented before each split, so the first polyline id is 11. With one
                    // crossing the ids are 11 and 12; with none the single final line is 11.
                    int polilineId = 10;
                    while (c != null && c.moveToNext()) {
                        String geopoint = c.getString(c.getColumnIndex("ZDESTINATION_GEOPOINT"));
                        // Geopoints are stored as "lat;lon". Skipped rows leave previous
                        // unchanged, so the next kept point joins to the last kept one. A
                        // non-numeric part makes Double.valueOf throw, which ends the whole loop
                        // in the catch below.
                        if (StringUtils.isEmpty(geopoint)) continue;
                        String[] tempnumber = geopoint.split(";");
                        if (tempnumber.length != 2) continue;
                        double latitude = Double.valueOf(tempnumber[0]).doubleValue();
                        double longitude = Double.valueOf(tempnumber[1]).doubleValue();
                        if (!CoordinateUtils.isValidCoordinate(latitude, longitude)) continue;
                        SKCoordinate currentCoordinate = org.mapsforge.a.a.a_2.a(latitude, longitude);
                        if (previous != null) {
                            // Split the route into a new polyline where it crosses the 180th meridian
                            double prevLon360 = (previous.getLongitude() + 360.0) % 360.0;
                            double curLon360 = (longitude + 360.0) % 360.0;
                            // Previous point lies in the western half, above 180 in 0–360 form,
                            // and the current one in the eastern half.
                            if (prevLon360 > 180.0 && curLon360 < 180.0) {
                                double latB = previous.getLatitude();
                                double longB = previous.getLongitude();
                                // Interpolates the latitude where the leg meets longitude -180,
                                // or 0 for a short hop over it.
                                // Example: previous (0, -170) and current (10, 170) give a
                                // denominator of -20, a slope of -0.5 and a latalt of 5, the
                                // midpoint.
                                boolean crossesZero = 360.0 - Math.abs(prevLon360 - curLon360) < 180.0;
                                double slope = (latitude - latB) / ((crossesZero ? longitude : -180.0 - (180.0 - longitude)) - longB);
                                double latalt = slope * (crossesZero ? 0.0 : -180.0) + (latB - longB * slope);
                                int longitudealt;
                                // Repeats the crossesZero test: 0 is chosen when going over the
                                // prime meridian is the shorter way.
                                if (360.0 - Math.abs(prevLon360 - curLon360) < 180.0) {
                                    longitudealt = 0;
                                } else {
                                    longitudealt = -180;
                                }
                                // Closes the current segment at the crossing point and draws it.
                                // The next segment then restarts at the mirrored longitude, so
                                // -180 becomes 180 while 0 stays 0, and the line continues from
                                // the opposite map edge.
                                coordinates.add(org.mapsforge.a.a.a_2.a(latalt, longitudealt));
                                ++polilineId;
                                mapSurfaceView.addPolyline(PolylineFactory.create(polilineId, coordinates, RouteLoader.this.getResources()));
                                // Only the first closed segment sets the zoom bounds; later
                                // segments never change them.
                                if (bound == null) {
                                    bound = RegionBounds.boundsOfCoordinates(coordinates);
                                }
                                coordinates.clear();
                                coordinates.add(org.mapsforge.a.a.a_2.a(latalt, -longitudealt));
                            } else if (prevLon360 < 180.0 && curLon360 > 180.0) {
                                double latB = previous.getLatitude();
                                double longB = previous.getLongitude();
                                boolean crossesZero = 360.0 - Math.abs(prevLon360 - curLon360) < 180.0;
                                double slope = (latitude - latB) / ((crossesZero ? longitude : 180.0 + (180.0 + longitude)) - longB);
                                double latalt = slope * (crossesZero ? 0.0 : 180.0) + (latB - longB * slope);
                                int longitudealt;
                                if (360.0 - Math.abs(prevLon360 - curLon360) < 180.0) {
                                    longitudealt = 0;
                                } else {
                                    longitudealt = 180;
                                }
                                coordinates.add(org.mapsforge.a.a.a_2.a(latalt, longitudealt));
                                ++polilineId;
                                mapSurfaceView.addPolyline(PolylineFactory.create(polilineId, coordinates, RouteLoader.this.getResources()));
                                if (bound == null) {
                                    bound = RegionBounds.boundsOfCoordinates(coordinates);
                                }
                                coordinates.clear();
                                coordinates.add(org.mapsforge.a.a.a_2.a(latalt, -longitudealt));
                            }
                        }
                        coordinates.add(currentCoordinate);
                        // The row's _id is used both as the annotation id and as the balloonInfos
                        // key, and the annotation label is the day number.
                        int d = Database.getInt(c, "_id");
                        int day = Database.getInt(c, "ZDS_ZDAY");
                        int style = RouteLoader.this.routeColor;
                        String txt = Strings.format(context, "%d", Integer.valueOf(day));
                        MapAnnotation startann = ViewUtils.createAnnotation(d, latitude, longitude, false, style, txt, context, fontFactory);
                        // Only the first valid destination is returned, for onPostExecute to show.
                        if (firstAnnotation == null) {
                            list.add(startann);
                            firstAnnotation = startann;
                        }
                        RouteLoader.this.mapView.addAnnotation(startann, SKAnimationSettings.ANIMATION_NONE);
                        long dateS = Database.getLong(c, "zdestinations_zstartdate");
                        // Only the start date goes through shiftByOffset; the end date is passed
                        // to formatDateRange as read.
                        dateS = DateUtils.shiftByOffset(dateS, true);
                        long dateE = Database.getLong(c, "ZDESTINATIONS_zenddate");
                        DestinationInfo balloonInfo = CruiseItineraryMapFragment.createBalloonInfo(d, day, latitude, longitude, sDateFormat, mDateFormat, c, context);
                        balloonInfo.dateRange = CursorUtils.fromHtml(VoyageAdapter.formatDateRange(dateS, dateE, dateFormat, false, null));
                        // A duplicate _id overwrites the earlier balloon record.
                        RouteLoader.this.balloonInfos.put(d, balloonInfo);
                        previous = currentCoordinate;
                    }
                    // Draws the last open segment with the id after the last split. The zoom uses
                    // bound if a crossing set it; otherwise it covers this whole segment.
                    if (coordinates.size() > 0) {
                        mapSurfaceView.addPolyline(PolylineFactory.create(polilineId + 1, coordinates, RouteLoader.this.getResources()));
                        SKBoundingBox zoomBound = bound == null ? RegionBounds.boundsOfCoordinates(coordinates) : bound;
                        RouteLoader.this.zoomToBox(zoomBound, 150, 150);
                    }
                }
                catch (Exception e) {
                    // On any exception, polylines and annotations already added stay on the map
                    // and the list built so far is still returned; the finally block closes the
                    // cursor on both paths.
                    ErrorLogger.log(e, false);
                }
                finally {
                    CursorUtils.close(c);
                }
                return list;
            }

            @Override
            protected final Object doInBackground(Object[] params) {
                return this.buildRoute();
            }

            @Override
            protected final void onPostExecute(Object result) {
                SKAnnotation zoomable;
                ArrayList annotations = (ArrayList)result;
                // The parent handler runs first; the first annotation is shown only when the list
                // is non-empty.
                super.onPostExecute(annotations);
                if (annotations == null) return;
                if (annotations.size() <= 0 || (zoomable = (SKAnnotation)annotations.get(0)) == null) return;
                RouteLoader.this.showAnnotation(zoomable);
            }
        };
    }

    @Override
    public final String getScreenName() {
        // Fixed name under which this screen is reported.
        return "Map-Travel-Iti";
    }

}
