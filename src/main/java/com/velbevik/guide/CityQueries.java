/*
 * Runs SQL against the guide database. It reads and changes which city is flagged as main
 * (zcity.zismain) and looks up city SKUs and display names for the selected guide
 * (zguide.zisselected=1). Database errors are caught as Throwable, logged through ErrorLogger and
 * turned into a fallback result: false, null, an empty string or an empty list. markMainCity first
 * clears the flag on the cities tied to the selected guide's bounding boxes, then sets it on one
 * row. Both it and resetMainCities clear the free-guide preference. markMainCity also clears the
 * cached currency, so Currency.getCachedCurrency runs its query again. The instance field cityPk
 * only feeds equals and hashCode.
 */
package com.velbevik.guide;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;

import com.velbevik.database.Database;
import com.velbevik.database.PoiSqlColumns;
import com.velbevik.database.SqlFilters;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.ErrorLogger;

/** Query helpers for city operations. */
public final class CityQueries {

    /**
     * Only equals and hashCode use this field; none of the static queries read or write it.
     */
    public int cityPk;

    /** Reset all main city selections. */
    public static boolean resetMainCities(Database db) {
        try {
            // The free-guide flag is cleared before the update runs, so it stays cleared even if
            // the SQL then fails.
            AppPreferences.setFreeGuide(false, db.context);
            // With city areas enabled, rows are kept when their zparentregion is a selected
            // guide's city, so areas under that city keep their flag. Otherwise rows are matched
            // by their own zidmtrip, so only the city itself keeps it.
            if (AppSettings.getInstance(db.context).cityAreaEnabled) {
                db.execSql(
                    " update zcity set zismain=0 where zcity.zparentregion not in ( "
                            + " select zcity.zidmtrip from zguide "
                            + "  left join zregiontype on zregiontype.zsku= 'city' "
                            + "  left join zcity on zcity.zguide=zguide.zidmtrip and zregiontype.zidmtrip=zcity.zregiontype "
                            + "  where zguide.zisselected=1 )");
            } else {
                db.execSql(
                    " update zcity set zismain=0 where zidmtrip not in ( "
                            + " select zcity.zidmtrip from zguide "
                            + "  left join zregiontype on zregiontype.zsku= 'city' "
                            + "  left join zcity on zcity.zguide=zguide.zidmtrip and zregiontype.zidmtrip=zcity.zregiontype "
                            + "  where zguide.zisselected=1 )");
            }
        } catch (Throwable e) {
            ErrorLogger.log(e, false);
            // False only reports that the update threw; true does not mean any row changed.
            return false;
        }
        return true;
    }

