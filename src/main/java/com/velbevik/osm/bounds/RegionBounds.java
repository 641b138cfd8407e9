/*
 * Describes a rectangular map region by min/max latitude and longitude, and loads, saves and
 * deletes such regions as rows of the ZBOUNDINGBOX table. Static loaders build SQL and turn the
 * first matching row into a RegionBounds through fromCursor. The instance methods then test points
 * against the box, derive a center, and convert it into Google Maps and SKBoundingBox forms. The
 * box chosen for the selected guide depends on its city-area and city filter flags. loadCurrent
 * caches its result in AppSettings.currentRegionCache, and resetSelection clears that cache so the
 * next call queries again.
 */
package com.velbevik.osm.bounds;

import android.content.ContentValues;
import android.database.Cursor;
import android.location.Location;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.velbevik.database.Database;
import com.velbevik.database.PoiSqlColumns;
import com.velbevik.database.SqlFilters;
import com.velbevik.dao.columns.BoundingBoxColumns;
import com.velbevik.guide.CityQueries;
import com.velbevik.guide.GuideQueries;
import com.velbevik.guide.MapAnnotation;
import com.velbevik.tools.AppSession;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.CursorUtils;
import com.velbevik.tools.ErrorLogger;
import com.velbevik.tools.MapUtils;
import com.velbevik.tools.StringUtils;
import com.velbevik.tools.Tracer;
import com.velbevik.util.CoordinateUtils;
import com.velbevik.view.deeplink.DeepLinkHandler;
import com.velbevik.view.fragment.base.MapItems;
import com.skobbler.ngx.SKCoordinate;
import com.skobbler.ngx.map.SKBoundingBox;
import com.skobbler.ngx.routing.SKRouteAdvice;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * Equality depends only on cityId, so two boxes with different coordinates but the same cityId
 * compare equal.
 */
public class RegionBounds implements Serializable {

	public double maxLatitude;
	public double minLatitude;
	/**
	 * Center read from the row by fromCursor, or computed and kept by getCenter on first use; once
	 * set it is not recomputed when the four limits change.
	 */
	private org.mapsforge.a.a.a_2 center;
	public double maxLongitude;
	public double minLongitude;
	public int minZoom;
	public int maxZoom;
	/**
	 * Set by fromCursor when the row's model type is city_area; guide is set only when the type is
	 * neither city nor city_area.
	 */
	public boolean cityArea = false;
	public int parentRegion;
	public int cityId;
	public boolean guide = true;
	/**
	 * Tile name from the row; getTile replaces an empty value with defaultTile and keeps that
	 * replacement.
	 */
	private String tile;

	public String defaultTile;

	public RegionBounds() {
		super();
	}

	public RegionBounds(double minLatitude, double maxLatitude,
	                    double minLongitude, double maxLongitude) {
		this();
		this.minLatitude = minLatitude;
		this.maxLatitude = maxLatitude;
		this.minLongitude = minLongitude;
		this.maxLongitude = maxLongitude;
	}

	/**
	 * Bottom-right latitude becomes minLatitude and top-left latitude becomes maxLatitude;
	 * top-left longitude is minLongitude and bottom-right longitude is maxLongitude.
	 */
	public RegionBounds(SKBoundingBox bounds) {
		this(bounds.getBottomRight()
				.getLatitude(), bounds.getTopLeft()
				.getLatitude(), bounds.getTopLeft()
				.getLongitude(), bounds.getBottomRight()
				.getLongitude());
	}

	/**
	 * optDouble yields NaN for a missing key, and every comparison with NaN is false, so such
	 * bounds fail hasValidBounds and contain no coordinate.
	 */
	public RegionBounds(org.json.JSONObject json) {
		this(json.optDouble("lat_min"), json.optDouble("lat_max"), json.optDouble("lon_min"), json.optDouble("lon_max"));
	}

	/**
	 * Seeds start at (90, 180) and stop at (-90, -180), then takes the min and max limits, so
	 * start ends at the lower corner and stop at the upper one when they lie in range. For
	 * example, lat 59.8..60.0 and lon 10.6..10.9 give start (59.8, 10.6) and stop (60.0, 10.9);
	 * the result is half of start.b(stop), cast to float.
	 */
	public final float getRadius() {
		org.mapsforge.a.a.a_2 start = new org.mapsforge.a.a.a_2(
				90.0, 180.0);
		org.mapsforge.a.a.a_2 stop = new org.mapsforge.a.a.a_2(
				-90.0, -180.0);
		start.setLatitude(Math.min(start.getLatitude(), minLatitude));
		start.setLongitude(Math.min(start.getLongitude(), minLongitude));
		stop.setLatitude(Math.max(stop.getLatitude(), maxLatitude));
		stop.setLongitude(Math.max(stop.getLongitude(), maxLongitude));
		return (float) (start.b(stop) / 2.0);
	}

	/**
	 * Returns the stored center if there is one, otherwise computes and stores it. It returns null
	 * when there is no stored center and the bounds are inverted, equal or NaN on either axis.
	 */
	public final org.mapsforge.a.a.a_2 getCenter() {
		if (this.center == null && hasValidBounds()) {
			this.center = computeCenter();
		}
		return this.center;
	}

	// The bounds are usable only when min < max on both axes.
	private boolean hasValidBounds() {
		return minLatitude < maxLatitude && minLongitude < maxLongitude;
	}

	public final boolean contains(org.mapsforge.a.a.a_2 coordinate) {
		return coordinate != null && containsCoordinate(coordinate.getLatitude(), coordinate.getLongitude());
	}

	/**
	 * Returns false for a coordinate rejected by CoordinateUtils. The lower edges are exclusive
	 * and the upper edges inclusive: with lat 59..60, lat 59 is outside and lat 60 is inside.
	 * loadAt's SQL uses the same edge rule.
	 */
	public final boolean containsCoordinate(double lat, double lon) {
		if (!CoordinateUtils.isValidCoordinate(lat, lon)) {
			return false;
		}
		return (lat > minLatitude && lat <= maxLatitude && lon > minLongitude && lon <= maxLongitude);
	}

