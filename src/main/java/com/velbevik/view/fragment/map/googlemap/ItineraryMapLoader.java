/*
 * Turns the destination rows into map data for the cruise map superclass. Each row whose "lat;lng"
 * geopoint parses to a valid coordinate becomes a marker and a DestinationInfo. The marker's
 * snippet carries the row id, and the DestinationInfo is stored under that same id, which links a
 * marker to its balloon data. Consecutive valid points are collected into a block that is closed
 * and restarted at each meridian crossing. Each finished block becomes one polyline from
 * buildRoute.
 */
package com.velbevik.view.fragment.map.googlemap;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.velbevik.database.Database;
import com.velbevik.database.DatabaseHelper;
import com.velbevik.dao.model.voyage.TravelTypeChecker;
import com.velbevik.guide.DestinationInfo;
import com.velbevik.guide.DestinationQueries;
import com.velbevik.tools.CursorUtils;
import com.velbevik.tools.DateFormatUtils;
import com.velbevik.tools.DateFormats;
import com.velbevik.tools.ErrorLogger;
import com.velbevik.tools.FontUtils;
import com.velbevik.tools.StringUtils;
import com.velbevik.util.CoordinateUtils;
import com.velbevik.util.DateUtils;
import com.velbevik.view.fragment.map.filter.CruiseItineraryMapFragment;
import com.velbevik.view.travel.voyage.VoyageAdapter;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Itinerary map that loads the destinations from the cursor, adds a marker for each
 * destination geopoint and draws the route between them, split where it crosses the 180th meridian.
 */

public class ItineraryMapLoader extends GoogleCruiseMapFragment {

