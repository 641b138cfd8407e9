package com.velbevik.guide;

import android.content.ContentValues;
import android.database.Cursor;

import com.skobbler.ngx.SKCoordinate;
import com.velbevik.dao.services.SyncControl;
import com.velbevik.database.Database;
import com.velbevik.osm.bounds.RegionBounds;
import com.velbevik.tools.CursorUtils;
import com.velbevik.tools.ErrorLogger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The safety scores of places (ZSAFETYSCORE): their import from the voyage sync and the queries of
 * the safety maps. Every row comes with _id and ROW_ID (the row id) and its fields as ZSS_*
 * columns.
 */
public final class PoiCursorQuery {

    private static final String COLUMNS = "ZSAFETYSCORE.Z_PK as _id, ZSAFETYSCORE.rowid as ROW_ID,"
            + " ZSAFETYSCORE.ZLATITUDE as ZSS_ZLATITUDE, ZSAFETYSCORE.ZLONGITUDE as ZSS_ZLONGITUDE,"
            + " ZSAFETYSCORE.ZSCORE as ZSS_ZSCORE, ZSAFETYSCORE.ZCOMPOSITESCORE as ZSS_ZCOMPOSITESCORE,"
            + " ZSAFETYSCORE.ZDISTRICT as ZSS_ZDISTRICT, ZSAFETYSCORE.ZCITY as ZSS_ZCITY,"
            + " ZSAFETYSCORE.ZPROVINCE as ZSS_ZPROVINCE, ZSAFETYSCORE.ZCOUNTRY as ZSS_ZCOUNTRY";

    /** How many scores the map around a place shows, nearest first. */
    private static final int AROUND_LIMIT = 50;

    private PoiCursorQuery() {
    }

    /**
     * Replaces the stored scores with those of the voyage's "safety_scores" array, in one
     * transaction; a null array keeps them. Stops, keeping what was written, once the control
     * stops running.
     */
    public static void importSafetyScores(JSONArray scores, SyncControl control, Database db) {
        if (scores == null) {
            return;
        }
        db.beginTransaction();
        try {
            db.delete("ZSAFETYSCORE", null, null);
            ContentValues values = new ContentValues();
            for (int i = 0; i < scores.length() && (control == null || control.isRunning()); i++) {
                JSONObject score = scores.optJSONObject(i);
                if (score == null) {
                    continue;
                }
                values.clear();
                values.put("ZLATITUDE", score.optDouble("latitude", -500.0));
                values.put("ZLONGITUDE", score.optDouble("longitude", -500.0));
                values.put("ZSCORE", score.optInt("score"));
                values.put("ZCOMPOSITESCORE", score.optDouble("composite_score", 0.0));
                values.put("ZDISTRICT", score.optString("district", null));
                values.put("ZCITY", score.optString("city", null));
                values.put("ZPROVINCE", score.optString("province", null));
                values.put("ZCOUNTRY", score.optString("country", null));
                db.insert("ZSAFETYSCORE", values);
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            ErrorLogger.log(e, false);
        } finally {
            db.endTransaction();
        }
    }

    /**
     * The scores inside the bounds (edges included), or all of them without bounds.
     */
    public static Cursor querySafetyScores(RegionBounds bounds, Database db) {
        try {
            if (bounds == null) {
                return db.rawQuery("SELECT " + COLUMNS + " FROM ZSAFETYSCORE", null);
            }
            return db.rawQuery("SELECT " + COLUMNS + " FROM ZSAFETYSCORE WHERE ZLATITUDE BETWEEN ? AND ? AND ZLONGITUDE BETWEEN ? AND ?",
                    new String[]{String.valueOf(bounds.minLatitude), String.valueOf(bounds.maxLatitude),
                            String.valueOf(bounds.minLongitude), String.valueOf(bounds.maxLongitude)});
        } catch (Exception e) {
            ErrorLogger.log(e, false);
        }
        return null;
    }

    /**
     * The scores nearest to the place, nearest first; all of them without a place.
     */
    public static Cursor queryScoresAround(Poi poi, Database db) {
        try {
            if (poi == null) {
                return querySafetyScores(null, db);
            }
            String latitude = String.valueOf(poi.getLatitude());
            String longitude = String.valueOf(poi.getLongitude());
            return db.rawQuery("SELECT " + COLUMNS + " FROM ZSAFETYSCORE ORDER BY"
                    + " (ZLATITUDE-?)*(ZLATITUDE-?)+(ZLONGITUDE-?)*(ZLONGITUDE-?) LIMIT " + AROUND_LIMIT,
                    new String[]{latitude, latitude, longitude, longitude});
        } catch (Exception e) {
            ErrorLogger.log(e, false);
        }
        return null;
    }

    /**
     * The position of the score with this row id, or null.
     */
    public static SKCoordinate loadSafetyScorePosition(int rowId, Database db) {
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT ZLATITUDE, ZLONGITUDE FROM ZSAFETYSCORE WHERE rowid=?", new String[]{String.valueOf(rowId)});
            if (cursor != null && cursor.moveToFirst()) {
                return new SKCoordinate(cursor.getDouble(0), cursor.getDouble(1));
            }
        } catch (Exception e) {
            ErrorLogger.log(e, false);
        } finally {
            CursorUtils.close(cursor);
        }
        return null;
    }
}