	@Override
	public boolean equals(Object o) {
		return (o instanceof RegionBounds) && ((RegionBounds) o).cityId == this.cityId;
	}

	@Override
	public String toString() {
		return this.minLatitude + " latmax "
				+ this.maxLatitude + " lonmin " + this.minLongitude +
				" lonmax " + this.maxLongitude;
	}

	/**
	 * Once an empty tile has been replaced, later changes to defaultTile have no effect unless the
	 * stored value is empty again.
	 */
	public final String getTile() {
		if (StringUtils.isEmpty(tile)) {
			tile = defaultTile;
		}
		return tile;
	}

	/**
	 * Returns these bounds as Google Maps LatLngBounds.
	 */
	public final LatLngBounds toLatLngBounds() {
		// The min corner is passed as southwest and the max corner as northeast. LatLngBounds
		// throws IllegalArgumentException when the southwest latitude exceeds the northeast one,
		// so inverted latitudes fail here.
		return new LatLngBounds(new LatLng(this.minLatitude, this.minLongitude), new LatLng(this.maxLatitude, this.maxLongitude));
	}

	/**
	 * Returns whether these bounds contain the given location.
	 */
	public final boolean containsLocation(Location location) {
		// Unlike containsCoordinate, all four edges are inclusive here, so a location exactly on
		// the minimum latitude counts as inside.
		if (!MapUtils.isValidLocation(location)) {
			return false;
		}
		return this.minLatitude <= location.getLatitude() &&
				this.maxLatitude >= location.getLatitude() &&
				this.minLongitude <= location.getLongitude() &&
				this.maxLongitude >= location.getLongitude();
	}

	/**
	 * Plain midpoint on each axis, e.g. lat 59.8..60.0 gives 59.9. No antimeridian handling is
	 * done, so lon 170..-170 yields 0.
	 */
	public final org.mapsforge.a.a.a_2 computeCenter() {
		double lat = this.minLatitude + (this.maxLatitude
				- this.minLatitude) / 2;
		double lon = this.minLongitude + (this.maxLongitude
				- this.minLongitude) / 2;
		return new org.mapsforge.a.a.a_2(lat, lon);
	}

	/**
	 * Passes (maxLatitude, minLongitude) and then (minLatitude, maxLongitude), the same corner
	 * order that RegionBounds(SKBoundingBox) reads back.
	 */
	public final SKBoundingBox toSkBoundingBox() {
		return new SKBoundingBox(org.mapsforge.a.a.a_2.a(this.maxLatitude, this.minLongitude), org.mapsforge.a.a.a_2.a(this.minLatitude, this.maxLongitude));
	}

	/**
	 * Scans every point for the extreme latitudes and longitudes. Points (59.9, 10.7) and (60.4,
	 * 5.3) give lat 59.9..60.4 and lon 5.3..10.7. An empty list leaves the starting values in the
	 * result.
	 */
	public static <T extends SKCoordinate> SKBoundingBox boundsOfCoordinates( List<T> points) {
		double minLat = 10000;
		double maxLat = -10000;

		double minLon = 10000;
		double maxLon = -1000;
		T point;
		for (int position = 0; position < points.size(); position++) {
			point = points.get(position);
			double lat = point.getLatitude();
			minLat = Math.min(minLat, lat);
			maxLat = Math.max(maxLat, lat);
			double lon = point.getLongitude();
			minLon = Math.min(minLon, lon);
			maxLon = Math.max(maxLon, lon);
		}

		return new SKBoundingBox(org.mapsforge.a.a.a_2.a(maxLat, minLon), org.mapsforge.a.a.a_2.a(minLat, maxLon));
	}

	/**
	 * Same scan as boundsOfCoordinates, over varargs. With no arguments the starting values are
	 * returned unchanged.
	 */
	public static SKBoundingBox boundsOfCoordinateArray(SKCoordinate ...coordinates) {
		double minLat = 10000;
		double maxLat = -10000;

		double minLon = 10000;
		double maxLon = -1000;
		for (SKCoordinate point : coordinates) {
			double lat = point.getLatitude();
			minLat = Math.min(minLat, lat);
			maxLat = Math.max(maxLat, lat);
			double lon = point.getLongitude();
			minLon = Math.min(minLon, lon);
			maxLon = Math.max(maxLon, lon);
		}

		return new SKBoundingBox(org.mapsforge.a.a.a_2.a(maxLat, minLon), org.mapsforge.a.a.a_2.a(minLat, maxLon));
	}
	/**
	 * Uses each annotation's getLocation(). A null location would throw, since no check is made.
	 */
	public static SKBoundingBox boundsOfLocations( List<MapAnnotation> annotations) {
		double minLat = 10000;
		double maxLat = -10000;

		double minLon = 10000;
		double maxLon = -1000;
		for (int position = 0; position < annotations.size(); position++) {
			SKCoordinate point = annotations.get(position).getLocation();
			double lat = point.getLatitude();
			minLat = Math.min(minLat, lat);
			maxLat = Math.max(maxLat, lat);
			double lon = point.getLongitude();
			minLon = Math.min(minLon, lon);
			maxLon = Math.max(maxLon, lon);
		}

		return new SKBoundingBox(org.mapsforge.a.a.a_2.a(maxLat, minLon), org.mapsforge.a.a.a_2.a(minLat, maxLon));
	}
	/**
	 * start and end are folded in before the advice positions, so the box covers both endpoints
	 * even when advices is empty.
	 */
	public static SKBoundingBox boundsOfRoute( List<SKRouteAdvice> advices, SKCoordinate start, SKCoordinate end) {
		double minLat = 10000;
		double maxLat = -10000;

		double minLon = 10000;
		double maxLon = -1000;

		minLat = Math.min(minLat, start.getLatitude());
		maxLat = Math.max(maxLat, start.getLatitude());

		minLon = Math.min(minLon, start.getLongitude());
		maxLon = Math.max(maxLon, start.getLongitude());

		minLat = Math.min(minLat, end.getLatitude());
		maxLat = Math.max(maxLat, end.getLatitude());

		minLon = Math.min(minLon, end.getLongitude());
		maxLon = Math.max(maxLon, end.getLongitude());

		for (int position = 0; position < advices.size(); position++) {
			SKCoordinate point = advices.get(position).getAdvicePosition();
			double lat = point.getLatitude();
			minLat = Math.min(minLat, lat);
			maxLat = Math.max(maxLat, lat);
			double lon = point.getLongitude();
			minLon = Math.min(minLon, lon);
			maxLon = Math.max(maxLon, lon);
		}

		return new SKBoundingBox(org.mapsforge.a.a.a_2.a(maxLat, minLon), org.mapsforge.a.a.a_2.a(minLat, maxLon));
	}