    /**
     * Returns null when detached. Otherwise it returns {marker options, polylines, place infos}. A
     * parse or query error stops the loop, but whatever was collected before it is still returned.
     */
    @Override
    protected final Object[] loadDataInBackground() {
        if (isActivityGone())
            return null;
        try {
            // Rebuilt on every load so destinations removed from the database leave no stale
            // entries, and handed over on the UI thread. Entries are keyed by row id, so a
            // duplicate id overwrites the earlier one.
            HashMap<Integer, DestinationInfo> infos = new HashMap<>();
            ArrayList<MarkerOptions> poiMarkers = new ArrayList<>();
            ArrayList<PolylineOptions> polylineOptions = new ArrayList<>();
            Context context = getContext();
            // The formatters are created once per load and reused for every row.
            SimpleDateFormat simpleDateFormat = DateFormats.timeFormat();
            DateFormat dateFormat = DateFormatUtils.getDateFormat(context);
            try (Cursor c = DestinationQueries.queryDestinations(DatabaseHelper.getInstance(getContext()))) {
                List<LatLng> block = new ArrayList<>();
                DateFormat formatter = DateFormatUtils.getDayFormat(context);
                if (c != null) {
                    // Rewinds the cursor so the moveToNext loop starts at the first row even if
                    // the cursor was already moved.
                    c.moveToPosition(-1);
                }
                Typeface key = FontUtils.getMarkerTypeface();
                LatLng lastPoint = null;
                while (c != null && c.moveToNext()) {
                    // Rows with an empty geopoint, a geopoint that is not exactly two
                    // ";"-separated parts, or an invalid coordinate are skipped without updating
                    // lastPoint, so the route joins the valid points on either side of them.
                    String geoPoint = Database.getString(c, "ZDESTINATION_GEOPOINT");
                    double lat, lng;
                    LatLng thisPoint;
                    if (StringUtils.isEmpty(geoPoint)) {
                        continue;
                    }
                    String[] latlon = geoPoint.split(";");
                    if (latlon.length == 2) {
                        lat = Double.parseDouble(latlon[0]);
                        lng = Double.parseDouble(latlon[1]);
                        if (CoordinateUtils.isValidCoordinate(lat, lng)) {
                            thisPoint = new LatLng(lat, lng);
                        } else {
                            continue;
                        }
                    } else {
                        continue;
                    }
                    if (lastPoint != null) {
                        // split the route where it crosses the 180th meridian
                        double delta1 = (lastPoint.longitude + 360) % 360;
                        double delta2 = (lng + 360) % 360;
                        // West to east. With last point (10, -170) and this one (20, 170):
                        // normalised 190 and 170, and 360 - 20 = 340 is not under 180, so the
                        // split is at -180. Then a = 10 / (170 - 360 + 170) = -0.5, b = 10 - 85 =
                        // -75, and latitude1 = 90 - 75 = 15. The first block ends at (15, -180)
                        // and the next one starts at (15, 180).
                        if (delta1 > 180.0 && delta2 < 180.0) {
                            int longitude1;
                            // When the shorter way passes through 0 instead (for example from -10
                            // to 10), the split lies on the prime meridian and both blocks meet at
                            // longitude 0.
                            if (360 - Math.abs(delta1 - delta2) < 180.0) {
                                longitude1 = 0;
                            } else {
                                longitude1 = -180;
                            }
                            double a = (lat - lastPoint.latitude) / ((longitude1 == 0 ? lng : lng - 360.0) - lastPoint.longitude);
                            double b = lastPoint.latitude - a * lastPoint.longitude;
                            double latitude1 = a * longitude1 + b;
                            block.add(new LatLng(latitude1, longitude1));
                            polylineOptions.add(buildRoute(block, getResources()));
                            block.clear();
                            block.add(new LatLng(latitude1, -longitude1));
                        } else if (delta1 < 180 && delta2 > 180) {
                            int longitude1;
                            if (360 - Math.abs(delta1 - delta2) < 180.0) {
                                longitude1 = 0;
                            } else {
                                longitude1 = 180;
                            }
                            double a = (lat - lastPoint.latitude) / ((longitude1 == 0 ? lng : lng + 360.0) - lastPoint.longitude);
                            double b = lastPoint.latitude - a * lastPoint.longitude;
                            double latitude1 = a * longitude1 + b;
                            block.add(new LatLng(latitude1, longitude1));
                            polylineOptions.add(buildRoute(block, getResources()));
                            block.clear();
                            block.add(new LatLng(latitude1, -longitude1));
                        }
                    }
                    // Added after any split, so this point begins the new block.
                    block.add(thisPoint);
                    int cruiseId = Database.getInt(c, "ZDS_CRUISEID");
                    int dayIndex;
                    // The destination day is used only for rows without a cruise id (0 or less)
                    // whose travel type passes usesDestinationDay; every other row uses ZDS_ZDAY.
                    if (cruiseId <= 0 && TravelTypeChecker.usesDestinationDay(Database.getString(c, "ZVOYAGE_ZTRAVELTYPE"))) {
                        dayIndex = Database.getInt(c, "ZDS_ZDAYDESTINATION");
                    } else {
                        dayIndex = Database.getInt(c, "ZDS_ZDAY");
                    }
                    int id = Database.getInt(c, "_id");
                    poiMarkers.add(new MarkerOptions().position(new LatLng(lat, lng)).
                            icon(createMarkerIcon(context, key, dayIndex))
                            .snippet(String.valueOf(id)));
                    // Only the start date goes through shiftByOffset. The end date is used as stored.
                    long startDate = DateUtils.shiftByOffset(Database.getLong(c, "zdestinations_zstartdate"), true);
                    long endDate = Database.getLong(c, "ZDESTINATIONS_zenddate");
                    DestinationInfo destinationInfo =
                            CruiseItineraryMapFragment.createBalloonInfo(id, dayIndex, lat, lng, simpleDateFormat, dateFormat, c, context);
                    destinationInfo.dateRange = CursorUtils.fromHtml(VoyageAdapter.formatDateRange(startDate, endDate, formatter, false, null));
                    infos.put(id, destinationInfo);
                    // Updated only for rows that produced a valid point, which the meridian check
                    // compares against.
                    lastPoint = thisPoint;
                }
                // Closes the last block. A single valid point still produces a one-point polyline.
                if (block.size() > 0) {
                    polylineOptions.add(buildRoute(block, getResources()));
                }
            } catch (Exception e) {
                // Errors from the query or loop are logged, and the lists collected so far are
                // still returned below.
                ErrorLogger.log(e, false);
            }
            return new Object[]{poiMarkers, polylineOptions, infos};
        } catch (Exception e) {
            ErrorLogger.log(e, false);
        }
        // Reached only when an error occurs outside the cursor block.
        return null;
    }


    @Override
    public final String getScreenName() {
        return "Map-Travel-Iti";
    }

}
