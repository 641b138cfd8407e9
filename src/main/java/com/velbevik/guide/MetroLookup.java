/*
 * Reads subway station data for the selected guide from the local database, and keeps one
 * process-wide map loaded from a property-list file in that guide's folder. The two station
 * queries are separate static calls that log any error and return an empty string or false. The
 * map is parsed on the first loadNumberToLine call and reused until clearCache drops it. After a
 * guide switch, clearCache has to run before the next load, or the old guide's map is still
 * returned.
 */
package com.velbevik.guide;

import android.database.Cursor;

import com.velbevik.database.Database;
import com.velbevik.offline.FileStorage;
import com.velbevik.tools.ErrorLogger;
import com.velbevik.tools.PlistParser;

import java.io.FileInputStream;
import java.util.HashMap;

import org.xml.sax.InputSource;

/**
 * Subway-station queries and metro line number lookup cache.
 */
public final class MetroLookup {

    /** Returns the station name for the given key, or empty string. */
    public static String getStationName(int key, Database database) {
        // Stays empty when no row matches or when the query throws.
        String name = "";
        // The selected guide (zisselected=1) links to its city, and only stations whose zcity
        // equals that city's zidmtrip can match; the key is bound as a parameter, not
        // concatenated.
        String query = " SELECT ZSTATIONNAME.zname FROM ZSTATIONNAME LEFT JOIN zguide ON zguide.zisselected=1 "
                + "LEFT JOIN zcity city ON zguide.zidmtrip=city.zguide WHERE  city.zidmtrip=ZSTATIONNAME.zcity "
                + " AND ZSTATIONNAME.ZKEY = ?";
        try (Cursor cursor = database.rawQuery(query, new String[] {String.valueOf(key)})) {
            if (cursor != null && cursor.moveToFirst()) {
                name = cursor.getString(0);
            }
        } catch (Throwable t) {
            ErrorLogger.log(t, false);
        }
        return name;
    }

    /** Returns true if the guide with the given SKU has named stations. */
    public static boolean hasStationNames(String sku, Database database) {
        boolean result = false;
        String query = " select zstationname.z_pk  from zguide "
                + "left join zcity city on city.zguide=zguide.zidmtrip  "
                + "left join zstationname on zstationname.zcity=city.zidmtrip  "
                + "where  zguide.zsku =?  AND ifnull( zstationname.zname , '') != ''  LIMIT 1 ";
        try (Cursor cursor = database.rawQuery(query, new String[] {sku})) {
            if (cursor != null && cursor.moveToFirst()) {
                // LIMIT 1 stops at the first station with a non-empty name. The left joins can
                // still return a row with a missing z_pk when nothing matches, and a key that is
                // not positive counts as no station.
                result = cursor.getInt(0) > 0;
            }
        } catch (Throwable t) {
            ErrorLogger.log(t, false);
        }
        return result;
    }

    /* ── metro line number lookup ── */

    private static HashMap<String, String> numberToLine = null;

    /**
     * Empties and drops the cached map, so the next loadNumberToLine call parses the file again.
     */
    public static void clearCache() {
        if (numberToLine != null) {
            numberToLine.clear();
            numberToLine = null;
        }
    }

    public static HashMap<String, String> loadNumberToLine(Database databaseManager) {
        // The file is parsed only while nothing is cached. If parsing fails the field stays null,
        // the next call tries again, and callers must handle a null return.
        if (numberToLine == null) {
            try {
                // The path is the selected guide's folder plus metro_num_to_line.plist. The parser
                // is given the tag names key and string, and its dictionary becomes the cache.
                PlistParser parser = new PlistParser(
                        new InputSource(new FileInputStream(
                                FileStorage.getInstance(databaseManager.context).getFolderPath(GuideQueries.getSelectedSku(databaseManager))
                                        + "/metro_num_to_line.plist")),
                        "key", "string");
                numberToLine = parser.dictionary;
            } catch (Exception e) {
                ErrorLogger.log(e, false);
            }
        }
        return numberToLine;
    }
}
