/*
 * Runs SQL against the guide database to fetch places (ZPOI rows), subjects, bounding boxes and
 * review state, and also formats Google Maps web URLs for searches and directions. The map loaders
 * keep only rows from the selected guide (zguide.zisselected=1) that are active and not hidden,
 * and most of them also filter by the longitude and latitude ranges of a RegionBounds. They turn
 * each row into an AirportPoint, pass it to mapView.createMapItem, append the result to the
 * caller's overlays list and return that same list. Methods that return a Cursor leave closing it
 * to the caller, while the list-building loaders close their own cursors, log any Throwable
 * through ErrorLogger and return whatever was gathered. The app language code from AppPreferences
 * goes into the SqlFilters translation joins, so names come back translated where a translation
 * exists.
 */
package com.velbevik.database;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.velbevik.Navigator;
import com.velbevik.guide.GeoPoint;
import com.velbevik.guide.PictureColumns;
import com.velbevik.format.FormatLocales;
import com.velbevik.enums.MapMode;
import com.velbevik.osm.bounds.AirportPoint;
import com.velbevik.osm.bounds.RegionBounds;
import com.velbevik.osm.views.itinerary.OsmMapView;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.CursorUtils;
import com.velbevik.tools.ErrorLogger;
import com.velbevik.tools.MapUtils;
import com.velbevik.tools.StringUtils;
import com.velbevik.util.CoordinateUtils;
import com.velbevik.view.BaseMtripActivity;

import org.mapsforge.a.a.a_2;
import org.mapsforge.android.maps.c.g;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Has only static members, and every query method takes the Database it runs on as a parameter.
 */
public final class PoiQueries {

    /**
     * Adds a map item for every row that is either a favorite of the selected guide, or a place
     * whose subject config has ZSHOW_ON_MAP=1 and which is active, not hidden and inside bounds.
     * Rows come most popular first. Because of the OR, favorites skip the bounds, active and
     * hidden checks. For example, a favorite far outside the visible box is still added. A null
     * bounds throws inside the resource expression, which the catch logs, and overlays comes back
     * unchanged.
     */
    public static List<g> loadVisiblePois(RegionBounds bounds, List<g> overlays, OsmMapView mapView, Database database) {
        // The joins run from guide to city to place to subject to subject config, plus the
        // translation join. The name column from PoiSqlColumns.poiNameColumn() is read back by the
        // alias ZA_ZNAME, so that helper must produce that alias.
        try (Cursor cursor = database.query("zguide",
                " left join zcity city on zguide.zidmtrip=city.zguide  left join zpoi on zpoi.zcity=city.zidmtrip  left join zsubject on ZPOI.zsubject=zsubject.zidmtrip  left join ZSUBJECTCONFITEM on zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject "
                        + SqlFilters.joinPoiTranslation("ZPOI.ZIDMTRIP", AppPreferences.getLanguageCode(database.context)),
                new String[]{"ZPOI.z_pk as _id", "ZPOI.zlatitude as ZA_ZLATITUDE", "ZPOI.zlongitude as ZA_ZLONGITUDE",
                        "zsubject.zidmtrip as ZSUBJECT_ZIDMTRIP", PoiSqlColumns.poiNameColumn(), "ZPOI.zrating as ZA_ZRATING",
                        "ZSubject.ZCOLOR as ZA_MAINCOLOR", "zsubject.ZSYMBOL as ZSYMBOL",
                        "ZSUBJECTCONFITEM.ZSHOW_RATING as ZSHOW_RATING", "zsubject.Ztype as ZTYPE"},
                " zguide.zisselected=1  AND (zpoi.zfavorite=1 OR ( ZSUBJECTCONFITEM.ZSHOW_ON_MAP=1 AND ZPOI.ZISACTIVE=1 AND ifnull(zpoi.ZHIDDEN,0) !=1 AND (ZPOI.zlongitude BETWEEN "
                        + bounds.minLongitude + " AND " + bounds.maxLongitude + ") AND (ZPOI.zlatitude BETWEEN "
                        + bounds.minLatitude + " AND " + bounds.maxLatitude + ")) ) ",
                new String[0],
                "ZPOI.zpopularityrank DESC ")) {
            // A null cursor skips the loop and the method returns the list as passed in.
            while (cursor != null && cursor.moveToNext()) {
                AirportPoint airportPoint = new AirportPoint();
                airportPoint.id = Database.getInt(cursor, "_id");
                airportPoint.name = Database.getString(cursor, "ZA_ZNAME");
                airportPoint.rating = Database.getInt(cursor, "ZA_ZRATING");
                int subjectId = Database.getInt(cursor, "ZSUBJECT_ZIDMTRIP");
                // Drops rows whose subject id is 0 or less, so a place with no matching subject is
                // not drawn.
                if (subjectId > 0) {
                    double lat = Database.getDouble(cursor, "ZA_ZLATITUDE");
                    double lon = Database.getDouble(cursor, "ZA_ZLONGITUDE");
                    // Only rows that pass CoordinateUtils.isValidCoordinate get their fields
                    // filled and a map item made. Rows that fail are discarded without logging.
                    if (CoordinateUtils.isValidCoordinate(lat, lon)) {
                        airportPoint.subjectId = subjectId;
                        airportPoint.mainColor = CursorUtils.parseColor(Database.getString(cursor, "ZA_MAINCOLOR"), 0);
                        airportPoint.symbol = Database.getString(cursor, "ZSYMBOL");
                        // Compares with 1, so a NULL or any other value from the left-joined
                        // config row gives false.
                        airportPoint.showRating = Database.getInt(cursor, "ZSHOW_RATING") == 1;
                        airportPoint.subtitle = Database.getString(cursor, "ZTYPE");
                        airportPoint.setLatitude(lat);
                        airportPoint.setLongitude(lon);
                        g mapItem = mapView.createMapItem(airportPoint);
                        // The check uses the list's contains, that is, the items' equals. An item
                        // already present, from this query or an earlier call on the same list, is
                        // not added a second time.
                        if (!overlays.contains(mapItem)) {
                            overlays.add(mapItem);
                        }
                    }
                }
            }
        } catch (Throwable th) {
            // Logs without rethrowing. Items appended before the failing row stay in the returned
            // list.
            ErrorLogger.log(th, false);
        }
        return overlays;
    }