	/**
	 * Covers only the advice positions, with no route endpoints. An empty list returns the
	 * starting values.
	 */
	public static SKBoundingBox boundsOfAdvices( List<SKRouteAdvice> coordinates) {
		double minLat = 10000;
		double maxLat = -10000;

		double minLon = 10000;
		double maxLon = -1000;

		for (int position = 0; position < coordinates.size(); position++) {
			SKCoordinate point = coordinates.get(position).getAdvicePosition();
			double lat = point.getLatitude();
			minLat = Math.min(minLat, lat);
			maxLat = Math.max(maxLat, lat);
			double lon = point.getLongitude();
			minLon = Math.min(minLon, lon);
			maxLon = Math.max(maxLon, lon);
		}

		return new SKBoundingBox(org.mapsforge.a.a.a_2.a(maxLat, minLon), org.mapsforge.a.a.a_2.a(minLat, maxLon));
	}

	/**
	 * Runs both updates and the cache reset in one transaction. A failure is logged and the
	 * transaction ends without being marked successful. The Database is closed in every case,
	 * after endTransaction, so callers must not use it afterwards.
	 */
	public static void resetSelection(Database db) {
		if (db == null) {
			return;
		}
		try {
			db.beginTransaction();
			CityQueries.resetMainCities(db);
			GuideQueries.updateMainCity(null, db);
			AppSettings.getInstance(db.context).currentRegionCache = null;
			db.setTransactionSuccessful();
		} catch (Throwable e) {
			ErrorLogger.log(e, false);
		} finally {
			db.endTransaction();
			db.close();
		}
	}

	/**
	 * The guide is matched through the bound sku parameter. With the city-area filter the main
	 * city area of that guide's city is chosen; with the city filter the main city; otherwise the
	 * guide's own box. Only the first row is read, and any failure is logged and yields null.
	 */
	public static RegionBounds loadBySku(String sku, Database db) {
		RegionBounds bounds = null;
		String lang = AppPreferences.getLanguageCode(db.context);
		try {
			String query = " SELECT " + PoiSqlColumns.joinColumns(BoundingBoxColumns.getColumns(db.context)) + " FROM ZBOUNDINGBOX " +
					" LEFT JOIN zguide ON zguide.zsku=? " +
					SqlFilters.buildAppFilter("ZBOUNDINGBOX.ZMODELID", lang) +
					SqlFilters.buildLanguageFilter("ZBOUNDINGBOX.ZMODELID", lang) +
					SqlFilters.joinCityArea("ZBOUNDINGBOX.ZMODELID", lang) +
					" LEFT JOIN ZCITY CITYPARENT ON CITYAREA.zparentregion=CITYPARENT.zidmtrip " +
					" WHERE  ZBOUNDINGBOX.ZMODELID>0 " +
					" AND ( CASE WHEN ZGUIDE.ZHASCITYAREAFILTER ==1 " +
					"THEN CITYAREA.zismain=1 AND ZBOUNDINGBOX.zmodeltype='city_area' AND CITYPARENT.zguide=zguide.zidmtrip " +
					" ELSE " +
					" CASE WHEN ZGUIDE.ZHASCITYFILTER ==1 " +
					"THEN CITY.zismain=1 AND ZBOUNDINGBOX.zmodeltype='city' AND CITYPARENT.zguide=zguide.zidmtrip " +
					"ELSE zguide.zidmtrip=ZBOUNDINGBOX.zmodelid AND ZBOUNDINGBOX.zmodeltype='guide' END " +
					" end )" +
					" ";
			Cursor cursor = db.rawQuery(query, new String[]{sku});
			if (cursor != null) try {
				if (cursor.moveToFirst()) {
					bounds = fromCursor(cursor);
				}
			} finally {
				cursor.close();
			}
		} catch (Exception e) {
			ErrorLogger.log(e, false);
		}
		return bounds;
	}