    /** Mark selected city as main. */
    public static boolean markMainCity(Database db, int cityPk) {
        // Non-positive keys are rejected up front, and every flag is left untouched.
        if (cityPk <= 0) return false;
        boolean anyUpdated = false;
        ContentValues cv = new ContentValues();
        try {
            // The first update clears zismain on cities reached through the selected guide's
            // bounding boxes; the second sets it on cityPk alone. Both updates share this
            // ContentValues, which is overwritten between the calls.
            cv.put("zismain", "0");
            // The guide's mode decides which boxes count. With ZHASCITYAREAFILTER=1, city_area
            // boxes count if their area's parent is the guide's city. Otherwise, with
            // ZHASCITYFILTER=1, city boxes count if their city belongs to the guide; failing both,
            // guide boxes count. The outer CASE returns the area id in area mode and the city id
            // otherwise, and boxes need non-null max latitude and longitude.
            db.update(
                "zcity",
                "zidmtrip IN ( "
                        + " SELECT CASE WHEN ZGUIDE.ZHASCITYAREAFILTER == 1 THEN CITYAREA.zidmtrip else CITY .zidmtrip end "
                        + "  FROM ZBOUNDINGBOX "
                        + " LEFT JOIN zguide ON zguide.zisselected = 1 "
                        + " LEFT JOIN zregiontype CITYAREAregiontype ON CITYAREAregiontype.zsku = "
                        + " 'city_area' "
                        + " LEFT JOIN ZCITY CITYAREA ON CITYAREA.zidmtrip = ZBOUNDINGBOX.ZMODELID "
                        + "  AND CITYAREA.ZREGIONTYPE = CITYAREAregiontype.ZIDMTRIP "
                        + " LEFT JOIN zregiontype CITYREGIONTYPE ON CITYREGIONTYPE.zsku = "
                        + " 'city' "
                        + " LEFT JOIN ZCITY CITY ON ZBOUNDINGBOX.ZMODELID = CITY.zidmtrip "
                        + "  AND CITY.ZREGIONTYPE = CITYREGIONTYPE.ZIDMTRIP "
                        + " WHERE  zguide.zidmtrip > 0 "
                        + "   AND ZBOUNDINGBOX.ZMAXLATITUDE NOT NULL "
                        + "  AND ZBOUNDINGBOX.ZMAXLONGITUDE NOT NULL "
                        + "   AND ( "
                        + " CASE WHEN ZGUIDE.ZHASCITYAREAFILTER == 1 "
                        + " THEN ZBOUNDINGBOX.zmodeltype = 'city_area' "
                        + "   AND CITYAREA.zparentregion = ( "
                        + " SELECT zidmtrip "
                        + " FROM zcity "
                        + " WHERE zcity.zguide = zguide.zidmtrip "
                        + " ) "
                        + " ELSE CASE WHEN ZGUIDE.ZHASCITYFILTER == 1 "
                        + " THEN ZBOUNDINGBOX.zmodeltype = "
                        + " 'city' "
                        + "   AND CITY.zguide = zguide.zidmtrip "
                        + " ELSE ZBOUNDINGBOX.zmodeltype = 'guide' "
                        + " END "
                        + " END ) )",
                cv);
            cv.put("zismain", "1");
            // The result depends only on this second update. For example, cityPk 42 with an
            // existing row returns true even if the first update changed nothing.
            anyUpdated = db.update("zcity", "zidmtrip=" + cityPk, cv) > 0;
            AppPreferences.setFreeGuide(false, db.context);
            // Clearing the cache makes the next Currency.getCachedCurrency call query the database
            // again instead of returning the old value.
            AppSettings.getInstance(db.context).cachedCurrency = null;
        } catch (Throwable e) {
            // If the first update throws, nothing is set. If the second throws, false is returned
            // after the flags have already been cleared.
            ErrorLogger.log(e, false);
        }
        return anyUpdated;
    }