    /**
     * For each subject id, selects up to ten of the most popular active, non-hidden places inside
     * bounds, joins the parts with UNION and adds a map item per row. For example, ids [4, 7, 9]
     * give three sub-selects and up to 30 rows. UNION also drops rows that are identical across
     * parts. The symbol comes from the place's category, and the subject's symbol is used when the
     * category symbol is NULL or ''. isPrimary is taken from the place's favorite flag.
     */
    public static List<g> loadTopPoisForSubjects(RegionBounds bounds, List<g> overlays, OsmMapView mapView, List<Integer> subjectIds, Database database) {
        Cursor cursor;
        // Returns overlays untouched when StringUtils.isEmpty reports the id list empty, because
        // no SQL could be built from it.
        if (StringUtils.isEmpty(subjectIds)) {
            return overlays;
        }

        // A null bounds also returns the list untouched, since the BETWEEN ranges below need its
        // four values.
        if (bounds == null) {
            return overlays;
        }

        double west = bounds.minLongitude;
        double east = bounds.maxLongitude;
        double south = bounds.minLatitude;
        double north = bounds.maxLatitude;
        cursor = null;

        // Everything from building the SQL to reading the rows sits in this try, so a bad query or
        // a torn-down view is logged and the cursor is still closed in finally.
        try {
            // one sub-select per subject (the %d), joined with union
            String poiSelect = " SELECT * FROM ( SELECT ZPOI.z_pk,ZPOI.zlatitude,ZPOI.zlongitude,zsubject.zidmtrip, ZPOI.zrating,zsubject.ZCOLOR as ZA_MAINCOLOR,coalesce(NULLIF(ZCATEGORY.ZSYMBOL,''),ZSUBJECT.ZSYMBOL) ,ZSUBJECTCONFITEM.ZSHOW_RATING,zsubject.Ztype,ZPOI.ZFAVORITE FROM zsubject  left join ZSUBJECTCONFITEM on zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject left join zguide on zguide.zsubjectconf=ZSUBJECTCONFITEM.zsubjectconf left join ZCITY CITY on zguide.zidmtrip=CITY.zguide  left join zpoi on zpoi.zcity=city.zidmtrip  left join ZCATEGORY on ZCATEGORY.ZIDMTRIP=ZPOI.ZCATEGORY  WHERE  ( ZSubject.zidmtrip=%d) AND zguide.zisselected=1  AND ZPOI.zsubject=zsubject.zidmtrip  AND ( ZPOI.ZISACTIVE=1 AND ifnull(zpoi.ZHIDDEN,0) !=1  AND (ZPOI.zlongitude BETWEEN "
                    + west + " AND " + east + ") AND (ZPOI.zlatitude BETWEEN " + south + " AND " + north
                    + "))  ORDER BY ZPOI.zpopularityrank  DESC LIMIT 10) ";
            // Each %d is filled with Locale.ROOT so that the subject id is written with plain
            // ASCII digits. The bounds doubles were already joined in with Double.toString, which
            // does not depend on the locale.
            String sql = "";
            for (int i = 0; i < subjectIds.size() ; i++){
                // Stops adding sub-selects once the map view is null or marked destroyed.
                if (mapView == null || mapView.destroyed) {
                    break;
                }
                sql += String.format(Locale.ROOT, poiSelect , subjectIds.get(i)) ;
                // Puts " union " between parts but not after the last one. Three ids give two
                // unions.
                if (i < subjectIds.size() - 1) {
                    sql += " union ";
                }
            }

            cursor = database.rawQuery(sql,null);
            while (cursor != null && cursor.moveToNext()) {
                // Checked again for each row, so a view destroyed during the read stops item
                // creation early.
                if (mapView == null || mapView.destroyed) {
                    break;
                }
                AirportPoint airportPoint = new AirportPoint();
                // Columns are read by position and follow the inner SELECT order: 0 z_pk, 1
                // latitude, 2 longitude, 3 subject id, 4 rating, 5 color, 6 symbol, 7 show-rating,
                // 8 type and 9 favorite. Reordering that select list would shift every one of
                // these reads.
                airportPoint.id = cursor.getInt(0);
                airportPoint.rating = cursor.getFloat(4);
                int subjectId = cursor.getInt( 3);
                if (subjectId > 0) {
                    double lat = cursor.getDouble(1);
                    double lon = cursor.getDouble( 2);
                    if (CoordinateUtils.isValidCoordinate(lat, lon)) {
                        airportPoint.subjectId = subjectId;
                        // The color is the only column read by name, because it is the only one
                        // the inner select aliases (ZA_MAINCOLOR).
                        airportPoint.mainColor = CursorUtils.parseColor(Database.getString(cursor, "ZA_MAINCOLOR"), 0);
                        airportPoint.symbol = cursor.getString(6);
                        airportPoint.showRating = cursor.getInt( 7) == 1;
                        airportPoint.subtitle = cursor.getString( 8);
                        // Set from ZFAVORITE, so favorites of these subjects are flagged on their
                        // items.
                        airportPoint.isPrimary = cursor.getInt(9) == 1;
                        airportPoint.setLatitude(lat);
                        airportPoint.setLongitude(lon);
                        g mapItem = mapView.createMapItem(airportPoint);
                        if (!overlays.contains(mapItem)) {
                            overlays.add(mapItem);
                        }
                    }
                }
            }
        } catch (Throwable th) {
            ErrorLogger.log(th, false);
        } finally {
            // Runs on normal end, on either break and after a caught exception, so the cursor
            // opened by rawQuery is always passed to CursorUtils.close.
            CursorUtils.close(cursor);
        }
        return overlays;
    }

    /**
     * Builds the same per-subject UNION of top-ten sub-selects but returns the open cursor, which
     * the caller must close. It returns null for an empty id list or on error. Compared with
     * loadTopPoisForSubjects, it also requires zsubject.zisactive=1, requires both coordinates to
     * be non-zero, uses only the subject symbol and leaves out the category join. Column positions
     * 0 to 9 follow the inner SELECT. bounds must be non-null, because it is read before the try.
     */
    public static Cursor querySubjectTopPois(RegionBounds bounds, ArrayList<Integer> subjectIds, Database database) {
        if (StringUtils.isEmpty(subjectIds)) {
            return null;
        }

        String innerSelect = " SELECT * FROM (  SELECT  ZPOI.z_pk,ZPOI.zlatitude,ZPOI.zlongitude,zsubject.zidmtrip, ZPOI.zrating,zsubject.ZCOLOR,zsubject.ZSYMBOL,ZSUBJECTCONFITEM.ZSHOW_RATING,zsubject.Ztype,ZPOI.ZFAVORITE  FROM zsubject  left join ZSUBJECTCONFITEM on zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject left join zguide on zguide.zsubjectconf=ZSUBJECTCONFITEM.zsubjectconf left join ZCITY CITY on zguide.zidmtrip=CITY.zguide  left join zpoi on zpoi.zcity=city.zidmtrip  WHERE  zsubject.zisactive=1 AND zguide.zisselected=1  AND ( ZSubject.zidmtrip=%d)  AND ZPOI.zsubject=zsubject.zidmtrip AND ( ZPOI.ZISACTIVE=1  AND ifnull(zpoi.ZHIDDEN,0) !=1  AND (ZPOI.zlatitude!=0 AND ZPOI.zlongitude!=0 )  AND (ZPOI.zlongitude BETWEEN "
                + bounds.minLongitude + " AND " + bounds.maxLongitude + ") AND (ZPOI.zlatitude BETWEEN "
                + bounds.minLatitude + " AND " + bounds.maxLatitude
                + ")) ORDER BY ZPOI.zpopularityrank DESC LIMIT 10) ";

        try {
            String sql = "";
            for (int i = 0; i < subjectIds.size(); i++) {
                // Passing the id in an explicit Object[] has the same effect as the varargs call.
                // Locale.ROOT keeps the digits ASCII.
                sql += String.format(Locale.ROOT, innerSelect,  new Object[]{subjectIds.get(i)});
                if (i < subjectIds.size() - 1) {
                    sql += " union ";
                }
            }
            // The UNION string is run as is with no bind arguments, because all values were
            // already written into it.
            return database.rawQuery(sql,null);

        } catch (Throwable th) {
            ErrorLogger.log(th, false);
            return null;
        }
    }