	/**
	 * Maps one joined row onto a new RegionBounds. The model type sets the cityArea and guide
	 * flags; for a city row both are false.
	 */
	private static RegionBounds fromCursor(Cursor cursor) {
		RegionBounds bounds = new RegionBounds();
		boolean isCity = "city".equalsIgnoreCase(Database.getString(cursor, "ZBOUNDINGBOX_ZMODELTYPE"));
		bounds.cityArea = "city_area".equalsIgnoreCase(Database.getString(cursor, "ZBOUNDINGBOX_ZMODELTYPE"));
		bounds.guide = !isCity && !bounds.cityArea;
		bounds.cityId = Database.getInt(cursor, "CITY_ID");
		// minZoom is rounded up to a whole number, e.g. 11.2 becomes 12.
		bounds.minZoom = new BigDecimal(
				Database.getDouble(cursor, "ZBOUNDINGBOX_ZMINZOOM")).setScale(
				0, BigDecimal.ROUND_CEILING).intValue();
		// maxZoom is rounded up to one decimal and then truncated by intValue, e.g. 11.23 becomes
		// 11.3 and then 11.
		bounds.maxZoom = new BigDecimal(
				Database.getDouble(cursor, "ZBOUNDINGBOX_ZMAXZOOM")).setScale(
				1, BigDecimal.ROUND_CEILING).intValue();
		Double latitude = Database.getDouble(cursor, "ZBOUNDINGBOX_ZCENTERLATITUDE");
		// -500 marks a missing center column. The center is stored only when both columns are
		// present; otherwise getCenter computes it from the limits.
		double lat = -500;
		if (latitude != null) {
			lat = latitude;
		}
		Double longitude = Database.getDouble(cursor, "ZBOUNDINGBOX_ZCENTERLONGITUDE");
		double lon = -500;
		if (longitude != null) {
			lon = longitude;
		}
		if (lat != -500 && lon != -500) {
			bounds.center = new org.mapsforge.a.a.a_2(lat, lon);
		}
		bounds.maxLatitude = Database.getDouble(cursor, "ZBOUNDINGBOX_ZMAXLATITUDE");
		bounds.maxLongitude = Database.getDouble(cursor, "ZBOUNDINGBOX_ZMAXLONGITUDE");
		bounds.minLatitude = Database.getDouble(cursor, "ZBOUNDINGBOX_ZMINLATITUDE");
		bounds.minLongitude = Database.getDouble(cursor, "ZBOUNDINGBOX_ZMINLONGITUDE");
		bounds.tile = Database.getString(cursor, "ZBOUNDINGBOX_TILE");
		bounds.parentRegion = Database.getInt(cursor, "CITYAREA_zparentregion");
		return bounds;
	}

	/**
	 * When no guide row is selected, or its zidmtrip is empty, this takes the Destination box
	 * whose model id is AppSession.getGuidePk. Otherwise it uses the same city-area/city/guide
	 * choice as loadBySku. Only the four limits are read, so the other fields keep their defaults
	 * and the center is computed later.
	 */
	public static RegionBounds loadDestination(Database db) {
		RegionBounds bounds = null;
		String query = " SELECT " +
				" ZBOUNDINGBOX.ZMAXLATITUDE as ZBOUNDINGBOX_ZMAXLATITUDE," +
				" ZBOUNDINGBOX.ZMAXLONGITUDE as ZBOUNDINGBOX_ZMAXLONGITUDE," +
				" ZBOUNDINGBOX.ZMINLATITUDE as ZBOUNDINGBOX_ZMINLATITUDE," +
				"ZBOUNDINGBOX.ZMINLONGITUDE as ZBOUNDINGBOX_ZMINLONGITUDE"
				+ " FROM ZBOUNDINGBOX " +
				" left join zguide on zguide.zisselected=1 "
				+ SqlFilters.cityFilter("ZBOUNDINGBOX.ZMODELID")
				+ SqlFilters.cityAreaFilter("ZBOUNDINGBOX.ZMODELID") +
				" LEFT JOIN ZCITY CITYPARENT ON CITYAREA.zparentregion=CITYPARENT.zidmtrip " +
				" WHERE case when   ifnull(zguide.zidmtrip,'')=='' then " +
				"  ZBOUNDINGBOX.ZMODELID>0 " + " AND  " +
				" ZBOUNDINGBOX.ZMODELID = " + AppSession.getGuidePk(db.context) + " AND" +
				" ZBOUNDINGBOX.ZMODELTYPE = 'Destination' " +
				"  else " +
				" ZBOUNDINGBOX.ZMODELID>0 " +
				" AND ( CASE WHEN ZGUIDE.ZHASCITYAREAFILTER ==1 " +
				"THEN CITYAREA.zismain=1 AND ZBOUNDINGBOX.zmodeltype='city_area' AND CITYPARENT.zguide=zguide.zidmtrip  " +
				"ELSE  CASE WHEN ZGUIDE.ZHASCITYFILTER ==1 " +
				"THEN CITY.zismain=1 AND ZBOUNDINGBOX.zmodeltype='city' " +
				"ELSE zguide.zidmtrip=ZBOUNDINGBOX.zmodelid AND ZBOUNDINGBOX.zmodeltype='guide' END  end) " +
				" " + " end  " + " LIMIT 1 ";
		try {
			Cursor cursor = db.rawQuery(query, null);
			if (cursor != null) try {
				if (cursor.moveToFirst()) {
					bounds = new RegionBounds();
					bounds.maxLatitude = cursor.getDouble(cursor.getColumnIndex("ZBOUNDINGBOX_ZMAXLATITUDE"));
					bounds.maxLongitude = Database.getDouble(cursor, "ZBOUNDINGBOX_ZMAXLONGITUDE");
					bounds.minLatitude = cursor.getDouble(cursor.getColumnIndex("ZBOUNDINGBOX_ZMINLATITUDE"));
					bounds.minLongitude = Database.getDouble(cursor, "ZBOUNDINGBOX_ZMINLONGITUDE");
				}
			} finally {
				cursor.close();
			}
		} catch (Exception e) {
			ErrorLogger.log(e, false);
		}
		return bounds;
	}

