package com.velbevik.offline.datasource;

import android.database.Cursor;

import com.velbevik.database.Database;
import com.velbevik.guide.TripVisit;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The visits of one trip day instead of guide POIs. A map asks for the day's full rows (with
 * period type, symbol and position); a trip list asks for the filtered visit rows of the day.
 */
public class CursorQueryBuilder extends PoiDataSource {

    private final boolean mapMode;
    private final boolean listMode;

    public CursorQueryBuilder(boolean mapMode, boolean listMode) {
        this.mapMode = mapMode;
        this.listMode = listMode;
    }

    @Override
    public Cursor query(int subjectId, Object subject, int tripId, String sortBy, Date startDate, Date endDate,
                        String message, int day, int tagId, String municipality, boolean withDescription,
                        boolean withVisits, Object extra, ArrayList<String> categories, Database database) {
        if (listMode && !mapMode) {
            return TripVisit.queryTripVisits(day, true, tripId, false, false, database);
        }
        return TripVisit.queryDayVisits(day, tripId, database);
    }

    @Override
    protected void addConditions(StringBuilder where, List<String> args, Object extra) {
    }
}