    /**
     * Returns a cursor over up to ten of the most popular active, non-hidden places of one subject
     * in the selected guide, inside bounds, leaving out only the exact (0,0) point. It returns
     * null when subjectId is 0 or less, or when an error is logged. excludeIds is pasted into a
     * NOT IN list as given, so it must be a comma-separated list of ZPOI.z_pk values. For example,
     * "12,15" adds "ZPOI.z_pk not IN (12,15)".
     */
    public static Cursor queryPoisOfSubject( int subjectId, String excludeIds, RegionBounds bounds, Database database) {
        try {
            String where;
            if (subjectId > 0) {
                String poiFrom = " left join ZSUBJECTCONFITEM on zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject  left join zguide on zguide.zsubjectconf=ZSUBJECTCONFITEM.zsubjectconf  left join ZCITY CITY on zguide.zidmtrip=CITY.zguide  left join zpoi on zpoi.zcity=city.zidmtrip "
                        + SqlFilters.joinPoiTranslation("ZPOI.ZIDMTRIP", AppPreferences.getLanguageCode(database.context));
                String[] selectColumns = new String[]{"ZPOI.z_pk as _id", "ZPOI.zlatitude as ZA_ZLATITUDE",
                        "ZPOI.zlongitude as ZA_ZLONGITUDE", "zsubject.zidmtrip as ZSUBJECT_ZIDMTRIP",
                        "ZSubject.ZCOLOR as ZA_MAINCOLOR", "zsubject.ZSYMBOL as ZSYMBOL", PoiSqlColumns.poiNameColumn(),
                        "ZPOI.zrating as ZA_ZRATING"};
                where = " zsubject.zidmtrip = " + subjectId
                        + " AND zguide.zisselected=1 AND zsubject.zidmtrip=zpoi.zsubject AND (ZPOI.zlongitude BETWEEN "
                        + bounds.minLongitude + " AND " + bounds.maxLongitude + ") AND (ZPOI.zlatitude BETWEEN " + bounds.minLatitude
                        + " AND " + bounds.maxLatitude
                        + ") AND ( ZPOI.ZISACTIVE=1 AND ifnull(zpoi.ZHIDDEN,0) !=1 ) AND (ZPOI.zlatitude !=0.0 OR ZPOI.zlongitude !=0.0) ";
                // An empty or null-like exclusion string adds no clause, so no place is excluded.
                if (!StringUtils.isEmpty(excludeIds)) {
                    where += " AND ZPOI.z_pk not IN (" + excludeIds + ") ";
                }
                // LIMIT 10 is carried inside the order-by argument, so it ends up after ORDER BY
                // in the built statement.
                return database.query("zsubject",
                        poiFrom,
                        selectColumns,
                        where, new String[0],
                        "ZPOI.zpopularityrank DESC  LIMIT 10");
            }
        } catch (Throwable th) {
            ErrorLogger.log(th, false);
        }
        return null;
    }

    /**
     * Adds a map item for each active, non-hidden place of one subject inside bounds whose
     * category has ZISSELECTED=1, most popular first. When limit is true, only the top ten are
     * taken. Unlike loadVisiblePois, items are added without a contains check and coordinates are
     * not validated. When subjectId is 0 or less, or bounds is null, nothing runs and overlays
     * comes back unchanged.
     */
    public static List<g> loadSubjectPois(RegionBounds bounds, int subjectId, List<g> overlays, OsmMapView mapView, boolean limit, Database database) {
        String orderBy;
        String where;
        String[] columns;
        String poiFrom;
        if (subjectId > 0 && bounds != null) {
            double left = bounds.minLongitude;
            double right = bounds.maxLongitude;
            double bottom = bounds.minLatitude;
            double top = bounds.maxLatitude;
            try {
                poiFrom = " left join ZSUBJECTCONFITEM on zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject  left join zguide on zguide.zsubjectconf=ZSUBJECTCONFITEM.zsubjectconf  left join ZCITY CITY on zguide.zidmtrip=CITY.zguide  left join zpoi on zpoi.zcity=city.zidmtrip  left join ZCATEGORY on ZCATEGORY.ZIDMTRIP=ZPOI.ZCATEGORY "
                        + SqlFilters.joinPoiTranslation("ZPOI.ZIDMTRIP", AppPreferences.getLanguageCode(database.context));
                columns = new String[]{"ZPOI.z_pk as _id", "ZPOI.zlatitude as ZA_ZLATITUDE",
                        "ZPOI.zlongitude as ZA_ZLONGITUDE", "zsubject.zidmtrip as ZSUBJECT_ZIDMTRIP",
                        "ZSubject.ZCOLOR as ZA_MAINCOLOR", "zsubject.ZSYMBOL as ZSYMBOL", PoiSqlColumns.poiNameColumn(),
                        "ZPOI.zrating  as ZA_ZRATING", "ZSUBJECTCONFITEM.ZSHOW_PICTURE as ZSHOW_PICTURE",
                        "zsubject.ztype"};
                where = " zguide.zisselected=1  AND zsubject.zidmtrip = " + subjectId
                        + " AND zpoi.zsubject=zsubject.zidmtrip  and zcategory.ZISSELECTED=1  AND ( ZPOI.ZISACTIVE=1 AND ifnull(zpoi.ZHIDDEN,0) !=1  AND (ZPOI.zlongitude BETWEEN "
                        + left + " AND " + right + ") AND (ZPOI.zlatitude BETWEEN " + bottom + " AND " + top + ")) ";
                // With limit true this yields "ZPOI.zpopularityrank DESC  LIMIT 10". With limit
                // false every matching place is returned.
                orderBy = "ZPOI.zpopularityrank DESC "+(limit ? " LIMIT 10" : "");
            } catch (Throwable th) {
                ErrorLogger.log(th, false);
                return overlays;
            }

            try (Cursor cursor = database.query("ZSUBJECT", poiFrom, columns, where, new String[0], orderBy)) {
                while (cursor != null && cursor.moveToNext()) {
                    // Stops reading rows once the map view is marked destroyed. Items already
                    // added stay in the list.
                    if (mapView.destroyed) {
                        break;
                    }
                    // The coordinates go straight into the constructor, so this loader has no
                    // isValidCoordinate filter.
                    AirportPoint airportPoint = new AirportPoint(Database.getDouble(cursor, "ZA_ZLATITUDE"), Database.getDouble(cursor, "ZA_ZLONGITUDE"));
                    airportPoint.id = Database.getInt(cursor, "_id");
                    // Positions follow the columns array: 6 is the name column, 7 the rating and 3
                    // the subject id.
                    airportPoint.name = cursor.getString(6);
                    airportPoint.rating = cursor.getFloat(7);
                    int subjectId2 = cursor.getInt( 3);
                    // Rows whose subject id read 0 or less get no item.
                    if (subjectId2 > 0) {
                        airportPoint.subjectId = subjectId2;
                        airportPoint.mainColor = CursorUtils.parseColor(Database.getString(cursor, "ZA_MAINCOLOR"), 0);
                        airportPoint.subtitle = Database.getString(cursor, "ZTYPE");
                        airportPoint.symbol = Database.getString(cursor, "ZSYMBOL");
                        // showRating is taken from the ZSHOW_PICTURE column in this loader, and it
                        // is true only when that column equals 1.
                        airportPoint.showRating = Database.getInt(cursor, "ZSHOW_PICTURE") == 1;
                        overlays.add(mapView.createMapItem(airportPoint));
                    }
                }
            } catch (Throwable th) {
                // Logs and keeps the items appended so far.
                ErrorLogger.log(th, false);
            }
        }
        return overlays;
    }