	/**
	 * Sets zismain=1 on at most one city area, and only when the guide has no main city area of
	 * the given region type yet. The chosen area is the first by zname among the areas of that
	 * type whose parent is the guide's city. The five arguments fill the placeholders in order:
	 * region type, guide, guide, region type, guide.
	 */
	public static void markMainCity(String guideSku, String regionTypeSku, Database db) {
		db.execSql(" update zcity set zismain=1 " +
				"WHERE  (SELECT cityarea.zidmtrip" +
				" FROM zguide" +
				" LEFT JOIN zregiontype ON zregiontype.zsku=? " +
				" LEFT JOIN zcity ON zcity.zguide=zguide.zidmtrip" +
				" LEFT JOIN zcity cityarea ON cityarea.zparentregion=zcity.zidmtrip " +
				" AND zregiontype.zidmtrip=cityarea.zregiontype" +
				" WHERE  cityarea.zismain=1 " +
				" AND zguide.zsku = ? " +
				" limit 1 ) is null" +
				" AND zparentregion =( SELECT zcity.zidmtrip" +
				" FROM zguide" +
				" LEFT JOIN zcity ON zcity.zguide=zguide.zidmtrip" +
				" WHERE zguide.zsku = ? " +
				" limit 1  )" +
				" AND zidmtrip = (SELECT cityarea.zidmtrip" +
				" FROM zguide " +
				" LEFT JOIN zregiontype ON zregiontype.zsku=? " +
				" LEFT JOIN zcity ON zcity.zguide=zguide.zidmtrip" +
				" LEFT JOIN zcity cityarea ON cityarea.zparentregion=zcity.zidmtrip " +
				"AND zregiontype.zidmtrip=cityarea.zregiontype" +
				" WHERE  zguide.zsku = ?" +
				"  order by cityarea.zname  limit 1) ", new String[]{regionTypeSku, guideSku, guideSku, regionTypeSku, guideSku});

	}

	/**
	 * Looks for a box containing the coordinate, using the same edge rule as containsCoordinate.
	 * It applies the city-area/city/guide choice and takes the lowest position first. When the
	 * coordinate is null, h() returns false, nothing matches or the query fails, it falls back to
	 * loadCurrent.
	 */
	public static RegionBounds loadAt(org.mapsforge.a.a.a_2 coordinate, Database db) {
		try {
			if (coordinate != null && coordinate.h()) {
				final double lon = coordinate.getLongitude();
				final double lat = coordinate.getLatitude();
				RegionBounds cityAreaBounds = loadFirstMatch(" ZBOUNDINGBOX.ZMODELID>0 " +
						" AND " + lat + " > ZBOUNDINGBOX.ZMINLATITUDE" +
						" AND " + lat + " <= ZBOUNDINGBOX.ZMAXLATITUDE" +
						" AND " + lon + " > ZBOUNDINGBOX.ZMINLONGITUDE" +
						" AND " + lon + " <= ZBOUNDINGBOX.ZMAXLONGITUDE" +
						" AND" +
						" ( CASE WHEN ZGUIDE.ZHASCITYAREAFILTER ==1 THEN ZBOUNDINGBOX.zmodeltype='city_area' " +
						"ELSE  CASE WHEN ZGUIDE.ZHASCITYFILTER ==1 THEN ZBOUNDINGBOX.zmodeltype='city' else ZBOUNDINGBOX.zmodeltype='guide' END  END) ",
						"    ( CASE WHEN ZGUIDE.ZHASCITYAREAFILTER ==1 THEN cityarea.zposition ELSE city.zposition END )  asc ",
						db);
				if (cityAreaBounds != null) {
					return cityAreaBounds;
				}
			}
		} catch (Exception e) {
			ErrorLogger.log(e, false);
		}
		return loadCurrent(db);
	}

	/**
	 * A cached value is returned without touching the database. A null result is also stored, so
	 * the next call queries again.
	 */
	public static RegionBounds loadCurrent(Database db) {
		RegionBounds bounds = AppSettings.getInstance(db.context).currentRegionCache;
		if (bounds != null) {
			return bounds;
		}
		// AppSession.init runs before guideId is read, so the no-guide check sees the session
		// state for this context.
		AppSession.init(db.context);
		if (GuideQueries.isNoGuideSelected(AppSession.guideId)) {
			// The LIMIT clause is appended inside the where string passed to loadFirstMatch.
			bounds = loadFirstMatch(" ZBOUNDINGBOX.ZMODELID = " + AppSession.getGuidePk(db.context)
					+ " AND " + "ZBOUNDINGBOX.ZMODELTYPE = 'Destination' " + " LIMIT 1 ", null, db);
		} else {
			bounds = loadGuide(db);
		}
		AppSettings.getInstance(db.context).currentRegionCache = bounds;
		return bounds;
	}

	/**
	 * Reads only the selected guide's own box (model type guide), ignoring the city and city-area
	 * filters.
	 */
	public static RegionBounds loadGuide(Database db) {
		RegionBounds bounds = null;
		String lang = AppPreferences.getLanguageCode(db.context);
		String query = " SELECT " + PoiSqlColumns.joinColumns(BoundingBoxColumns.getColumns(db.context)) + " FROM ZBOUNDINGBOX " +
				" left join zguide on zguide.zisselected=1 " +
				SqlFilters.buildAppFilter("ZBOUNDINGBOX.ZMODELID", lang) +
				SqlFilters.buildLanguageFilter("ZBOUNDINGBOX.ZMODELID", lang) +
				SqlFilters.joinCityArea("ZBOUNDINGBOX.ZMODELID", lang) +
				" LEFT JOIN ZCITY CITYPARENT ON CITYAREA.zparentregion=CITYPARENT.zidmtrip " +
				" WHERE  ZBOUNDINGBOX.ZMODELID>0 " +
				" and zguide.zidmtrip=ZBOUNDINGBOX.zmodelid " +
				" AND ZBOUNDINGBOX.zmodeltype='guide'";
		try {
			Cursor cursor = db.rawQuery(query, null);
			if (cursor != null) try {
				if (cursor.moveToFirst()) {
					bounds = fromCursor(cursor);
				}
			} finally {
				cursor.close();
			}
		} catch (Exception e) {
			ErrorLogger.log(e, false);
		}
		return bounds;
	}

