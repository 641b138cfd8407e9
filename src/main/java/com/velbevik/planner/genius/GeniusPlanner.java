package com.velbevik.planner.genius;

import android.content.Context;
import android.database.Cursor;

import com.velbevik.database.Database;
import com.velbevik.guide.CategoryQuery;
import com.velbevik.guide.Poi;
import com.velbevik.guide.Trip;
import com.velbevik.guide.TripVisit;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.MapUtils;
import com.velbevik.util.DateUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The automatic itinerary ("Genius"): building one fills the main trip, set to the chosen dates,
 * with places of the selected guide. Each Genius category gives round(days * intensity / 2.5
 * * visit intensity) of its most popular places (intensity is the user's U_INTENSITY_&lt;category&gt;
 * setting, 2.5 by default, so one a day; visit intensity is the screen's U_DO_INTENSITY, 1 by
 * default); favorites come first when included, or alone. Each day takes the
 * nearest places from where the previous one ended (the accommodation at first), each place in
 * the least busy period that shows its subject. With U_DO_REGENERATE (default on) the user's
 * earlier non-accommodation visits are replaced. Setting cancelled stops the work.
 */
public final class GeniusPlanner {
    /** Set by the screen to stop a run; each run clears it when it starts. */
    public static volatile boolean cancelled;

    private static final int FAVORITES_EXCLUDED = 0;
    private static final int FAVORITES_ONLY = 2;

    private final Database db;

    public GeniusPlanner(long startTime, long endTime, int favoritesMode, Database db, Context context) {
        this.db = db;
        cancelled = false;
        Trip trip = Trip.getMainTrip(db);
        if (trip == null) {
            return;
        }
        trip.setStartDate(DateUtils.shiftByOffset(startTime, false));
        trip.setEndDate(DateUtils.shiftByOffset(endTime, false));
        trip = Trip.saveTrip(trip, true, true, db);
        if (trip == null || trip.pk <= 0) {
            return;
        }
        int days = (int) Math.max(1L, Math.round(DateUtils.absDaysBetween(startTime, endTime)) + 1L);
        if (AppPreferences.getInt("U_DO_REGENERATE", 1, context) == 1) {
            deleteGeneratedVisits(trip.pk, AppPreferences.getAccountShareId(context));
        }
        List<int[]> periods = loadPeriods();
        if (periods.isEmpty()) {
            return;
        }
        List<Poi> candidates = loadCandidates(trip.pk, days, favoritesMode, context);
        plan(candidates, periods, days, trip.pk);
    }

    private void deleteGeneratedVisits(int tripPk, int userId) {
        db.delete("ZVISIT", "ZTRIP=? AND ZPERIODTYPE IN (SELECT ZIDMTRIP FROM ZPERIODTYPE WHERE ifnull(ZISACCOMMODATION,0)!=1)"
                + " AND (ifnull(ZCREATORID,-1)=-1 OR ZCREATORID=?)", new String[]{String.valueOf(tripPk), String.valueOf(userId)});
    }

    /** {period type id, subjects limited (1) or not (0)} of the selected guide, in position order. */
    private List<int[]> loadPeriods() {
        List<int[]> periods = new ArrayList<>();
        try (Cursor cursor = db.rawQuery("SELECT ZPERIODTYPE.ZIDMTRIP, (SELECT count(*) FROM ZPERIODTYPESUBJECT"
                + " WHERE ZPERIODTYPESUBJECT.ZPERIODTYPE=ZPERIODTYPE.ZIDMTRIP) FROM ZGUIDE"
                + " JOIN ZPERIODTYPECONFITEM ON ZPERIODTYPECONFITEM.ZPERIODTYPECONF=ZGUIDE.ZPERIODTYPECONF"
                + " JOIN ZPERIODTYPE ON ZPERIODTYPE.ZIDMTRIP=ZPERIODTYPECONFITEM.ZPERIODTYPE"
                + " WHERE ZGUIDE.ZISSELECTED=1 AND ifnull(ZPERIODTYPE.ZISACCOMMODATION,0)!=1"
                + " ORDER BY ZPERIODTYPECONFITEM.ZPOSITION", null)) {
            while (cursor != null && cursor.moveToNext()) {
                periods.add(new int[]{cursor.getInt(0), cursor.getInt(1) > 0 ? 1 : 0});
            }
        }
        return periods;
    }