    /**
     * Appends a MarkerOptions for each active, non-hidden place of the selected guide whose
     * category is selected and which is not at exactly (0,0), most popular first. When
     * favoritesOnly is true, the subject filter is replaced by zfavorite=1, so favorites of every
     * subject are returned. Ids found in mapAllPoiIds are skipped. The return value is null on
     * every path, so callers read the result from markerOptions. subjectId must be non-null,
     * because it is unboxed first.
     */
    public static MarkerOptions addSubjectMarkers(Integer subjectId, ArrayList<MarkerOptions> markerOptions, boolean favoritesOnly, BitmapDescriptor icon, ArrayList<Integer> mapAllPoiIds, Database database) {
        // Negative ids return before any query. 0 passes and simply matches no subject unless
        // favoritesOnly is set.
        if (subjectId.intValue() < 0) {
            return null;
        }
        try (Cursor cursor = database.query("ZSUBJECT",
                " left join ZSUBJECTCONFITEM on zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject  left join zguide on zguide.zsubjectconf=ZSUBJECTCONFITEM.zsubjectconf  left join ZCITY CITY on zguide.zidmtrip=CITY.zguide  left join zpoi on zpoi.zcity=city.zidmtrip  left join ZCATEGORY on ZCATEGORY.ZIDMTRIP=ZPOI.ZCATEGORY "
                        + SqlFilters.joinPoiTranslation("ZPOI.ZIDMTRIP", AppPreferences.getLanguageCode(database.context)),
                new String[]{"ZPOI.z_pk as _id", "ZPOI.zlatitude as ZA_ZLATITUDE", "ZPOI.zlongitude as ZA_ZLONGITUDE",
                        "zsubject.zidmtrip as ZSUBJECT_ZIDMTRIP", PoiSqlColumns.poiNameColumn(), "ZPOI.zrating  as ZA_ZRATING",
                        "ZSubject.ZCOLOR as ZA_MAINCOLOR", "zsubject.ZSYMBOL as ZSYMBOL"},
                " zguide.zisselected=1 AND ZPOI.zsubject=zsubject.zidmtrip and zcategory.ZISSELECTED=1 "
                        + (favoritesOnly ? " AND ZPOI.zfavorite=1 " : " AND zsubject.zidmtrip =".concat(String.valueOf(subjectId)))
                        + " AND ( ZPOI.ZISACTIVE=1 AND ifnull(zpoi.ZHIDDEN,0) !=1 AND (ZPOI.zlatitude!=0 OR ZPOI.zlongitude!=0 ) ) ",
                new String[0],
                "ZPOI.zpopularityrank desc")) {
            while (cursor != null && cursor.moveToNext()) {
                // A null mapAllPoiIds means nothing is skipped. The getInt result is autoboxed, so
                // contains matches Integer values by equals.
                if (mapAllPoiIds == null || !mapAllPoiIds.contains(Database.getInt(cursor, "_id"))) {
                    markerOptions.add(createMarkerOptions(cursor, icon));
                }
            }
        } catch (Throwable th) {
            ErrorLogger.log(th, false);
        }
        return null;
    }

    /**
     * Needs a cursor positioned on a row that has the aliases ZA_ZLATITUDE, ZA_ZLONGITUDE, _id,
     * ZA_ZRATING, ZSUBJECT_ZIDMTRIP, ZA_MAINCOLOR, ZSYMBOL and ZA_ZNAME. The snippet packs five
     * values separated by commas: id, rating as a float, subject id, parsed color int and symbol.
     * For example, id 42, rating 4, subject 7, color 0 and symbol "museum" give
     * "42,4.0,7,0,museum". The info window is anchored at the horizontal middle and bottom edge of
     * the icon.
     */
    public static MarkerOptions createMarkerOptions(Cursor cursor, BitmapDescriptor icon) {
        return new MarkerOptions().position(new LatLng(Database.getDouble(cursor, "ZA_ZLATITUDE"), Database.getDouble(cursor, "ZA_ZLONGITUDE"))).icon(icon).snippet(Database.getInt(cursor, "_id") + "," + Database.getFloat(cursor, "ZA_ZRATING") + "," + Database.getInt(cursor, "ZSUBJECT_ZIDMTRIP") + "," + CursorUtils.parseColor(Database.getString(cursor, "ZA_MAINCOLOR"), 0) + "," + Database.getString(cursor, "ZSYMBOL")).title(Database.getString(cursor, "ZA_ZNAME")).infoWindowAnchor(0.5f, 1.0f);
    }