	/**
	 * Returns null when no selected-guide box is found. Otherwise it gives the stored or computed
	 * center, which can still be null for invalid limits.
	 */
	public static org.mapsforge.a.a.a_2 loadCenter(Database db) {
		RegionBounds bounds = loadSelectedGuide(db);
		if (bounds != null) {
			return bounds.getCenter();
		}
		return null;
	}

	/**
	 * Like loadBySku, but the guide is the row with zisselected=1, and the city branch does not
	 * check the parent city's guide.
	 */
	public static RegionBounds loadSelectedGuide(Database db) {
		RegionBounds bounds = null;
		String lang = AppPreferences.getLanguageCode(db.context);
		String query = " SELECT " + PoiSqlColumns.joinColumns(BoundingBoxColumns.getColumns(db.context)) + " FROM ZBOUNDINGBOX " +
				" left join zguide on zguide.zisselected=1 " +
				SqlFilters.buildAppFilter("ZBOUNDINGBOX.ZMODELID", lang) +
				SqlFilters.buildLanguageFilter("ZBOUNDINGBOX.ZMODELID", lang) +
				SqlFilters.joinCityArea("ZBOUNDINGBOX.ZMODELID", lang) +
				" LEFT JOIN ZCITY CITYPARENT ON CITYAREA.zparentregion=CITYPARENT.zidmtrip " +
				" WHERE  ZBOUNDINGBOX.ZMODELID>0" +
				" AND" +
				" ( CASE WHEN ZGUIDE.ZHASCITYAREAFILTER ==1 THEN CITYAREA.zismain=1 AND ZBOUNDINGBOX.zmodeltype='city_area' AND CITYPARENT.zguide=zguide.zidmtrip " +
				" ELSE " +
				" CASE WHEN ZGUIDE.ZHASCITYFILTER ==1 THEN CITY.zismain=1 AND ZBOUNDINGBOX.zmodeltype='city' " +
				" ELSE zguide.zidmtrip=ZBOUNDINGBOX.zmodelid AND ZBOUNDINGBOX.zmodeltype='guide' END " +
				" end )";
		try {
			Cursor cursor = db.rawQuery(query, null);
			if (cursor != null) try {
				if (cursor.moveToFirst()) {
					bounds = fromCursor(cursor);
				}
			} finally {
				cursor.close();
			}
		} catch (Exception e) {
			ErrorLogger.log(e, false);
		}
		return bounds;
	}

	/**
	 * Returns true even when the delete throws; the error is only logged.
	 */
	public static boolean deleteDestinations(Database db) {
		try {
			db.delete("ZBOUNDINGBOX", " ZMODELTYPE=? ", new String[]{
					"Destination"});
		} catch (Throwable e) {
			ErrorLogger.log(e, false);
		}
		return true;
	}

	/**
	 * Removes only Destination boxes whose model id belongs to one of the voyage's destinations.
	 * Like deleteDestinations, it always returns true.
	 */
	public static boolean deleteForVoyage(int voyageId, Database db) {
		try {
			db.delete("ZBOUNDINGBOX", "ZMODELID in (select zidmtrip from zdestinations where zvoyageid= ? )" +
							" and ZMODELTYPE=? ",
					new String[]{String.valueOf(voyageId), "Destination"});
		} catch (Throwable e) {
			ErrorLogger.log(e, false);
		}
		return true;
	}