    /** Find city SKU by guide SKU. */
    public static String findSkuByGuide(Database db, String guideSku) {
        // Stays null when no guide has this SKU. Because of the LEFT JOIN, a guide without cities
        // also returns a row whose SKU is null. Only the first row is read when the guide has
        // several cities.
        String sku = null;
        try {
            String sql =
                    " SELECT zcity.ZSKU "
                            + " FROM zguide "
                            + " LEFT JOIN zcity ON zcity.zguide=zguide.zidmtrip "
                            + " WHERE zguide.zsku= ? ";
            Cursor cursor = db.rawQuery(sql, new String[] {guideSku});
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) sku = cursor.getString(0);
                } finally {
                    cursor.close();
                }
            }
        } catch (Throwable e) {
            ErrorLogger.log(e, false);
        }
        return sku;
    }

    /** Get the SKU of the currently selected city. */
    public static String getSelectedCitySku(Database db) {
        // Starts as empty rather than null, so callers get an empty string when no guide is
        // selected or the query fails.
        String sku = "";
        try {
            String sql =
                    " SELECT "
                            + PoiSqlColumns.coalesceTwo("zcity.ZSKU", "zguide.ZSKU")
                            + " FROM zguide"
                            + " LEFT JOIN zregiontype ON zregiontype.zsku='city'"
                            + " LEFT JOIN zcity ON zcity.zguide=zguide.zidmtrip AND zregiontype.zidmtrip=zcity.zregiontype"
                            + " WHERE zguide.zisselected=1 ";
            Cursor cursor = db.rawQuery(sql, null);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) sku = cursor.getString(0);
                } finally {
                    cursor.close();
                }
            }
        } catch (Throwable e) {
            ErrorLogger.log(e, false);
        }
        return sku;
    }

    /** Get list of city SKUs for a guide. */
    public static ArrayList<String> listSkusByGuide(Database db, String guideSku) {
        ArrayList<String> items = new ArrayList<>();
        // try-with-resources closes the cursor, and Java skips close for a null resource, so a
        // null cursor from queryCitySkus just leaves the list empty.
        try (Cursor cursor = queryCitySkus(db, guideSku)) {
            if (cursor != null)
                while (cursor.moveToNext()) items.add(cursor.getString(0));
        } catch (Throwable e) {
            ErrorLogger.log(e, false);
        }
        return items;
    }

    /** Get raw cursor of city SKUs for a guide. */
    public static Cursor queryCitySkus(Database db, String guideSku) {
        try {
            String sql =
                    " SELECT zcity.ZSKU FROM zguide "
                            + " LEFT JOIN zcity ON zcity.zguide=zguide.zidmtrip "
                            + " WHERE  zguide.zsku = ? ";
            // The caller owns the returned cursor and must close it; null means the query threw.
            return db.rawQuery(sql, new String[] {guideSku});
        } catch (Throwable e) {
            ErrorLogger.log(e, false);
        }
        return null;
    }

    /** Get city name by POI pk. */
    public static String getCityNameByPk(int cityPk, Database db) {
        // Read outside the try, so a failure here propagates instead of producing an empty name.
        String langCode = AppPreferences.getLanguageCode(db.context);
        String cityName = "";
        try {
            // Column 0 picks the name by guide mode: the area name when ZHASCITYAREAFILTER is 1,
            // the city name when ZHASCITYFILTER is 1, and otherwise the guide name. Each is built
            // by coalesceTwo from a translation column and a base column. Only column 0 is read.
            // The parameter is matched against ZPOI.z_pk and concatenated into the SQL as a
            // number.
            String query =
                    " SELECT ( CASE WHEN ZGUIDE.ZHASCITYAREAFILTER ==1 THEN "
                            + PoiSqlColumns.coalesceTwo("CITYAREATRANSLATION.zname", "city.zname")
                            + " ELSE "
                            + " CASE WHEN ZGUIDE.ZHASCITYFILTER ==1 THEN "
                            + PoiSqlColumns.coalesceTwo("CITYTRANSLATION.zname", "city.zname")
                            + " ELSE "
                            + PoiSqlColumns.coalesceTwo("GUIDETRANSLATION.zname", "zguide.zname")
                            + " END "
                            + " end), "
                            + PoiSqlColumns.coalesceTwo("CITYAREATRANSLATION.zname", "city.zname")
                            + " FROM ZPOI "
                            + " left join zguide on zguide.zisselected=1 "
                            + SqlFilters.buildLanguageFilter("ZGUIDE.ZIDMTRIP", langCode)
                            + SqlFilters.buildAppFilter("ZPOI.ZCITY", langCode)
                            + SqlFilters.joinCityArea("ZPOI.ZCITYAREA", langCode)
                            + " WHERE ZPOI.z_pk="
                            + cityPk;
            Cursor cursor = db.rawQuery(query, null);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) cityName = cursor.getString(0);
                } finally {
                    cursor.close();
                }
            }
        } catch (Throwable e) {
            ErrorLogger.log(e, false);
        }
        return cityName;
    }

    @Override
    final public boolean equals(Object other) {
        // Two instances are equal when their cityPk values match. hashCode returns that same
        // number, for example 42 for cityPk 42, which keeps the two consistent.
        return other instanceof CityQueries
                && ((CityQueries) other).cityPk == this.cityPk;
    }

    @Override
    final public int hashCode() {
        return cityPk;
    }
}