    /**
     * Adds a map item for every favorite in the selected guide that is active and not hidden, most
     * popular first. There is no bounds filter and no subject-config filter, and rows are still
     * dropped when their subject id is 0 or less. Coordinates are not validated and duplicates are
     * not checked. Any error is logged and the list gathered so far is returned.
     */
    public static List<g> loadFavoritePois(List<g> overlays, OsmMapView mapView, Database database) {
        String where = " zguide.zisselected=1  AND ( ZPOI.zfavorite=1 AND ZPOI.ZISACTIVE=1 AND ifnull(zpoi.ZHIDDEN,0) !=1 ) ";
        try (Cursor cursor = database.query("ZGUIDE",
                " left join zcity city on zguide.zidmtrip=city.zguide  left join zpoi on zpoi.zcity=city.zidmtrip "
                        + SqlFilters.joinPoiTranslation("ZPOI.ZIDMTRIP", AppPreferences.getLanguageCode(database.context))
                        + " left join zsubject on ZPOI.zsubject=zsubject.zidmtrip  left join ZSUBJECTCONFITEM on zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject ",
                new String[]{"ZPOI.z_pk as _id", "ZPOI.zlatitude as ZA_ZLATITUDE", "ZPOI.zlongitude as ZA_ZLONGITUDE",
                        "zsubject.zidmtrip as ZSUBJECT_ZIDMTRIP", PoiSqlColumns.poiNameColumn(), "ZPOI.zrating  as ZA_ZRATING",
                        "ZPOI.zfavorite as ZA_ZFAVORITE", "ZPOI.zpopularityrank as ZA_ZPOPULARITYRANK",
                        "ZSubject.ZCOLOR as ZA_MAINCOLOR", "zsubject.ZSYMBOL as ZSYMBOL",
                        "ZSUBJECTCONFITEM.ZSHOW_PICTURE as ZSHOW_PICTURE", "zsubject.ztype as ZTYPE"},
                where, new String[0],
                "ZPOI.zpopularityrank desc")) {
            while (cursor != null && cursor.moveToNext()) {
                AirportPoint airportPoint = new AirportPoint(Database.getDouble(cursor, "ZA_ZLATITUDE"), Database.getDouble(cursor, "ZA_ZLONGITUDE"));
                airportPoint.id = Database.getInt(cursor, "_id");
                airportPoint.name = Database.getString(cursor, "ZA_ZNAME");
                // The rating is read as an int here, so a fractional stored rating is truncated.
                airportPoint.rating = Database.getInt(cursor, "ZA_ZRATING");
                int subjectId = Database.getInt(cursor, "ZSUBJECT_ZIDMTRIP");
                if (subjectId > 0) {
                    airportPoint.subjectId = subjectId;
                    airportPoint.mainColor = CursorUtils.parseColor(Database.getString(cursor, "ZA_MAINCOLOR"), 0);
                    airportPoint.subtitle = Database.getString(cursor, "ZTYPE");
                    airportPoint.symbol = Database.getString(cursor, "ZSYMBOL");
                    airportPoint.showRating = Database.getInt(cursor, "ZSHOW_PICTURE") == 1;
                    overlays.add(mapView.createMapItem(airportPoint));
                }
            }
        } catch (Throwable th) {
            ErrorLogger.log(th, false);
        }
        return overlays;
    }

    /**
     * Loads one active place as a GeoPoint with its name, coordinates, subject style, category
     * name, picture fields and the ZA_HAS_YELP column. idIsMtrip chooses which key poiId is
     * matched against: ZPOI.zidmtrip when true, ZPOI.z_pk when false. It returns null when no
     * active row matches or when an error is logged.
     */
    public static GeoPoint loadPoiDetail(int poiId, boolean idIsMtrip, Database database) {
        String where;
        String languageCode = AppPreferences.getLanguageCode(database.context);
        try {
            StringBuilder sq = new StringBuilder(" SELECT ZPOI.Z_PK AS _id, ZPOI.ZRATING AS ZA_ZRATING, ZSUBJECTCONFITEM.ZSHOW_RATING AS ZSHOW_RATING, zsubject.zcolor AS ZA_MAINCOLOR, ZSUBJECT.ZSYMBOL AS ZSYMBOL, ZSUBJECT.ZIDMTRIP AS ZSUBJECT_ZIDMTRIP, ZPOI.ZLATITUDE AS ZA_ZLATITUDE, ZPOI.ZLONGITUDE AS ZA_ZLONGITUDE, ");
            sq.append(PoiSqlColumns.poiNameColumn());
            sq.append(", ");
            sq.append(SqlFilters.pictureColumn());
            sq.append(" AS ZA_ZPICTURE, PICTUREMTRIP.zidmtrip AS ZA_ZPICTURE_IDMTRIP, ");
            sq.append(PoiSqlColumns.categoryNameColumn());
            sq.append(",");
            sq.append(PoiSqlColumns.yelpPlaceholderColumn());
            sq.append(",");
            sq.append(PictureColumns.columns());
            // zguide is joined on zisselected=1 rather than on a key, and several picture tables
            // are left-joined, so one place can produce several rows. Only the first row is read
            // below.
            sq.append(" FROM ZPOI  left join zguide on zguide.zisselected=1  left join zsubject on ZPOI.zsubject=zsubject.zidmtrip  left join zpicture PICTUREMTRIP on ZPOI.zpicture=PICTUREMTRIP.zidmtrip  left join zpicture PICTURELOCAL on ZPOI.ZIDLOCAL=picturelocal.ZPOIIDLOCAL  left join zpicture PICTURESHARE on ZPOI.ZIDSHARE=pictureshare.ZPOIIDSHARE ");
            sq.append(SqlFilters.joinPoiTranslation("ZPOI.ZIDMTRIP", languageCode));
            sq.append(" left join ZCATEGORY on ZCATEGORY.ZIDMTRIP=ZPOI.ZCATEGORY ");
            sq.append(SqlFilters.joinCategoryTranslation("ZPOI.ZCATEGORY", languageCode));
            // This text is placed after the joins and before WHERE, so subjectFilter must produce
            // join text rather than a WHERE condition.
            sq.append(SqlFilters.subjectFilter("zsubject.zidmtrip"));
            sq.append(" WHERE ");
            // For example, poiId 15 with idIsMtrip true ends the query with " WHERE
            // ZPOI.zidmtrip=15 AND ZPOI.ZISACTIVE=1 ".
            if (idIsMtrip) {
                where = " ZPOI.zidmtrip=";
            } else {
                where = " ZPOI.z_pk=";
            }
            sq.append(where + poiId);
            sq.append(" AND ZPOI.ZISACTIVE=1 ");

            try (Cursor cursor = database.rawQuery(sq.toString(), null)) {
                // moveToFirst reads only the first matching row. An empty result falls through to
                // the null return.
                if (cursor != null && cursor.moveToFirst()) {
                    GeoPoint geoPoint = new GeoPoint();
                    geoPoint.id = Database.getInt(cursor, "_id");
                    geoPoint.name = Database.getString(cursor, "ZA_ZNAME");
                    geoPoint.setLatitude(Database.getDouble(cursor, "ZA_ZLATITUDE"));
                    geoPoint.setLongitude(Database.getDouble(cursor, "ZA_ZLONGITUDE"));
                    geoPoint.subjectId = Database.getInt(cursor, "ZSUBJECT_ZIDMTRIP");
                    geoPoint.mainColor = CursorUtils.parseColor(Database.getString(cursor, "ZA_MAINCOLOR"), 0);
                    geoPoint.symbol = Database.getString(cursor, "ZSYMBOL");
                    geoPoint.showRating = Database.getInt(cursor, "ZSHOW_RATING") == 1;
                    // The rating is read as an int here as well.
                    geoPoint.rating = Database.getInt(cursor, "ZA_ZRATING");
                    geoPoint.categoryName = Database.getString(cursor, "ZCATEGORY_ZNAME");
                    geoPoint.picture = Database.getString(cursor, "ZA_ZPICTURE");
                    geoPoint.pictureId = Database.getInt(cursor, "ZA_ZPICTURE_IDMTRIP");
                    geoPoint.hasYelp = Database.getString(cursor, "ZA_HAS_YELP");
                    return geoPoint;
                }
            }
        } catch (Throwable th) {
            ErrorLogger.log(th, false);
        }
        return null;
    }