	/**
	 * Builds one MapItem per matching box of the selected guide. When includeCities is true the
	 * guide's own box is also admitted through the OR. Ordering puts that guide row first under
	 * the city-area filter, then top-ten boxes, then position, then tile. Failures are logged and
	 * whatever was collected so far is returned.
	 */
	public static ArrayList<MapItems.MapItem> loadList(boolean includeCities, Database db) {
		ArrayList<MapItems.MapItem> mapItems = new ArrayList<>();
		String language = AppPreferences.getLanguageCode(db.context);
		try {
			String query = " SELECT " + PoiSqlColumns.joinColumns(BoundingBoxColumns.getColumns(db.context)) + " " +
					" FROM ZBOUNDINGBOX " +
					" left join zguide on zguide.zisselected=1 " +
					SqlFilters.buildLanguageFilter("ZBOUNDINGBOX.ZMODELID", language) +
					SqlFilters.buildAppFilter("ZBOUNDINGBOX.ZMODELID", language) +
					SqlFilters.joinCityArea("ZBOUNDINGBOX.ZMODELID", language) +
					" WHERE  zguide.zidmtrip>0 " +
					"" +
					" AND ZBOUNDINGBOX.ZMAXLATITUDE NOT NULL " +
					" AND ZBOUNDINGBOX.ZMAXLONGITUDE NOT NULL " +
					" AND ( " +
					(includeCities ? " ZBOUNDINGBOX.zmodeltype = 'guide' "+ " " +
							" and ZBOUNDINGBOX.zmodelid=zguide.zidmtrip OR " : "") +
					" " +
					" " +
					" " +
					" " +
					"" +
					"CASE WHEN ZGUIDE.ZHASCITYAREAFILTER == 1 THEN " +
					" ZBOUNDINGBOX.zmodeltype ='city_area' " +
					" and CITYAREA.zparentregion=(select zidmtrip from zcity where zcity.zguide=zguide.zidmtrip) " +
					" ELSE CASE WHEN ZGUIDE.ZHASCITYFILTER == 1 THEN  ZBOUNDINGBOX.zmodeltype ='city' " +
					" and CITY.zguide=zguide.zidmtrip " +
					" ELSE ZBOUNDINGBOX.zmodeltype ='guide' END " +
					" END " +
					" )" +
					"" +
					" ORDER BY " +
					" CASE WHEN ZGUIDE.ZHASCITYAREAFILTER == 1 and ZBOUNDINGBOX.zmodeltype =='guide" + "'" +
					" then 1 else 2 end asc " +
					" , ZBOUNDINGBOX.zistopten DESC " +
					" " +
					" ," +
					"(CASE WHEN ZGUIDE.ZHASCITYAREAFILTER == 1 " +
					" THEN cityarea.zposition " +
					" ELSE city.zposition " +
					" END) " +
					" ASC " +
					" , ZBOUNDINGBOX_TILE " +
					" ASC ";

			Cursor cursor = db.rawQuery(query, null);
			try {
				// In free-guide mode only guide rows are flagged main. Otherwise the first row
				// with ZISMAIN_ZCITY=1 is flagged and every later row is not. For rows with
				// zismain 0, 1, 1 the flags are false, true, false.
				boolean freeGuide = AppPreferences.isFreeGuide(db.context) && includeCities;
				boolean firstCity = false;
				// Positions the cursor before the first row so that moveToNext visits every row.
				if (cursor != null) cursor.moveToPosition(-1);
				int modelId;
				String modelType;
				if (cursor != null) {
					while (cursor.moveToNext()) {
						modelId = Database.getInt(cursor, "ZBOUNDINGBOX_ZMODELID");
						modelType = cursor.getString(cursor.getColumnIndex("ZBOUNDINGBOX_ZMODELTYPE"));

						boolean topTen = Database.getInt(cursor, "ZBOUNDINGBOX_ZISTOPTEN") == 1;
						String tile = Database.getString(cursor, "ZBOUNDINGBOX_TILE");
						boolean isMain = false;
						// Until the main city is found, the first main city is flagged; free guides flag the guide entry.
						if (freeGuide || firstCity) {
							if (freeGuide && "guide".equalsIgnoreCase(modelType)) {
								isMain = true;
							}
						} else {
							firstCity = Database.getInt(cursor, "ZISMAIN_ZCITY") == 1;
							isMain = firstCity;
						}
						boolean isCity = "city".equalsIgnoreCase(modelType);
						boolean isGuide = "guide".equalsIgnoreCase(modelType);
						double centerLat = cursor.getDouble(cursor.getColumnIndex("ZBOUNDINGBOX_ZCENTERLATITUDE"));
						double centerLon = cursor.getDouble(cursor.getColumnIndex("ZBOUNDINGBOX_ZCENTERLONGITUDE"));
						org.mapsforge.a.a.a_2 center = new org.mapsforge.a.a.a_2(centerLat, centerLon);

						double minZoom = Database.getDouble(cursor, "ZBOUNDINGBOX_ZMINZOOM");
						// Rounded up like fromCursor's minZoom, e.g. 10.2 becomes 11.
						int minZoomRounded = new BigDecimal(minZoom).setScale(0, BigDecimal.ROUND_CEILING).intValue();

						// modelId is passed for two constructor arguments.
						mapItems.add(new MapItems.MapItem(topTen, tile, modelId, modelId, isMain, isCity, isGuide, center, minZoomRounded));
					}
				}
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		} catch (Exception e) {
			ErrorLogger.log(e, false);
		}

		return mapItems;
	}

	/**
	 * Writes a new Destination row with ZIDMTRIP -1 and fixed zooms 19 and 1. The center columns
	 * are written only when getCenter returns non-null. It returns true when the insert yields a
	 * row id above 0, and false on failure.
	 */
	public static boolean insertDestination(RegionBounds bounds, String packId, int destinationId, Database db) {
		ContentValues values = new ContentValues();
		try {
			values.put("ZIDMTRIP", -1);
			values.put("ZMAXLATITUDE", bounds.maxLatitude);
			values.put("ZMINLATITUDE", bounds.minLatitude);
			values.put("ZMAXLONGITUDE", bounds.maxLongitude);
			values.put("ZMINLONGITUDE", bounds.minLongitude);
			org.mapsforge.a.a.a_2 latLng = bounds.getCenter();
			if (latLng != null) {
				values.put("ZCENTERLATITUDE", latLng.getLatitude());
				values.put("ZCENTERLONGITUDE", latLng.getLongitude());
			}
			values.put("ZMINZOOM", (float) 19);
			values.put("ZMAXZOOM", (float) 1);
			values.put("ZMAPPACKAGE", packId);
			values.put("ZMODELID", destinationId);
			values.put("ZMODELTYPE", "Destination");
			long insert = db.insert("ZBOUNDINGBOX", values);
			return insert > 0L;
		} catch (Throwable e) {
			ErrorLogger.log(e, false);
		}
		return false;
	}

	/**
	 * True only when a Destination row exists with both this model id and this map package. Errors
	 * are logged and return false, and the cursor is closed either way.
	 */
	public static boolean existsDestination(String packId, int destinationId, Database db) {
		Cursor cursor = null;
		try {
			String query = " SELECT ZBOUNDINGBOX.ZIDMTRIP FROM " +
					"ZBOUNDINGBOX WHERE ZMODELTYPE='Destination' " +
					"AND ZMODELID = " + destinationId + " AND ZMAPPACKAGE = ?";
			cursor = db.rawQuery(query, new String[]{packId});
			if (cursor != null && cursor.moveToFirst()) {
				return true;
			}
		} catch (Throwable e) {
			ErrorLogger.log(e, false);
		} finally {
			CursorUtils.close(cursor);
		}
		return false;
	}

	/**
	 * Unlike insertDestination, no ZIDMTRIP or ZMAPPACKAGE is written, so a row inserted here has
	 * a null package and is found by the same update next time.
	 */
	public static boolean updateDestination(RegionBounds bounds, int destinationId, Database db) {
		ContentValues values = new ContentValues();
		try {
			values.put("ZMAXLATITUDE", bounds.maxLatitude);
			values.put("ZMINLATITUDE", bounds.minLatitude);
			values.put("ZMAXLONGITUDE", bounds.maxLongitude);
			values.put("ZMINLONGITUDE", bounds.minLongitude);
			org.mapsforge.a.a.a_2 latLng = bounds.getCenter();
			if (latLng != null) {
				values.put("ZCENTERLATITUDE", latLng.getLatitude());
				values.put("ZCENTERLONGITUDE", latLng.getLongitude());
			}
			values.put("ZMINZOOM", (float) 19);
			values.put("ZMAXZOOM", (float) 1);
			values.put("ZMODELID", destinationId);
			values.put("ZMODELTYPE", "Destination");
			// the destination's own box (no map package) is updated, or inserted the first time
			if (db.update("ZBOUNDINGBOX", "ZMODELTYPE='Destination' AND ZMODELID=? AND ZMAPPACKAGE IS NULL", values,
					new String[]{String.valueOf(destinationId)}) > 0) {
				return true;
			}
			long insert = db.insert("ZBOUNDINGBOX", values);
			return insert > 0L;
		} catch (Throwable e) {
			ErrorLogger.log(e, false);
		}
		return false;
	}

	/**
	 * Returns an empty GeoResult for an invalid coordinate or no match. Otherwise it fills address
	 * with the destination's guide sku and itemId with the voyage id.
	 */
	public static DeepLinkHandler.GeoResult findDestinationAt(double latitude, double longitude, Database db) {
		DeepLinkHandler.GeoResult result = new DeepLinkHandler.GeoResult();
		if (!CoordinateUtils.isValidCoordinate(latitude, longitude)) {
			return result;
		}
		new Tracer();
		try {
			// Each destination of the main voyage is treated as a square with a half-side of 1e-5
			// degrees per radius unit. A radius of 5000 gives ±0.05 degrees around its point,
			// lower edge exclusive and upper edge inclusive. Rows with no radius, no guide sku or
			// an out-of-range position are skipped.
			String query = " select zdestinations.zguidesku,zvoyage.zidmtrip from zvoyage "
					+ " left join zdestinations on zdestinations.zvoyageid=zvoyage.zidmtrip "
					+ " where "
					+ "    zvoyage.zismain=1 "
					+ " and ifnull(zdestinations.zradius,-1)>0 "
					+ " and ifnull(zdestinations.zguidesku,'')!='' "
					+ " and ifnull(zdestinations.zlatitude,-500.0) between  "
					+ " -90"
					+ " and 90"
					+ "  and ifnull(zdestinations.zlongitude,-500.0) between  "
					+ " -180"
					+ " and 180"
					+ "  and " + latitude + "> zdestinations.zlatitude -1.0E-5 * zdestinations.zradius"
					+ "  and " + latitude + "<= zdestinations.zlatitude + 1.0E-5 * zdestinations.zradius"
					+ "  and " + longitude + "> zdestinations.zlongitude - 1.0E-5 * zdestinations.zradius"
					+ "  and " + longitude + "<= zdestinations.zlongitude + 1.0E-5 * zdestinations.zradius "
					+ "  LIMIT 1 ";
			Cursor cursor = db.rawQuery(query, null);
			if (cursor != null) try {
				if (cursor.moveToFirst()) {
					String guidee = cursor.getString(0);
					int voyageId = cursor.getInt(1);
					result.address = guidee;
					result.itemId = voyageId;
				}
			} finally {
				cursor.close();
			}
		} catch (Exception e) {
			ErrorLogger.log(e, false);
		}
		return result;
	}

	/**
	 * Returns "" when no guide is selected, when no row matches or when the query fails. Otherwise
	 * it returns the map package of the guide's own box.
	 */
	public static String getPackageBySku(String guideSku, Database db) {
		if (GuideQueries.isNoGuideSelected(guideSku)) {
			return "";
		}
		String query = " select zmappackage from zguide  " +
				" left join zboundingbox on zguide.zidmtrip=zmodelid and zboundingbox.zmodeltype= ? " +
				" where zguide.zsku= ? ";
		try {
			Cursor cursor = db.rawQuery(query, new String[]{"guide", guideSku});
			if (cursor != null) try {
				if (cursor.moveToFirst()) {
					return cursor.getString(0);
				}
			} finally {
				cursor.close();
			}
		} catch (Exception e) {
			ErrorLogger.log(e, false);
		}
		return "";
	}

	/**
	 * Passes the where and order strings to db.query together with the joins that fromCursor's
	 * columns need. The CITY join matches a non-guide box by city id with the region type whose
	 * sku is guide, or a guide box by the city's guide. The loop stops after the first row, so
	 * only that row is converted. Failures are logged and give null.
	 */
	private static RegionBounds loadFirstMatch(String where, String order, Database db) {
		RegionBounds bounds = null;
		new Tracer();
		String lang = AppPreferences.getLanguageCode(db.context);
		try {
			Cursor cursor = db.query("ZBOUNDINGBOX",
					" left join zguide on zguide.zisselected=1 " +
							SqlFilters.buildLanguageFilter("ZBOUNDINGBOX.ZMODELID", lang)
							+ "left join zregiontype CITYregiontype on CITYregiontype.zsku='guide' "
							+ " left join ZCITY CITY on (ZBOUNDINGBOX.ZMODELID=CITY.zidmtrip and CITY.ZREGIONTYPE = CITYregiontype.ZIDMTRIP" +
							" and ZBOUNDINGBOX.zmodeltype!='guide') or (ZBOUNDINGBOX.ZMODELID=CITY.zguide and ZBOUNDINGBOX.zmodeltype='guide'  " +
							" ) " + SqlFilters.buildGuideFilter(lang) +
							SqlFilters.joinCityArea("ZBOUNDINGBOX.ZMODELID", lang)
							+ " left join ZCITY CITYPARENT on CITYAREA.zparentregion=CITYPARENT.zidmtrip ",
					BoundingBoxColumns.getColumns(db.context),
					where, null, order);
					if (cursor != null) try {
						while (cursor.moveToNext()) {
							bounds = fromCursor(cursor);
							break;
						}
					} finally {
						cursor.close();
					}
		} catch (Exception e) {
			ErrorLogger.log(e, false);
		}
		return bounds;
	}
}
