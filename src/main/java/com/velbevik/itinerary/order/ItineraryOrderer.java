package com.velbevik.itinerary.order;

import android.database.Cursor;

import com.velbevik.database.Database;
import com.velbevik.guide.Poi;
import com.velbevik.guide.Trip;
import com.velbevik.guide.TripVisit;
import com.velbevik.tools.ErrorLogger;

import org.mapsforge.a.a.a_2;

import java.util.ArrayList;
import java.util.List;

/**
 * Smart order of the trip's current day: within each period the visits are put in nearest-next
 * order, starting from the given point and going on from the last visit of the period before.
 * Visits without coordinates keep their relative order after the others; accommodation periods
 * are left alone.
 */
public final class ItineraryOrderer {

    private ItineraryOrderer() {
    }

    /**
     * Starts from a place of the trip, such as the day's accommodation; null starts from the first
     * visit of the day.
     */
    public static boolean orderFromPoi(Trip trip, Poi start, Database database) {
        return order(trip, start, database);
    }

    /**
     * Starts from the user's position.
     */
    public static boolean orderFromLocation(Trip trip, a_2 location, Database database) {
        return order(trip, location, database);
    }

    private static final class Stop {
        final int poiPk;
        final double latitude;
        final double longitude;
        final boolean located;

        Stop(int poiPk, double latitude, double longitude) {
            this.poiPk = poiPk;
            this.latitude = latitude;
            this.longitude = longitude;
            this.located = latitude != 0 || longitude != 0;
        }
    }

    private static boolean order(Trip trip, a_2 start, Database database) {
        if (trip == null) {
            return false;
        }
        final int day = trip.currentDay;
        Cursor cursor = null;
        try {
            cursor = TripVisit.queryDayVisits(day, trip.pk, database);
            if (cursor == null) {
                return false;
            }
            double[] from = start != null && (start.getLatitude() != 0 || start.getLongitude() != 0)
                    ? new double[]{start.getLatitude(), start.getLongitude()} : null;
            // The rows come period by period, in the guide's period order.
            int period = Integer.MIN_VALUE;
            boolean accommodation = false;
            List<Stop> stops = new ArrayList<>();
            while (cursor.moveToNext()) {
                final int poiPk = Database.getInt(cursor, "_id");
                if (poiPk <= 0) {
                    continue;
                }
                final int rowPeriod = Database.getInt(cursor, "ZVISIT_ZPERIODTYPE");
                if (rowPeriod != period) {
                    if (!accommodation) {
                        from = write(stops, from, day, period, trip.pk, database);
                    }
                    stops = new ArrayList<>();
                    period = rowPeriod;
                    accommodation = Database.getInt(cursor, "ZPERIODTYPE_ZISACCOMMODATION") == 1;
                }
                stops.add(new Stop(poiPk, Database.getDouble(cursor, "ZA_ZLATITUDE"), Database.getDouble(cursor, "ZA_ZLONGITUDE")));
            }
            if (!accommodation) {
                write(stops, from, day, period, trip.pk, database);
            }
            Trip.touchMainTrips(database);
            return true;
        } catch (Exception e) {
            ErrorLogger.log(e, false);
            return false;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Orders and stores one period; returns the point the next period starts from.
     */
    private static double[] write(List<Stop> stops, double[] from, int day, int period, int tripPk, Database database) {
        if (stops.isEmpty()) {
            return from;
        }
        final List<Stop> remaining = new ArrayList<>();
        final List<Stop> unlocated = new ArrayList<>();
        for (Stop stop : stops) {
            (stop.located ? remaining : unlocated).add(stop);
        }
        final List<Stop> ordered = new ArrayList<>();
        double[] current = from;
        while (!remaining.isEmpty()) {
            Stop next = remaining.get(0);
            if (current != null) {
                double best = Double.MAX_VALUE;
                for (Stop stop : remaining) {
                    final double distance = distance(current, stop);
                    if (distance < best) {
                        best = distance;
                        next = stop;
                    }
                }
            }
            remaining.remove(next);
            ordered.add(next);
            current = new double[]{next.latitude, next.longitude};
        }
        ordered.addAll(unlocated);
        int order = 1;
        for (Stop stop : ordered) {
            TripVisit.updateVisitOrder(stop.poiPk, order++, day, period, tripPk, database);
        }
        return current;
    }

    /**
     * Equirectangular approximation, enough to compare distances within a city.
     */
    private static double distance(double[] from, Stop to) {
        final double x = Math.toRadians(to.longitude - from[1]) * Math.cos(Math.toRadians((to.latitude + from[0]) / 2));
        final double y = Math.toRadians(to.latitude - from[0]);
        return x * x + y * y;
    }
}