    /**
     * Returns a cursor over the bounding boxes that match the selected guide's filter mode:
     * city-area boxes when ZHASCITYAREAFILTER is 1, otherwise city boxes when ZHASCITYFILTER is 1,
     * otherwise guide boxes. Each row has the model id and type, the center coordinates and a
     * title. The title is the translated name for that model type, or the base name when no
     * translation exists. Rows are ordered by city-area position in city-area mode and by city
     * position otherwise. Nothing here is caught, so errors reach the caller, who also closes the
     * cursor.
     */
    public static Cursor queryBoundingBoxes(Database database) {
        String languageCode = AppPreferences.getLanguageCode(database.context);
        // The CASE on ZMODELTYPE picks which translated and base name pair forms
        // ZBOUNDINGBOX_TILE: city_area uses the city-area names, city uses the city names, and any
        // other type uses the guide names.
        String sq = " SELECT ZBOUNDINGBOX.ZMODELID AS ZBOUNDINGBOX_ZMODELID, ZBOUNDINGBOX.ZMODELTYPE AS ZBOUNDINGBOX_ZMODELTYPE, ZBOUNDINGBOX.ZCENTERLATITUDE AS ZBOUNDINGBOX_ZCENTERLATITUDE, ZBOUNDINGBOX.ZCENTERLONGITUDE AS ZBOUNDINGBOX_ZCENTERLONGITUDE, CASE ZBOUNDINGBOX.ZMODELTYPE WHEN 'city_area' THEN " + PoiSqlColumns.coalesceTwo("CITYAREATRANSLATION.ZNAME", "CITYAREA.ZNAME") + " WHEN 'city' THEN " + PoiSqlColumns.coalesceTwo("CITYTRANSLATION.ZNAME", "CITY.ZNAME") + " ELSE " + PoiSqlColumns.coalesceTwo("GUIDETRANSLATION.ZNAME", "ZGUIDE.ZNAME") + " END AS ZBOUNDINGBOX_TILE "
                + " FROM ZBOUNDINGBOX  left join zguide on zguide.zisselected=1 "
                + SqlFilters.buildLanguageFilter("ZBOUNDINGBOX.ZMODELID", languageCode)
                + SqlFilters.buildAppFilter("ZBOUNDINGBOX.ZMODELID", languageCode)
                + SqlFilters.joinCityArea("ZBOUNDINGBOX.ZMODELID", languageCode)
                // bounding box type follows the active filter: city area, city, or whole guide
                + " WHERE ZBOUNDINGBOX.ZMODELID>0 and ( CASE WHEN ZGUIDE.ZHASCITYAREAFILTER ==1  THEN ZBOUNDINGBOX.zmodeltype='city_area'  ELSE CASE WHEN ZGUIDE.ZHASCITYFILTER ==1 THEN ZBOUNDINGBOX.zmodeltype='city' ELSE ZBOUNDINGBOX.zmodeltype='guide'  END  end)"
                + "  order by  (  CASE WHEN ZGUIDE.ZHASCITYAREAFILTER ==1  THEN cityarea.zposition ELSE city.zposition  END )  asc ";
        return database.rawQuery(sq, (String[]) null);
    }

    /**
     * Returns up to ten favorites inside bounds with an active subject, leaving out excludeIds, or
     * null on error. excludeIds follows the same format as in queryPoisOfSubject.
     */
    public static Cursor queryPoisInArea( String excludeIds, RegionBounds bounds, Database database) {
        // bounds is read inside the try, so a null bounds is logged and null is returned.
        try {
            // Only places whose subject is active qualify, and excludeIds is pasted into NOT IN
            // unchanged.
            String where = " zsubject.zisactive=1 AND  zguide.zisselected=1  AND zpoi.zsubject=zsubject.zidmtrip "
                    + (StringUtils.isEmpty(excludeIds) ? "" : " AND ZPOI.z_pk not IN (" + excludeIds + ") ")
                    + " AND (ZPOI.zlongitude BETWEEN " + bounds.minLongitude + " AND " + bounds.maxLongitude
                    + ") AND (ZPOI.zlatitude BETWEEN " + bounds.minLatitude + " AND " + bounds.maxLatitude
                    + ") AND (ZPOI.zfavorite=1 AND ZPOI.ZISACTIVE=1 AND ifnull(zpoi.ZHIDDEN,0) !=1 ) ";

            return database.query("zsubject",
                    " left join ZSUBJECTCONFITEM on zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject  left join zguide on zguide.zsubjectconf=ZSUBJECTCONFITEM.zsubjectconf  left join ZCITY CITY on zguide.zidmtrip=CITY.zguide  left join zpoi on zpoi.zcity=city.zidmtrip "
                            + SqlFilters.joinPoiTranslation("ZPOI.ZIDMTRIP", AppPreferences.getLanguageCode(database.context))
                    ,   new String[]{"ZPOI.z_pk as _id", "ZPOI.zlatitude as ZA_ZLATITUDE",
                            "ZPOI.zlongitude as ZA_ZLONGITUDE", "ZSUBJECT.zidmtrip as ZSUBJECT_ZIDMTRIP", PoiSqlColumns.poiNameColumn(),
                            "ZPOI.zrating as ZA_ZRATING", "ZSUBJECT.ZCOLOR as ZA_MAINCOLOR", "ZSUBJECT.ZSYMBOL as ZSYMBOL"}
                    ,   where
                    ,   new String[0],
                    "ZPOI.zpopularityrank DESC LIMIT 10");
        } catch (Throwable th) {
            ErrorLogger.log(th, false);
            return null;
        }
    }

    /**
     * Returns a cursor with one row per subject of the selected guide that is active and whose
     * type is neither 'advertising' nor 'free_text'. The subject must also be of type
     * 'accomodation' or 'arcticle', or own at least one place in the guide's city that is not at
     * exactly (0,0). Each row has the name in the app language, falling back to zsubject.zname,
     * plus color, symbol and the ZSHOW_ON_MAP flag, ordered by config position. The method returns
     * null on error.
     */
    public static Cursor querySubjects(Database database) {
        try {
            // The correlated sub-select returns the key of one matching place. A positive key
            // makes "> 0" true, and when no place exists it yields NULL, so the comparison fails
            // and the subject is left out.
            String where = " zguide.zisselected=1  AND ZSUBJECT.ZISACTIVE=1  AND ZSubject.ztype != 'advertising' AND ZSubject.ztype != 'free_text' AND ( zsubject.ztype='accomodation' OR zsubject.ztype='arcticle' OR  ( select ZPOI.z_pk FROM ZPOI WHERE  zpoi.zcity=city.zidmtrip AND ZPOI.zsubject=zsubject.zidmtrip AND (ZPOI.zlatitude !=0.0 OR ZPOI.zlongitude !=0.0) LIMIT 1 ) >0 )";

            return database.query("ZSubject",
                    " left join ZSUBJECTCONFITEM on zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject left join zguide on zguide.zsubjectconf=ZSUBJECTCONFITEM.zsubjectconf left join ZCITY CITY on zguide.zidmtrip=CITY.zguide "
                            + SqlFilters.translationJoin("zsubject.zidmtrip", AppPreferences.getLanguageCode(database.context)),
                    new String[]{" distinct ZSubject.zidmtrip AS ZSUBJECT_ZIDMTRIP",
                            PoiSqlColumns.coalesceTwo("SUBJECTTRANSLATION.ZNAME", "zsubject.zname") + " AS ZSUBJECT_TRANSLATION",
                            "ZSubject.ZCOLOR AS ZA_MAINCOLOR", "ZSubject.ZSYMBOL AS ZSYMBOL",
                            "ZSUBJECTCONFITEM.ZSHOW_ON_MAP AS ZSHOW_ON_MAP"},
                    where,
                    null,
                    "ZSUBJECTCONFITEM.ZPOSITION asc");
        } catch (Throwable th) {
            ErrorLogger.log(th, false);
            return null;
        }
    }