    private List<Poi> loadCandidates(int tripPk, int days, int favoritesMode, Context context) {
        List<Poi> list = new ArrayList<>();
        Set<Integer> taken = new HashSet<>();
        String notInTrip = " AND NOT EXISTS (SELECT 1 FROM ZVISIT WHERE ZVISIT.ZTRIP=?"
                + " AND ((ZVISIT.ZPOI>0 AND ZVISIT.ZPOI=ZPOI.ZIDMTRIP) OR (ZVISIT.ZPOIIDSHARE>0 AND ZVISIT.ZPOIIDSHARE=ZPOI.ZIDSHARE)"
                + " OR (ifnull(ZVISIT.ZPOIIDLOCAL,'')!='' AND ZVISIT.ZPOIIDLOCAL=ZPOI.ZIDLOCAL)))";
        String columns = "SELECT ZPOI.Z_PK, ZPOI.ZLATITUDE, ZPOI.ZLONGITUDE, ZPOI.ZSUBJECT FROM ZPOI";
        String usable = " ZPOI.ZISACTIVE=1 AND ifnull(ZPOI.ZHIDDEN,0)!=1 AND ifnull(ZPOI.ZMANUALLYDELETEDFROMTRIP,0)!=1";
        if (favoritesMode != FAVORITES_EXCLUDED) {
            read(columns + " WHERE ZPOI.ZFAVORITE=1 AND" + usable + notInTrip + " ORDER BY ZPOI.ZPOPULARITYRANK DESC",
                    new String[]{String.valueOf(tripPk)}, Integer.MAX_VALUE, list, taken);
        }
        if (favoritesMode == FAVORITES_ONLY) {
            return list;
        }
        try (Cursor categories = CategoryQuery.queryGeniusCategories(db)) {
            while (categories != null && categories.moveToNext() && !cancelled) {
                int categoryId = Database.getInt(categories, "ZCATEGORY_ZIDMTRIP");
                int count = Math.round(days * AppPreferences.getIntensity(categoryId, context) / 2.5f
                        * AppPreferences.getFloat("U_DO_INTENSITY", 1f, context));
                if (count > 0) {
                    read(columns + " JOIN ZCITY CITY ON CITY.ZIDMTRIP=ZPOI.ZCITY JOIN ZGUIDE ON ZGUIDE.ZIDMTRIP=CITY.ZGUIDE"
                                    + " WHERE ZGUIDE.ZISSELECTED=1 AND ZPOI.ZCATEGORY=? AND" + usable + notInTrip
                                    + " ORDER BY ZPOI.ZFEATURED DESC, ZPOI.ZPOPULARITYRANK DESC",
                            new String[]{String.valueOf(categoryId), String.valueOf(tripPk)}, count, list, taken);
                }
            }
        }
        return list;
    }

    private void read(String sql, String[] args, int limit, List<Poi> list, Set<Integer> taken) {
        try (Cursor cursor = db.rawQuery(sql, args)) {
            int added = 0;
            while (cursor != null && added < limit && cursor.moveToNext()) {
                Poi poi = new Poi(cursor.getInt(0));
                if (taken.add(poi.id)) {
                    poi.setLatitude(cursor.getDouble(1));
                    poi.setLongitude(cursor.getDouble(2));
                    poi.subjectId = cursor.getInt(3);
                    list.add(poi);
                    added++;
                }
            }
        }
    }

    private void plan(List<Poi> candidates, List<int[]> periods, int days, int tripPk) {
        int perDay = (int) Math.ceil(candidates.size() / (double) days);
        Poi accommodation = Poi.getAccommodation(db);
        Poi from = accommodation;
        for (int day = 1; day <= days && !candidates.isEmpty() && !cancelled; day++) {
            int[] periodLoad = new int[periods.size()];
            if (accommodation != null) {
                from = accommodation;
            }
            for (int n = 0; n < perDay && !candidates.isEmpty() && !cancelled; n++) {
                Poi next = nearest(candidates, from);
                candidates.remove(next);
                int index = choosePeriod(next, periods, periodLoad);
                if (index >= 0 && TripVisit.appendVisit(next.id, day, periods.get(index)[0], tripPk, false, db)) {
                    periodLoad[index]++;
                    from = next;
                }
            }
        }
    }

    /** The candidate closest to from; the first one when from has no position. */
    private static Poi nearest(List<Poi> candidates, Poi from) {
        Poi best = candidates.get(0);
        if (from == null || (from.getLatitude() == 0 && from.getLongitude() == 0)) {
            return best;
        }
        double bestDistance = Double.MAX_VALUE;
        for (Poi poi : candidates) {
            double distance = MapUtils.distance(from.getLatitude(), from.getLongitude(), poi.getLatitude(), poi.getLongitude());
            if (distance < bestDistance) {
                bestDistance = distance;
                best = poi;
            }
        }
        return best;
    }

    /** The least busy period that takes the place's subject (periods that list none take all), or -1. */
    private int choosePeriod(Poi poi, List<int[]> periods, int[] load) {
        int best = -1;
        for (int i = 0; i < periods.size(); i++) {
            int[] period = periods.get(i);
            if (period[1] == 1 && !db.hasRows("ZPERIODTYPESUBJECT", "ZPERIODTYPE=? AND ZSUBJECT=?",
                    new String[]{String.valueOf(period[0]), String.valueOf(poi.subjectId)})) {
                continue;
            }
            if (best < 0 || load[i] < load[best]) {
                best = i;
            }
        }
        return best;
    }
}