    /**
     * Selects the same subjects as querySubjects, except that the place sub-select also needs
     * ZSUBJECTCONFITEM.ZSHOW_ON_MAP=1. Subjects of type 'accomodation' or 'arcticle' still pass
     * without that flag. There is no DISTINCT, so subjects repeated by the joins come back as
     * separate rows.
     */
    public static Cursor querySubjectsForMap(Database database) {
        try {
            String where = " zguide.zisselected=1  AND ZSUBJECT.ZISACTIVE=1  AND ZSubject.ztype != 'advertising' AND ZSubject.ztype != 'free_text' AND ( zsubject.ztype='accomodation' OR zsubject.ztype='arcticle' OR  ( select ZPOI.z_pk FROM ZPOI WHERE  ZSUBJECTCONFITEM.ZSHOW_ON_MAP=1  and zpoi.zcity=city.zidmtrip AND ZPOI.zsubject=zsubject.zidmtrip AND (ZPOI.zlatitude !=0.0 OR ZPOI.zlongitude !=0.0) LIMIT 1 ) >0 )";

            return database.query("ZSubject",
                    " left join ZSUBJECTCONFITEM on zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject left join zguide on zguide.zsubjectconf=ZSUBJECTCONFITEM.zsubjectconf left join ZCITY CITY on zguide.zidmtrip=CITY.zguide "
                            + SqlFilters.translationJoin("zsubject.zidmtrip", AppPreferences.getLanguageCode(database.context)),
                    new String[]{"ZSubject.zidmtrip AS ZSUBJECT_ZIDMTRIP",
                            PoiSqlColumns.coalesceTwo("SUBJECTTRANSLATION.ZNAME", "zsubject.zname") + " AS ZSUBJECT_TRANSLATION",
                            "ZSubject.ZCOLOR AS ZA_MAINCOLOR", "ZSubject.ZSYMBOL AS ZSYMBOL",
                            "ZSUBJECTCONFITEM.ZSHOW_ON_MAP AS ZSHOW_ON_MAP"},
                    where, null, "ZSUBJECTCONFITEM.ZPOSITION asc");
        } catch (Throwable th) {
            ErrorLogger.log(th, false);
            return null;
        }
    }

    /**
     * When both strings are non-blank, they are parsed and turned into a coordinate search URL.
     * Otherwise the plain maps fallback URL is returned. Text that Double.valueOf cannot parse
     * throws NumberFormatException to the caller.
     */
    public static String getMapUrlFromStrings(String latitude, String longitude) {
        String mapUrl = "https://maps.google.com/maps";
        if (!StringUtils.isBlank((CharSequence) latitude) && !StringUtils.isBlank((CharSequence) longitude)) {
            return buildSearchUrl(Double.valueOf(latitude).doubleValue(), Double.valueOf(longitude).doubleValue());
        }
        return mapUrl;
    }

    /**
     * Writes both coordinates with six decimals in FormatLocales.locale. For example, 59.91 and
     * 10.75 become "59.910000,10.750000" in a locale that uses a dot as the decimal separator.
     */
    private static String buildSearchUrl(double latitude, double longitude) {
        return String.format(FormatLocales.locale, "https://www.google.com/maps/search/?api=1&query=%.6f,%.6f", Double.valueOf(latitude), Double.valueOf(longitude));
    }

    /**
     * A null point gives the plain maps URL. Otherwise the result is a search at its latitude and
     * longitude.
     */
    public static String getMapUrl(a_2 point) {
        if (point == null) {
            return "https://maps.google.com/maps";
        }
        return buildSearchUrl(point.getLatitude(), point.getLongitude());
    }

    /**
     * Chooses by what is available. When both locations pass isValidLocation, the URL gives origin
     * and destination coordinates. Otherwise, a non-blank placeQuery becomes the text destination,
     * with the user's coordinates as origin when those are valid. Without a query, it searches at
     * the user location, then at the destination, and finally falls back to the plain maps URL.
     * For example, a valid user location, an invalid destination and the query "Harbour" give
     * directions from the user's coordinates to "Harbour".
     */
    public static String buildDirectionsUrl(Location userLocation, Location destination, String placeQuery) {
        boolean hasDestination = MapUtils.isValidLocation(destination);
        boolean hasUserLocation = MapUtils.isValidLocation(userLocation);
        if (hasDestination && hasUserLocation) {
            return String.format(FormatLocales.locale, "https://www.google.com/maps/dir/?api=1&origin=%.6f,%.6f&destination=%.6f,%.6f", userLocation.getLatitude(), userLocation.getLongitude(), destination.getLatitude(), destination.getLongitude());
        } else if (!StringUtils.isBlank((CharSequence) placeQuery)) {
            // placeQuery is written in through %s exactly as passed.
            return hasUserLocation ? String.format(FormatLocales.locale, "https://www.google.com/maps/dir/?api=1&origin=%.6f,%.6f&destination=%s", userLocation.getLatitude(), userLocation.getLongitude(), placeQuery) : String.format(FormatLocales.locale, "https://www.google.com/maps/dir/?api=1&destination=%s", placeQuery);
        } else {
            if (hasUserLocation) {
                return String.format(FormatLocales.locale, "https://www.google.com/maps/search/?api=1&query=%.6f,%.6f", userLocation.getLatitude(), userLocation.getLongitude());
            } else if (hasDestination) {
                return String.format(FormatLocales.locale, "https://www.google.com/maps/search/?api=1&query=%.6f,%.6f", destination.getLatitude(), destination.getLongitude());
            } else {
                return "https://maps.google.com/maps";
            }
        }
    }

    /**
     * Only null is checked, not validity. Both present give origin and destination, one present
     * gives a directions URL with only that end, and neither gives the plain maps URL.
     */
    public static String buildRouteUrl(Location location, a_2 destination) {
        if (location != null && destination != null) {
            return String.format(FormatLocales.locale, "https://www.google.com/maps/dir/?api=1&origin=%.6f,%.6f&destination=%.6f,%.6f", location.getLatitude(), location.getLongitude(), destination.getLatitude(), destination.getLongitude());
        } else if (location == null && destination == null) {
            return "https://maps.google.com/maps";
        } else {
            return location == null ? String.format(FormatLocales.locale, "https://www.google.com/maps/dir/?api=1&destination=%.6f,%.6f", destination.getLatitude(), destination.getLongitude()) : String.format(FormatLocales.locale, "https://www.google.com/maps/dir/?api=1&origin=%.6f,%.6f", location.getLatitude(), location.getLongitude());
        }
    }

    /**
     * With both points present, builds a directions URL and appends a travel mode from the
     * KEY_ROUTE_MODE preference. With one point missing, returns getMapUrl of the other point's
     * i() result, and with both missing, the plain maps URL.
     */
    public static String buildTravelUrl(a_2 origin, a_2 destination, Context context) {
        if (origin == null || destination == null) {
            return (origin == null && destination == null) ? "https://maps.google.com/maps" : origin == null ? getMapUrl(destination.i()) : getMapUrl(origin.i());
        }
        StringBuilder sb = new StringBuilder();
        sb.append(String.format(FormatLocales.locale, "https://www.google.com/maps/dir/?api=1&origin=%.6f,%.6f&destination=%.6f,%.6f", origin.getLatitude(), origin.getLongitude(), destination.getLatitude(), destination.getLongitude()));
        // The default is 1, so a user with no stored preference gets walking. Value 2 gives
        // transit, and every other value, including 0, gives driving.
        switch (AppPreferences.getInstance(context).getInt("KEY_ROUTE_MODE", 1)) {
            case 1:
                sb.append("&travelmode=walking");
                break;
            case 2:
                sb.append("&travelmode=transit");
                break;
            default:
                sb.append("&travelmode=driving");
                break;
        }
        return sb.toString();
    }

    /**
     * Null gives the plain maps URL. Otherwise the result is a six-decimal search at the location.
     */
    public static String buildLocationUrl(Location location) {
        return location == null ? "https://maps.google.com/maps" : buildSearchUrl(location.getLatitude(), location.getLongitude());
    }

    public static void openRoute(Intent intent, int i, BaseMtripActivity baseMtripActivity) {
        // Each coordinate defaults to -500.0 when its extra is missing from the intent.
        a_2 startPoint = new a_2(intent.getDoubleExtra("start_lat", -500.0d), intent.getDoubleExtra("start_lon", -500.0d));
        baseMtripActivity.getApplicationContext();
        AppSettings.get();
        // Passes i through unchanged, with false, the built start point and MapMode.ROUTAGE.
        Navigator.navigateTo(i, false, startPoint, MapMode.ROUTAGE, baseMtripActivity);
    }



    // ---- user reviews

    /**
     * The reviewable places (ZPOI.ZREVIEWABLE=1) of the main trip's visits that have no review
     * yet (ZREVIEW by the place's share id), as _id and ZA_ZNAME_TRADUCTION (the name in the app
     * language), by name. The caller closes the cursor.
     */
    public static Cursor getUnreviewedPoiList(Database database) {
        // The single bind argument fills the language placeholder in UNREVIEWED_FROM. DISTINCT is
        // needed because a place visited several times in the main trip has one ZVISIT row per
        // visit. Names are sorted without regard to case.
        return database.rawQuery(" SELECT DISTINCT ZPOI.Z_PK AS _id, " + PoiSqlColumns.coalesceTwo("POITRANSLATION.ZNAME", "ZPOI.ZNAME")
                + " AS ZA_ZNAME_TRADUCTION " + UNREVIEWED_FROM
                + " ORDER BY ZA_ZNAME_TRADUCTION COLLATE NOCASE ", new String[]{AppPreferences.getLanguageCode(database.context)});
    }

    /**
     * Whether getUnreviewedPoiList has a row.
     */
    public static boolean hasUnreviewedPoi(Database database) {
        // Only Z_PK is selected, and LIMIT 1 stops at the first match. The language argument is
        // still needed because UNREVIEWED_FROM contains its placeholder. The cursor is closed by
        // try-with-resources, and errors are not caught here.
        try (Cursor cursor = database.rawQuery(" SELECT ZPOI.Z_PK " + UNREVIEWED_FROM + " LIMIT 1 ",
                new String[]{AppPreferences.getLanguageCode(database.context)})) {
            return cursor != null && cursor.moveToFirst();
        }
    }

    /**
     * Shared by getUnreviewedPoiList and hasUnreviewedPoi, and holds exactly one placeholder, the
     * language code, so each caller passes one bind argument. Visits are limited to trips with
     * ZISMAIN=1, and places are matched on ZIDMTRIP. A review matched by ZPOIIDSHARE, from any
     * trip, removes the place from the result.
     */
    private static final String UNREVIEWED_FROM = " FROM ZVISIT "
            + " JOIN ZTRIP ON ZTRIP.Z_PK=ZVISIT.ZTRIP AND ZTRIP.ZISMAIN=1 "
            + " JOIN ZPOI ON ZPOI.ZIDMTRIP=ZVISIT.ZPOI "
            + " LEFT JOIN ZTRANSLATION POITRANSLATION ON POITRANSLATION.ZMODELTYPE='poi' AND POITRANSLATION.ZMODELID=ZPOI.ZIDMTRIP AND POITRANSLATION.ZLANGUAGE=? "
            + " WHERE ZPOI.ZREVIEWABLE=1 AND NOT EXISTS (SELECT 1 FROM ZREVIEW WHERE ZREVIEW.ZPOIIDSHARE=ZPOI.ZIDSHARE) ";

    /**
     * The place with row key poiId and its review, if any: ZA_ZNAME_TRADUCTION, ZA_ZIDSHARE,
     * ZA_USER_REVIEW and ZA_ZRATING (the review's text and rating), ZR_ZIDSHARE (the review's
     * share id). The caller closes the cursor.
     */
    public static Cursor queryPoiReview(Database database, int poiId) {
        // The bind arguments fill the placeholders in order: language code first, then poiId as
        // text. The LEFT JOIN still returns one row for a place without a review, with the review
        // columns NULL. When several reviews share the place's share id, ordering by ZUPDATEDAT
        // DESC with LIMIT 1 keeps the newest. An unknown poiId gives an empty cursor.
        return database.rawQuery(" SELECT " + PoiSqlColumns.coalesceTwo("POITRANSLATION.ZNAME", "ZPOI.ZNAME") + " AS ZA_ZNAME_TRADUCTION, "
                + " ZPOI.ZIDSHARE AS ZA_ZIDSHARE, ZREVIEW.ZTEXT AS ZA_USER_REVIEW, ZREVIEW.ZRATING AS ZA_ZRATING, ZREVIEW.ZIDSHARE AS ZR_ZIDSHARE "
                + " FROM ZPOI "
                + " LEFT JOIN ZTRANSLATION POITRANSLATION ON POITRANSLATION.ZMODELTYPE='poi' AND POITRANSLATION.ZMODELID=ZPOI.ZIDMTRIP AND POITRANSLATION.ZLANGUAGE=? "
                + " LEFT JOIN ZREVIEW ON ZREVIEW.ZPOIIDSHARE=ZPOI.ZIDSHARE "
                + " WHERE ZPOI.Z_PK=? ORDER BY ZREVIEW.ZUPDATEDAT DESC LIMIT 1 ",
                new String[]{AppPreferences.getLanguageCode(database.context), String.valueOf(poiId)});
    }
}
