/*
 * Static SQLite helpers around the zguide table and the tables hanging off it. They read the
 * selected guide (the row with zisselected=1), switch the selection inside one transaction, delete
 * guides with their cities, POIs and dependent rows, check completeness and download status, and
 * pick a rotating advertising picture. The zisselected flag is the shared state most readers key
 * on, and setMainGuide writes it before it recomputes the main city and trip that depend on it.
 * The three advertising pickers chain into one another and share one stored rotation index. Most
 * readers catch errors, log them and return a neutral default.
 */
package com.velbevik.guide;

import android.content.ContentValues;
import android.database.Cursor;

import com.velbevik.database.CursorReader;
import com.velbevik.database.Database;
import com.velbevik.database.PoiSqlColumns;
import com.velbevik.database.SqlFilters;
import com.velbevik.dao.query.language.LanguageColumns;
import com.velbevik.osm.bounds.RegionBounds;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.ErrorLogger;
import com.velbevik.tools.StringUtils;
import com.velbevik.tools.Tracer;
import com.velbevik.view.guide.GuideListDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * Static helpers for guide-related SQLite queries: the selected guide,
 * all guides, language codes, completeness checks, deletion, travel type,
 * and the advertising-banner picture picker.
 */
public class GuideQueries extends CursorReader {

	/**
	 * Collects every distinct sku in zguide in cursor order. On an error it logs and returns
	 * whatever was gathered before the failure, which may be an empty list.
	 */
	public static ArrayList<String> getSkus(Database db) {
		ArrayList<String> result = new ArrayList<>();
		try (Cursor cursor = db.rawQuery("select distinct zguide.zsku from zguide ", null)) {
			while (cursor != null && cursor.moveToNext()) {
				result.add(cursor.getString(0));
			}
		} catch (Throwable e) {
			ErrorLogger.log(e, false);
		}
		return result;
	}

	/**
	 * Non-localized path: reads zname of the flagged guide and capitalizes it. If several rows
	 * carry the flag, moveToFirst takes whichever comes first. Returns an empty string when
	 * nothing is selected or the query fails.
	 */
	public static String getSelectedName(boolean localized, Database db) {
		if (localized) {
			return getSelectedLocalizedName(db);
		}
		try {
			Cursor cursor = db.rawQuery(" SELECT zname FROM zguide where zisselected=1 ", null);
			try (Cursor c = cursor) {
				if (c != null && c.moveToFirst()) {
					return StringUtils.capitalize(c.getString(0));
				}
			}
		} catch (Throwable e) {
			ErrorLogger.log(e, false);
		}
		return "";
	}

	/**
	 * Prefers the guide's ZTRANSLATION name in the app language code and otherwise uses
	 * zguide.zname, through the coalesce built by coalesceTwo. The LEFT JOIN keeps the guide row
	 * when no translation exists, so the fallback name still comes back.
	 */
	private static String getSelectedLocalizedName(Database db) {
		new Tracer();
		try {
			String lang = AppPreferences.getLanguageCode(db.context);
			String sql = " SELECT " + PoiSqlColumns.coalesceTwo("GUIDETRANSLATION.zname", "zguide.zname")
					+ " FROM zguide  LEFT JOIN ZTRANSLATION GUIDETRANSLATION ON GUIDETRANSLATION.ZMODELTYPE='guide' "
					+ "AND GUIDETRANSLATION.ZMODELID=ZGUIDE.ZIDMTRIP  "
					+ "AND GUIDETRANSLATION.zlanguage  = '" + lang + "' "
					+ "WHERE zguide.zisselected=1 ";
			Cursor cursor = db.rawQuery(sql, null);
			try (Cursor c = cursor) {
				if (c != null && c.moveToFirst()) {
					return StringUtils.capitalize(c.getString(0));
				}
			}
		} catch (Throwable e) {
			ErrorLogger.log(e, false);
		}
		return "";
	}

	/**
	 * Returns the raw, uncapitalized sku of the selected guide, or an empty string when no row is
	 * flagged or on error.
	 */
	public static String getSelectedSku(Database db) {
		try {
			Cursor cursor = db.rawQuery(" SELECT ZSKU FROM zguide WHERE zguide.zisselected=1 ", null);
			try (Cursor c = cursor) {
				if (c != null && c.moveToFirst()) {
					return c.getString(0);
				}
			}
		} catch (Throwable e) {
			ErrorLogger.log(e, false);
		}
		return "";
	}

	/**
	 * Builds a four-slot array: the name lowercased with the default locale and spaces turned into
	 * underscores, the sku, zidmtrip as an int, and ZTRAVELTYPE of the zvoyage row with zismain=1.
	 * The travel type comes from a scalar subquery that ignores the sku, so it is null when no
	 * voyage is main. Example: "Costa Blanca" becomes "costa_blanca". Returns null when the sku is
	 * absent or the read throws.
	 */
	public static Object[] getGuideInfoBySku(String sku, Database db) {
		try {
			Cursor cursor = db.rawQuery(" SELECT zguide.zname, zguide.ZSKU,zguide.zidmtrip, "
					+ "(select ZTRAVELTYPE from zvoyage where zvoyage.zismain=1) FROM zguide "
					+ "WHERE zguide.ZSKU= ? ", new String[]{sku});
			try (Cursor c = cursor) {
				if (c != null && c.moveToFirst()) {
					return new Object[]{c.getString(0).toLowerCase(Locale.getDefault()).replace(" ", "_"),
							c.getString(1), c.getInt(2), c.getString(3)};
				}
			}
		} catch (Throwable e) {
			ErrorLogger.log(e, false);
		}
		return null;
	}

	/**
	 * Language codes of the selected guide's language configuration, ordered by zposition. Because
	 * both joins are LEFT JOINs, a selected guide with no configuration items still yields one
	 * row, which gives a single null entry.
	 */
	public static ArrayList<String> getSelectedLanguageCodes(Database db) {
		ArrayList<String> result = new ArrayList<>();
		try (Cursor cursor = db.rawQuery(" select zlanguage.zcode from zguide "
				+ "left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF "
				+ "  left join ZLANGUAGE   on ZLANGUAGE.ZIDMTRIP=ZLANGUAGECONFITEM.ZLANGUAGE  "
				+ "where zguide.zisselected=1 order by zlanguage.zposition  ", null)) {
			while (cursor != null && cursor.moveToNext()) {
				result.add(cursor.getString(0));
			}
		} catch (Throwable e) {
			ErrorLogger.log(e, false);
		}
		return result;
	}

	/**
	 * Distinct language codes across all guides of type 'app'. The ifnull filter drops the null or
	 * empty codes that the LEFT JOINs would otherwise produce.
	 */
	public static ArrayList<String> getAppLanguageCodes(Database db) {
		ArrayList<String> result = new ArrayList<>();
		try (Cursor cursor = db.rawQuery(" select distinct zlanguage.zcode from zguide "
				+ "left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF "
				+ "  left join ZLANGUAGE   on ZLANGUAGE.ZIDMTRIP=ZLANGUAGECONFITEM.ZLANGUAGE  "
				+ "where  zguide.zguidetype='app' "
				+ " and ifnull(zlanguage.zcode,'')!='' "
				+ "order by zlanguage.zposition  ", null)) {
			while (cursor != null && cursor.moveToNext()) {
				result.add(cursor.getString(0));
			}
		} catch (Throwable e) {
			ErrorLogger.log(e, false);
		}
		return result;
	}

	/**
	 * Alias that performs the full setMainGuide sequence.
	 */
	public static void selectGuide(String sku, Database db) {
		setMainGuide(sku, db);
	}

	/**
	 * Clears the Trip cache, then in one transaction reassigns the guide flag, marks a main city,
	 * moves the trip main flag and loads region bounds. updateSelection must run before
	 * updateMainCity, because a blank sku makes updateMainCity find its guide through
	 * zisselected=1. RegionBounds also reads the selection that was just written.
	 */
	public static void setMainGuide(String sku, Database db) {
		Trip.clearCache();
		db.beginTransaction();
		updateSelection(sku, db);
		updateMainCity(sku, db);
		// Clearing every main trip first leaves at most the one chosen below flagged. If no trip
		// matches, the subquery yields NULL, z_pk = NULL matches nothing, and no trip stays main.
		db.execSql(" update ztrip set zismain=0 WHERE zismain=1 ");
		new ContentValues();
		// Picks the newest trip, meaning the highest z_pk, of the guide with this sku whose
		// zistemplate is anything but 1. A null or empty zistemplate counts as not a template.
		db.execSql("update ztrip set zismain=1  WHERE  z_pk=  (select z_pk from ztrip  WHERE "
				+ "(zistemplate!=1 or ifnull(zistemplate,'')='') "
				+ " and  zguide=  (select zidmtrip from zguide where  zsku =? limit 1 )  "
				+ "order by z_pk desc limit 1) ", new String[]{sku});
		// When no bounds come back for the selected guide, the current bounds are loaded instead,
		// still inside the transaction.
		Object rb = RegionBounds.loadSelectedGuide(db);
		if (rb == null) {
			RegionBounds.loadCurrent(db);
		}
		db.setTransactionSuccessful();
		db.endTransaction();
	}

	/**
	 * Clears the flag on every guide first, so at most the requested sku ends up selected. A blank
	 * or "ghost_city" sku, or one missing from zguide, leaves no guide selected at all.
	 */
	public static void updateSelection(String sku, Database db) {
		db.execSql(" update zguide set zisselected=0 WHERE zisselected=1 ");
		if (!isNoGuideSelected(sku)) {
			db.execSql(" update zguide set zisselected=1 WHERE zsku= ? ", new String[]{sku});
		}
	}

	/**
	 * Chooses how the SQL below finds the guide. A blank sku targets the currently selected guide
	 * with no bind arguments. Otherwise the guide is matched by zsku, and two copies of the sku
	 * are bound, one for each placeholder.
	 */
	public static void updateMainCity(String sku, Database db) {
		String where;
		if (StringUtils.isBlank(sku)) {
			where = " zguide.zisselected=1 ";
		} else {
			where = " zguide.zsku = ? ";
		}
		String[] skuArg;
		if (StringUtils.isBlank(sku)) {
			skuArg = null;
		} else {
			skuArg = new String[]{sku, sku};
		}
		// Sets zismain=1 on the guide's candidate city with the lowest zposition, but only when no
		// candidate is already main. With ZHASCITYAREAFILTER=1 the candidates are 'city_area'
		// regions whose parent is the guide's 'city'-type city. Otherwise, with ZHASCITYFILTER=1,
		// they are the guide's 'city'-type cities. With neither flag the CASE yields NULL, no
		// region type joins, and nothing is updated. Main flags on other guides' cities are not
		// touched.
		String sql = " UPDATE zcity  SET zismain = 1  WHERE  "
				+ "ifnull((select zismain from zcity where zismain=1 and zidmtrip in "
				+ "(SELECT zcity.zidmtrip  FROM zguide  LEFT JOIN  zregiontype ON "
				+ "(CASE WHEN ZGUIDE.ZHASCITYAREAFILTER == 1 THEN zregiontype.zsku = 'city_area' "
				+ "ELSE CASE WHEN ZGUIDE.ZHASCITYFILTER == 1 THEN zregiontype.zsku = 'city' END END)  "
				+ "LEFT JOIN  zcity ON zcity.zregiontype = zregiontype.zidmtrip  AND   "
				+ "(CASE WHEN ZGUIDE.ZHASCITYAREAFILTER == 1 THEN     (select zcity.zidmtrip from zcity "
				+ "left join zregiontype on zregiontype.zsku = 'city'  where zcity.zguide=zguide.zidmtrip  "
				+ "and zcity.zregiontype=zregiontype.zidmtrip ) = zcity.zparentregion     ELSE "
				+ "CASE WHEN ZGUIDE.ZHASCITYFILTER == 1 THEN  zguide.zidmtrip = zcity.zguide  else  "
				+ "zguide.zidmtrip = zcity.zguide  END END)   WHERE %s ) ),'0') !=1  and "
				+ "zidmtrip = (  SELECT zcity.zidmtrip  FROM zguide  LEFT JOIN  zregiontype ON "
				+ "(CASE WHEN ZGUIDE.ZHASCITYAREAFILTER == 1 THEN zregiontype.zsku = 'city_area' "
				+ "ELSE CASE WHEN ZGUIDE.ZHASCITYFILTER == 1 THEN zregiontype.zsku = 'city' END END)  "
				+ "LEFT JOIN  zcity ON zcity.zregiontype = zregiontype.zidmtrip    AND   "
				+ "(CASE WHEN ZGUIDE.ZHASCITYAREAFILTER == 1 THEN     (select zcity.zidmtrip from zcity "
				+ "left join zregiontype on zregiontype.zsku = 'city'  where zcity.zguide=zguide.zidmtrip  "
				+ "and zcity.zregiontype=zregiontype.zidmtrip ) = zcity.zparentregion     ELSE "
				+ "CASE WHEN ZGUIDE.ZHASCITYFILTER == 1 THEN  zguide.zidmtrip = zcity.zguide  else  "
				+ "zguide.zidmtrip = zcity.zguide  END END)   WHERE %s AND  zcity.zposition = (  "
				+ "SELECT min(zcity.zposition)  FROM zcity  WHERE zcity.zregiontype = zregiontype.zidmtrip    AND   "
				+ "(CASE WHEN ZGUIDE.ZHASCITYAREAFILTER == 1 THEN     (select zcity.zidmtrip from zcity "
				+ "left join zregiontype on zregiontype.zsku = 'city'  where zcity.zguide=zguide.zidmtrip  "
				+ "and zcity.zregiontype=zregiontype.zidmtrip ) = zcity.zparentregion     ELSE "
				+ "CASE WHEN ZGUIDE.ZHASCITYFILTER == 1 THEN  zguide.zidmtrip = zcity.zguide  else  "
				+ "zguide.zidmtrip = zcity.zguide  END END)   )  ) ";
		// The same where fragment fills both %s slots, which is why skuArg holds the sku twice.
		db.execSql(String.format(sql, where, where), skuArg);
	}

	/**
	 * Treats a blank sku and "ghost_city", in any letter case, as "no guide". This is the test
	 * that updateSelection and setDownloadStatus rely on.
	 */
	public static boolean isNoGuideSelected(String sku) {
		return StringUtils.isBlank(sku) || "ghost_city".equalsIgnoreCase(sku);
	}

	public static boolean isGhostCity(String sku) {
		return "ghost_city".equalsIgnoreCase(sku);
	}

	/**
	 * False when no guide is selected, the flag is anything but 1, or the query fails.
	 */
	public static boolean isCityAreaFilterEnabled(Database db) {
		try {
			Cursor cursor = db.rawQuery(" SELECT  zguide.ZHASCITYAREAFILTER  from zguide  "
					+ "where zguide.zisselected=1 ", null);
			try (Cursor c = cursor) {
				if (c != null && c.moveToFirst()) {
					return c.getInt(0) == 1;
				}
			}
		} catch (Throwable e) {
			ErrorLogger.log(e, false);
		}
		return false;
	}

	/**
	 * Looks for at least one article of this guide whose category zidmtrip is "41". The sku is
	 * lowercased before binding. Because both joined ids are constrained in WHERE, a row exists
	 * only when such an article does. Both ids must also read as positive to return true.
	 */
	public static boolean hasArticleCategory(String sku, Database db) {
		if (StringUtils.isBlank(sku)) {
			return false;
		}
		try {
			Cursor cursor = db.rawQuery(" select  ZGUIDE.ZIDMTRIP  , ZARTICLECATEGORY.ZIDMTRIP  from zguide  "
					+ "left join zarticle on zarticle.zguide=zguide.zidmtrip  "
					+ "left join ZARTICLECATEGORY on zarticle.ZARTICLECATEGORY=ZARTICLECATEGORY.zidmtrip "
					+ "where ZGUIDE.ZSKU=?  and ZARTICLECATEGORY.ZIDMTRIP=? ",
					new String[]{sku.toLowerCase(), "41"});
			try (Cursor c = cursor) {
				if (c != null && c.moveToFirst()) {
					return c.getInt(0) > 0 && c.getInt(1) > 0;
				}
			}
		} catch (Throwable e) {
			ErrorLogger.log(e, false);
		}
		return false;
	}

	/**
	 * A null sku makes getUpdateTimestamp read the selected guide.
	 */
	public static long getSelectedUpdateTimestamp(Database db) {
		return getUpdateTimestamp(db, null);
	}

	/**
	 * ZUPDATETIMESTAMP is stored in seconds and returned in milliseconds, so 1700000000 becomes
	 * 1700000000000. A blank sku reads the selected guide. -1 signals a missing row or a failed
	 * query.
	 */
	public static long getUpdateTimestamp(Database db, String sku) {
		try {
			String where;
			if (StringUtils.isBlank(sku)) {
				where = " zguide.zisselected=1 ";
			} else {
				where = "zsku=?";
			}
			Cursor cursor = db.rawQuery("select ZUPDATETIMESTAMP  from zguide  where " + where,
					StringUtils.isBlank(sku) ? null : new String[]{sku});
			try (Cursor c = cursor) {
				if (c != null && c.moveToFirst()) {
					return c.getLong(0) * 1000L; // seconds -> millis
				}
			}
		} catch (Throwable e) {
			ErrorLogger.log(e, false);
		}
		return -1L;
	}

	/**
	 * Returns the later of ZUSERUPDATE and ZUPDATETIMESTAMP, in milliseconds. A null in either
	 * column counts as 1, so two nulls give 1000. Example: user 1500 and update 1200 give 1500000.
	 * Unlike getUpdateTimestamp, a missing row or an error returns the current time instead of -1.
	 */
	public static long getUserUpdateTimestamp(String sku, Database db) {
		try {
			String where;
			if (StringUtils.isBlank(sku)) {
				where = " zguide.zisselected=1 ";
			} else {
				where = "zsku=?";
			}
			Cursor cursor = db.rawQuery("select  max(COALESCE(ZUSERUPDATE,1),COALESCE(ZUPDATETIMESTAMP,1))  "
					+ "from zguide  where " + where,
					StringUtils.isBlank(sku) ? null : new String[]{sku});
			try (Cursor c = cursor) {
				if (c != null && c.moveToFirst()) {
					return c.getLong(0) * 1000L;
				}
			}
		} catch (Throwable e) {
			ErrorLogger.log(e, false);
		}
		return System.currentTimeMillis();
	}

	/**
	 * Turns one sku into a single-quoted SQL literal with embedded quotes doubled, so o'x becomes
	 * 'o''x'. That is the form deleteGuides pastes straight into its IN ( ) lists.
	 */
	public static boolean deleteGuide(String sku, Database db) {
		return deleteGuides("'" + String.valueOf(sku).replace("'", "''") + "'", db);
	}

	/**
	 * skuList must be comma-separated quoted literals, inserted verbatim into every IN clause.
	 * Picture files are removed before any row is deleted. The picture, POI, street, station and
	 * article deletes all locate their rows through zguide, so the zguide rows are deleted only
	 * after them. The statements run outside any transaction, so a failure stops the sequence,
	 * keeps the earlier deletes, logs and returns false.
	 */
	public static boolean deleteGuides(String skuList, Database db) {
		try {
			Picture.deleteGuidePictureFiles(skuList, db, true);
			db.execSql(" delete FROM ZDATADOWNLOAD WHERE zsku in ( " + skuList + ")", null);
			// Pictures go before POIs because this subquery finds them through the zpoi rows of
			// the guides' cities.
			db.execSql(" delete FROM zpicture WHERE zpoi in "
					+ "(  select zidmtrip  from zpoi  where zcity in "
					+ "( SELECT zcity.zidmtrip FROM zguide  LEFT JOIN zcity ON zcity.zguide=zguide.zidmtrip "
					+ " WHERE zguide.zsku  in ( " + skuList + ") ))", null);
			db.execSql(" delete FROM zpoi  WHERE zcity in (  SELECT  zcity.zidmtrip  FROM zguide  "
					+ "LEFT JOIN zcity ON zcity.zguide=zguide.zidmtrip "
					+ " WHERE  zguide.zsku in ( " + skuList + ")  ) ", null);
			db.execSql(" delete FROM ZSTATIONNAME  WHERE zcity in (  SELECT zcity.zidmtrip  "
					+ "FROM zguide  LEFT JOIN zcity ON zcity.zguide=zguide.zidmtrip "
					+ " WHERE zguide.zsku in ( " + skuList + ")  ) ", null);
			db.execSql(" delete FROM ZSTREETNAME  WHERE zcity in ( SELECT zcity.zidmtrip  "
					+ "FROM zguide  LEFT JOIN zcity ON zcity.zguide=zguide.zidmtrip "
					+ " WHERE zguide.zsku in ( " + skuList + ")  ) ", null);
			db.execSql(" delete FROM ZARTICLE  WHERE zguide in ( SELECT zguide.zidmtrip  "
					+ "FROM zguide  WHERE zguide.zsku in ( " + skuList + ")  ) ", null);
			// Runs after the zpoi rows are gone, so descriptions, tags, hours, reviews and the
			// like that pointed at those POIs now count as orphans.
			deleteOrphanPoiData(db);
			db.execSql(" delete FROM zguide  WHERE zsku in ( " + skuList + ")", null);
			// Removes download records whose non-empty sku no longer matches any guide, including
			// ones belonging to guides deleted in earlier calls.
			db.execSql(" delete FROM ZDATADOWNLOAD  WHERE  "
					+ "ZDATADOWNLOAD.zsku not null  AND ZDATADOWNLOAD.zsku not like ''  "
					+ "AND ZDATADOWNLOAD.zsku not in (SELECT zguide.zsku FROM zguide  )", null);
			// Trips linked through zdestinations to the deleted skus are kept but get -1 for both
			// created and updated times.
			db.execSql("update ztrip set zcreatedat=-1,zupdatedat=-1  WHERE  zidshare in "
					+ "( SELECT zidmtrip FROM zdestinations WHERE zguidesku in ( " + skuList + "))", null);
			// Must follow the zguide delete, because the test is that the owning guide no longer
			// exists. Cities with no guide value, or with 0, are left alone.
			db.execSql(" delete from zcity  where zguide>0  and zguide not in (select zidmtrip from zguide) ", null);
			// Removes cities whose parent region was just deleted. This is a single pass, so a
			// grandchild whose parent goes in this statement survives until the next call.
			db.execSql(" delete from zcity  where  zparentregion >0 and zparentregion "
					+ "not in (select zidmtrip from zcity) ", null);
			return true;
		} catch (Throwable e) {
			ErrorLogger.log(e, false);
			return false;
		}
	}

	/**
	 * Each statement uses the same anti-join: LEFT JOIN to the owner table and keep rows where the
	 * owner's z_pk is null. Only references greater than zero are considered, so unlinked rows
	 * with 0 or null survive. Source rows for pictures, descriptions and reviews are cleared after
	 * those tables, so sources of rows removed here go too. Always returns true; an error is
	 * logged and the remaining statements are skipped.
	 */
	private static boolean deleteOrphanPoiData(Database db) {
		try {
			db.execSql(" DELETE FROM ZDESCRIPTION  WHERE zpoi>0 AND z_pk in "
					+ "(SELECT ZDESCRIPTION.z_pk  FROM ZDESCRIPTION  "
					+ "LEFT JOIN zpoi ON zpoi.zidmtrip=zdescription.zpoi  "
					+ "WHERE zdescription.zpoi>0 AND zpoi.z_pk is null) ", null);
			db.execSql(" DELETE FROM ZMODELTAG  WHERE zmodelid>0 AND zmodeltype ='poi' AND zidmtrip in "
					+ "(SELECT ZMODELTAG.ZIDMTRIP FROM ZMODELTAG  "
					+ "LEFT JOIN zpoi ON zpoi.zidmtrip=ZMODELTAG.zmodelid  "
					+ "WHERE ZMODELTAG.zmodelid>0 AND zmodeltype ='poi' AND zpoi.z_pk is null)", null);
			db.execSql(" DELETE FROM ZOPERATIONHOURS  WHERE zpoi>0 AND zidmtrip in "
					+ "(SELECT ZOPERATIONHOURS.zidmtrip FROM ZOPERATIONHOURS  "
					+ "LEFT JOIN zpoi ON zpoi.zidmtrip=ZOPERATIONHOURS.zpoi  "
					+ "WHERE ZOPERATIONHOURS.zpoi>0 AND zpoi.z_pk is null)", null);
			db.execSql(" DELETE FROM ZPICTURE  WHERE zpoi>0 AND zidmtrip in "
					+ "(SELECT ZPICTURE.zidmtrip FROM ZPICTURE  "
					+ "LEFT JOIN zpoi ON zpoi.zidmtrip=ZPICTURE.zpoi  "
					+ "WHERE ZPICTURE.zpoi>0 AND zpoi.z_pk is null) ", null);
			db.execSql(" DELETE FROM ZPOIPRICECATEGORY  WHERE zpoi>0 AND zidmtrip in "
					+ "(SELECT ZPOIPRICECATEGORY.zidmtrip FROM ZPOIPRICECATEGORY  "
					+ "LEFT JOIN zpoi ON zpoi.zidmtrip=ZPOIPRICECATEGORY.zpoi  "
					+ "WHERE ZPOIPRICECATEGORY.zpoi>0 AND zpoi.z_pk is null) ", null);
			// Relations are checked in both directions, so a relation is removed when either its
			// from-POI or its to-POI is gone.
			db.execSql(" DELETE FROM ZPOIRELATION  WHERE ZFROMPOI>0 AND zidmtrip in "
					+ "(SELECT ZPOIRELATION.zidmtrip FROM ZPOIRELATION  "
					+ "LEFT JOIN zpoi ON zpoi.zidmtrip=ZPOIRELATION.ZFROMPOI  "
					+ "WHERE ZPOIRELATION.ZFROMPOI>0 AND zpoi.z_pk is null)", null);
			db.execSql(" DELETE FROM ZPOIRELATION  WHERE ztopoi>0 AND zidmtrip in "
					+ "( SELECT ZPOIRELATION.zidmtrip FROM ZPOIRELATION  "
					+ "LEFT JOIN zpoi ON zpoi.zidmtrip=ZPOIRELATION.ztopoi  "
					+ "WHERE ZPOIRELATION.ztopoi>0 AND zpoi.z_pk is null) ", null);
			db.execSql(" DELETE FROM ZREVIEW  WHERE zpoi>0 AND zidmtrip in "
					+ "( SELECT ZREVIEW.zidmtrip FROM ZREVIEW  "
					+ "LEFT JOIN zpoi ON zpoi.zidmtrip=ZREVIEW.zpoi "
					+ "WHERE ZREVIEW.zpoi>0 AND zpoi.z_pk is null)", null);
			db.execSql(" DELETE FROM ZSOURCE  WHERE zmodelid>0 AND zmodeltype ='poi' AND zidmtrip in "
					+ "(SELECT ZSOURCE.ZIDMTRIP FROM ZSOURCE  "
					+ "LEFT JOIN zpoi ON zpoi.zidmtrip=ZSOURCE.zmodelid  "
					+ "WHERE ZSOURCE.zmodelid>0 AND zmodeltype ='poi' AND zpoi.z_pk is null) ", null);
			db.execSql("DELETE FROM ZSOURCE WHERE  zmodelid>0 AND zmodeltype ='picture' AND zidmtrip in "
					+ "( SELECT ZSOURCE.ZIDMTRIP FROM ZSOURCE LEFT JOIN zpicture ON zpicture.zidmtrip=ZSOURCE.zmodelid  "
					+ "WHERE ZSOURCE.zmodelid>0 AND zmodeltype ='picture' AND zpicture.z_pk is null)", null);
			db.execSql(" DELETE FROM ZSOURCE  WHERE zmodelid>0 AND zmodeltype ='description' AND zidmtrip in "
					+ "( SELECT ZSOURCE.ZIDMTRIP FROM ZSOURCE  LEFT JOIN zdescription "
					+ "ON zdescription.zidmtrip=ZSOURCE.zmodelid  "
					+ "WHERE ZSOURCE.zmodelid>0 AND zmodeltype ='description' AND zdescription.z_pk is null)", null);
			db.execSql(" DELETE FROM ZSOURCE  WHERE zmodelid>0 AND zmodeltype ='review' AND zidmtrip in "
					+ "( SELECT ZSOURCE.ZIDMTRIP FROM ZSOURCE LEFT JOIN zreview "
					+ "ON zreview.zidmtrip=ZSOURCE.zmodelid  "
					+ "WHERE ZSOURCE.zmodelid>0 AND zmodeltype ='review' AND zreview.z_pk is null) ", null);
			db.execSql(" DELETE FROM ZTRANSLATION  WHERE zmodelid>0 AND zmodeltype ='poi' AND zidmtrip in "
					+ "( SELECT ZTRANSLATION.ZIDMTRIP FROM ZTRANSLATION  "
					+ "LEFT JOIN zpoi ON zpoi.zidmtrip=ZTRANSLATION.zmodelid  "
					+ "WHERE ZTRANSLATION.zmodelid>0 AND zmodeltype ='poi' AND zpoi.z_pk is null) ", null);
		} catch (Throwable e) {
			ErrorLogger.log(e, false);
		}
		return true;
	}

	/**
	 * Builds one SELECT whose every column is a 0/1 check, and treats the guide as complete only
	 * if every column of the first row equals 1. Because the query joins zcity, a guide with
	 * several cities returns several rows, but only the first is checked. A missing sku or a
	 * thrown exception gives false.
	 */
	public static boolean isGuideComplete(String sku, boolean checkPoi, boolean checkCategory, boolean checkLegal, Database db) {
		try {
			String poiCol = LanguageColumns.buildCheckColumn("LANGUAGE.ZCODE", checkPoi, 1, checkCategory);
			String catCol = LanguageColumns.buildCheckColumn("LANGUAGEDEFAULT.ZCODE", checkPoi, 2, checkCategory);
			// Requires exactly one privacy-policy row for the guide in the user language, the
			// default language or 'en'. Two matching rows, for example one in 'en' and one in the
			// default language, make the count 2 and the check fail.
			String legalCol = checkLegal
					? " ,( select count(z_pk) from ZLEGAL  where ZLEGAL.ZMODELTYPE='privacy_policy' "
					+ "and ZLEGAL.zmodelid=zguide.zidmtrip   AND (    ZLEGAL.zlanguage = LANGUAGE.ZCODE "
					+ "or  ZLEGAL.zlanguage = LANGUAGEDEFAULT.ZCODE or  ZLEGAL.zlanguage ='en') ) == 1  as HAS_LEGAL_PRIV_PO"
					: "";
			String termsCol = checkLegal
					? " ,( select count(z_pk) from ZLEGAL  where ZLEGAL.ZMODELTYPE='terms_conditions' "
					+ "and ZLEGAL.zmodelid=zguide.zidmtrip   AND (    ZLEGAL.zlanguage = LANGUAGE.ZCODE "
					+ "or  ZLEGAL.zlanguage = LANGUAGEDEFAULT.ZCODE or  ZLEGAL.zlanguage ='en') ) == 1  as HAS_LEGAL_TERMS_COND"
					: "";
			// The guide's zsourceconf must match exactly one ZDATADOWNLOAD row whose file is
			// 'source_conf'.
			String sourceConfCol = ",(select count(zfile) from ZDATADOWNLOAD where ZDATADOWNLOAD.ZFILE='source_conf' "
					+ "and ZDATADOWNLOAD.zidmtrip=zguide.zsourceconf ) ==1 as HAS_SOURCE_CONF ";
			// The LANGUAGE alias is the language flagged ZUSERLANGUAGE=1 when any such language
			// exists; otherwise it is the guide's default language from its configuration item.
			String sql = "select " + poiCol + "," + catCol + legalCol + termsCol + sourceConfCol
					+ " from zguide  "
					+ "left join zcity on zcity.zguide=zguide.zidmtrip  "
					+ "left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF "
					+ "and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  left join ZLANGUAGE LANGUAGEDEFAULT on "
					+ "LANGUAGEDEFAULT.ZIDMTRIP=ZLANGUAGECONFITEM.ZLANGUAGE  "
					+ "left join ZLANGUAGE LANGUAGE on case when (select ZUSERLANGUAGE from zlanguage "
					+ "where ZUSERLANGUAGE=1 limit 1)==1 then LANGUAGE.ZUSERLANGUAGE =1 else "
					+ "LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end  where zguide.zsku=? ";
			Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(sku)});
			try (Cursor c = cursor) {
				if (c != null && c.moveToFirst()) {
					String[] cols = c.getColumnNames();
					boolean complete = true;
					for (String col : cols) {
						// Stops at the first column that is not 1. Example: values 1, 1, 0 end the
						// loop at the third column with false.
						complete &= c.getInt(c.getColumnIndex(col)) == 1;
						if (!complete) {
							break;
						}
					}
					return complete;
				}
			}
		} catch (Exception e) {
			ErrorLogger.log(e, false);
		}
		return false;
	}

	/**
	 * True when at least one image can be found: an active, non-hidden POI with an 'advertising'
	 * subject and a non-empty file name. The POI must have no city (null or below 1) or sit in a
	 * city of the selected guide. When the guide has the city filter, that city must also be main.
	 */
	public static boolean hasAdvertisingPicture(Database db) {
		try {
			Cursor cursor = db.rawQuery(" SELECT zpicture.zimagefilename FROM zsubject "
					+ "left join zguide on zguide.zisselected=1  "
					+ "LEFT JOIN ZPOI ON ZPOI.zsubject=zsubject.zidmtrip "
					+ "LEFT JOIN zregiontype CITYREGIONTYPE on CITYREGIONTYPE.zsku='city'  "
					+ "LEFT JOIN ZCITY CITY on zpoi.zcity=CITY.zidmtrip and CITY.ZREGIONTYPE = CITYREGIONTYPE.ZIDMTRIP  "
					+ "LEFT JOIN zpicture ON zpicture.ZPOI=ZPOI.zidmtrip "
					+ "WHERE  ZPOI.zisactive=1  AND ifnull(zpoi.ZHIDDEN,0) !=1  "
					+ "  and (  (  case when zguide.ZHASCITYFILTER=1  "
					+ "then   CITY.zismain=1  else  1==1  end  and zguide.zidmtrip=city.zguide  )  "
					+ "or zpoi.zcity is null  or zpoi.zcity<1 )  "
					+ "AND zpicture.zidmtrip>0 "
					+ "AND zsubject.ztype = 'advertising' "
					+ "AND ifnull( zpicture.ZIMAGEFILENAME , '') != ''", null);
			try (Cursor c = cursor) {
				return c != null && c.moveToFirst();
			}
		} catch (Throwable e) {
			ErrorLogger.log(e, false);
			return false;
		}
	}

	/**
	 * First of three pickers, restricted to pictures in the app language and ordered by popularity
	 * rank. It falls through to getAdvertisingPictureFallback on an empty result or an error. The
	 * returned six strings are the first six columns of pictureFilterColumns.
	 */
	public static String[] getAdvertisingPicture(Database db) {
		String join = " left join zguide on zguide.zisselected=1 " + Picture.getJoinClause()
				+ " left join zsubject on ZPOI.zsubject=zsubject.zidmtrip "
				+ SqlFilters.subjectFilter("zsubject.zidmtrip");
		try {
			Cursor cursor = db.query("zpicture", join, PoiSqlColumns.pictureFilterColumns,
					"zguide.zsubjectconf=ZSUBJECTCONFITEM.zsubjectconf AND zsubject.ztype= 'advertising' "
							+ "AND ZPOI.zisactive=1 AND ifnull(zpoi.ZHIDDEN,0) !=1 "
							+ " AND zpicture.ZLANGUAGE= '" + AppPreferences.getLanguageCode(db.context) + "'",
					null, "ZPOI.zpopularityrank asc, zpicture.zidmtrip asc");
			try (Cursor c = cursor) {
				// rotate through the ads using a stored index
				int storedIndex = AppPreferences.getInstance(db.context).getInt("KEY_PUB_ITEM", -1);
				int targetIndex = 0;
				if (storedIndex != -1) {
					int next = storedIndex + 1;
					if (next < c.getCount()) {
						targetIndex = next;
					}
				}
				int i = 0;
				String imageFilename = null, imageContentType = null, imageType = null, imageSize = null,
						imageLanguage = null, ratio = null;
				while (c != null && c.moveToNext()) {
					imageFilename = c.getString(0);
					imageContentType = c.getString(1);
					imageType = c.getString(2);
					imageSize = c.getString(3);
					imageLanguage = c.getString(4);
					ratio = c.getString(5);
					if (i == targetIndex) {
						break;
					}
					i++;
				}
				// Falls through only when both file name and content type are blank, which is
				// always the case for an empty cursor since the fields stay null.
				if (StringUtils.isBlank(imageFilename) && StringUtils.isBlank(imageContentType)) {
					return getAdvertisingPictureFallback(db);
				}
				// The rotation index is stored only when a picture is actually returned from this
				// level.
				AppPreferences.getInstance(db.context).putInt("KEY_PUB_ITEM", targetIndex);
				return new String[]{imageFilename, imageContentType, imageType, imageSize, imageLanguage, ratio};
			}
		} catch (Throwable e) {
			ErrorLogger.log(e, false);
			return getAdvertisingPictureFallback(db);
		}
	}

	/**
	 * Second picker. It uses the guide's user or default language instead of the app language and
	 * orders only by zidmtrip. When the guide's default configuration item has a null language,
	 * the default comes from the first 'app' guide's configuration. The user-flagged language is
	 * used only if it is part of the guide's configuration. An empty result or an error passes to
	 * getAdvertisingPictureAny.
	 */
	private static String[] getAdvertisingPictureFallback(Database db) {
		String join = " left join zguide on zguide.zisselected=1  "
				+ "left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF "
				+ "and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT "
				+ "ON ZLANGUAGECONFITEM.ZIDMTRIP not null and LANGUAGEDEFAULT.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  "
				+ "or  ZLANGUAGECONFITEM.ZLANGUAGE is null  and  LANGUAGEDEFAULT.ZIDMTRIP "
				+ "= (  select ZLANGUAGECONFITEM.ZLANGUAGE  from ZLANGUAGECONFITEM  "
				+ "where ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  and ZLANGUAGECONFITEM.ZLANGUAGECONF= "
				+ "( select ZGUIDE.ZLANGUAGECONF  from zguide  where  zguide.zguidetype = 'app'  limit 1  )  "
				+ "limit 1 )  "
				+ "left join ZLANGUAGE LANGUAGE on case when  "
				+ "( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  "
				+ "AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE "
				+ "ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE "
				+ "ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) "
				+ "LIMIT 1  ) ==1  then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end "
				+ Picture.getJoinClause()
				+ " left join zsubject on ZPOI.zsubject=zsubject.zidmtrip "
				+ SqlFilters.subjectFilter("zsubject.zidmtrip");
		try {
			Cursor cursor = db.query("zpicture", join, PoiSqlColumns.pictureFilterColumns,
					"zguide.zsubjectconf=ZSUBJECTCONFITEM.zsubjectconf AND zsubject.ztype= 'advertising' "
							+ "AND ZPOI.zisactive=1 AND ifnull(zpoi.ZHIDDEN,0) !=1 "
							+ " AND zpicture.ZLANGUAGE=LANGUAGE.ZCODE ",
					null, "zpicture.zidmtrip asc");
			try (Cursor c = cursor) {
				// rotate through the ads using a stored index
				int storedIndex = AppPreferences.getInstance(db.context).getInt("KEY_PUB_ITEM", -1);
				int targetIndex = 0;
				if (storedIndex != -1) {
					int next = storedIndex + 1;
					if (next < c.getCount()) {
						targetIndex = next;
					}
				}
				int i = 0;
				String imageFilename = null, imageContentType = null, imageType = null, imageSize = null,
						imageLanguage = null, ratio = null;
				while (c != null && c.moveToNext()) {
					imageFilename = c.getString(0);
					imageContentType = c.getString(1);
					imageType = c.getString(2);
					imageSize = c.getString(3);
					imageLanguage = c.getString(4);
					ratio = c.getString(5);
					if (i == targetIndex) {
						break;
					}
					i++;
				}
				if (StringUtils.isBlank(imageFilename) && StringUtils.isBlank(imageContentType)) {
					return getAdvertisingPictureAny(db);
				}
				AppPreferences.getInstance(db.context).putInt("KEY_PUB_ITEM", targetIndex);
				return new String[]{imageFilename, imageContentType, imageType, imageSize, imageLanguage, ratio};
			}
		} catch (Throwable e) {
			ErrorLogger.log(e, false);
			return getAdvertisingPictureAny(db);
		}
	}

	/**
	 * Last picker, with no language condition. It has no blank check, so an empty result still
	 * returns six nulls and stores index 0. Null is returned only when the query throws.
	 */
	private static String[] getAdvertisingPictureAny(Database db) {
		String join = " left join zguide on zguide.zisselected=1 " + Picture.getJoinClause()
				+ " left join zsubject on ZPOI.zsubject=zsubject.zidmtrip "
				+ SqlFilters.subjectFilter("zsubject.zidmtrip");
		try {
			Cursor cursor = db.query("zpicture", join, PoiSqlColumns.pictureFilterColumns,
					"ZSUBJECTCONFITEM.ZSUBJECTCONF=ZGUIDE.ZSUBJECTCONF "
							+ "AND ZPOI.zisactive=1 AND ifnull(zpoi.ZHIDDEN,0) !=1  AND zsubject.ztype= 'advertising'",
					null, "zpicture.zidmtrip asc");
			try (Cursor c = cursor) {
				// rotate through the ads using a stored index
				int storedIndex = AppPreferences.getInstance(db.context).getInt("KEY_PUB_ITEM", -1);
				int targetIndex = 0;
				if (storedIndex != -1) {
					int next = storedIndex + 1;
					if (next < c.getCount()) {
						targetIndex = next;
					}
				}
				int i = 0;
				String imageFilename = null, imageContentType = null, imageType = null, imageSize = null,
						imageLanguage = null, ratio = null;
				while (c != null && c.moveToNext()) {
					imageFilename = c.getString(0);
					imageContentType = c.getString(1);
					imageType = c.getString(2);
					imageSize = c.getString(3);
					imageLanguage = c.getString(4);
					ratio = c.getString(5);
					if (i == targetIndex) {
						break;
					}
					i++;
				}
				AppPreferences.getInstance(db.context).putInt("KEY_PUB_ITEM", targetIndex);
				return new String[]{imageFilename, imageContentType, imageType, imageSize, imageLanguage, ratio};
			}
		} catch (Throwable e) {
			ErrorLogger.log(e, false);
			return null;
		}
	}

	/**
	 * Same array shape as getGuideInfoBySku, but for the row with zisselected=1. Returns null when
	 * no guide is selected.
	 */
	public static Object[] getSelectedGuideInfo(Database db) {
		try {
			Cursor cursor = db.rawQuery(" SELECT  zguide.zname  , zguide.ZSKU  ,zguide.zidmtrip , (select ZTRAVELTYPE from zvoyage where zvoyage.zismain=1)  FROM zguide  WHERE zguide.zisselected=1 ", (String[]) null);
			try (Cursor c = cursor) {
				if (c != null && c.moveToFirst()) {
					return new Object[]{c.getString(0).toLowerCase(Locale.getDefault()).replace(" ", "_"),
							c.getString(1), c.getInt(2), c.getString(3)};
				}
			}
		} catch (Throwable e) {
			ErrorLogger.log(e, false);
		}
		return null;
	}

	/**
	 * Translated guide name for an arbitrary sku, falling back to zguide.zname. Unlike
	 * getSelectedName, the result is not capitalized. Returns an empty string when the sku is not
	 * found.
	 */
	public static String getGuideNameBySku(String sku, Database db) {
		db.getClass().getName();
		new Tracer();
		try {
			String sql = " SELECT " + PoiSqlColumns.coalesceTwo("GUIDETRANSLATION.zname", "zguide.zname") + " FROM zguide  "
					+ "LEFT JOIN ZTRANSLATION GUIDETRANSLATION ON GUIDETRANSLATION.ZMODELTYPE='guide' AND "
					+ "GUIDETRANSLATION.ZMODELID=ZGUIDE.ZIDMTRIP AND GUIDETRANSLATION.zlanguage = '"
					+ AppPreferences.getLanguageCode(db.context) + "' "
					+ "WHERE zguide.zsku=?";
			Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(sku)});
			try (Cursor c = cursor) {
				if (c != null && c.moveToFirst()) {
					return c.getString(0);
				}
			}
		} catch (Throwable e) {
			ErrorLogger.log(e, false);
		}
		return "";
	}

	/**
	 * The timestamp is written into the SQL as a number and read back by getUserUpdateTimestamp as
	 * seconds, so callers should pass seconds.
	 */
	public static void setUserUpdate(long timestamp, String sku, Database db) {
		db.execSql(" update zguide set ZUSERUPDATE=" + timestamp + " WHERE zsku=?", new String[]{String.valueOf(sku)});
	}

	/**
	 * Touches only the guide row whose sku is the literal 'alicante_baleares'.
	 */
	public static void setTravelUpdate(Database db, long timestamp) {
		db.execSql(" update zguide set ZTRAVELUPDATE=" + timestamp + " WHERE zsku='alicante_baleares'");
	}

	/**
	 * Skips blank and "ghost_city" skus. Rows whose current status is 10 keep it, and quotes in
	 * the sku are doubled before it is inlined.
	 */
	public static void setDownloadStatus(int status, String sku, Database db) {
		if (!isNoGuideSelected(sku)) {
			ContentValues values = new ContentValues();
			values.put("ZDOWNLOADSTATUS", Integer.valueOf(status));
			db.update("ZGUIDE", " ZDOWNLOADSTATUS!= 10 and ZGUIDE.zsku='" + String.valueOf(sku).replace("'", "''") + "'", values);
			values.clear();
		}
	}

	/**
	 * Every guide at status 2 is moved back to status 1. Other statuses are untouched.
	 */
	public static void resetDownloadingStatus(Database db) {
		ContentValues values = new ContentValues();
		values.put("ZDOWNLOADSTATUS", Integer.valueOf(1));
		db.update("ZGUIDE", " ZDOWNLOADSTATUS==2", values);
		values.clear();
	}

	/**
	 * Maps each sku to its download status, with zero or negative values raised to 1. If two rows
	 * share a sku, the later one overwrites the earlier.
	 */
	public static HashMap<String, Integer> getDownloadStatusMap(Database db) {
		db.getClass().getName();
		new Tracer();
		HashMap<String, Integer> result = new HashMap<>();
		try (Cursor cursor = db.rawQuery(" select zguide.ZDOWNLOADSTATUS , zguide.zsku  from zguide ", (String[]) null)) {
			while (cursor != null && cursor.moveToNext()) {
				int status = cursor.getInt(0);
				String sku = cursor.getString(1);
				if (status <= 0) {
					status = 1;
				}
				result.put(sku, status);
			}
		} catch (Throwable e) {
			ErrorLogger.log(e, false);
		}
		return result;
	}

	/**
	 * Lists guides of type 'full', sorted by sku, with names translated into the app language
	 * where a translation exists. In LIKE, "_" matches any single character, so '%_airport'
	 * excludes any sku ending in "airport" preceded by at least one character. The column aliases
	 * let Database read the values by name.
	 */
	public static ArrayList<GuideListDialog.GuideItem> getGuideListItems(Database db) {
		ArrayList<GuideListDialog.GuideItem> result = new ArrayList<>();
		try (Cursor cursor = db.rawQuery("select   zguide.zsku as ZGUIDE_ZSKU"
				+ " , COALESCE( ZGUIDETRANSLATION.zname,zguide.zname ) as ZGUIDE_ZNAME"
				+ " , zguide.ZDOWNLOADSTATUS as zguide_zdownloadstatus  "
				+ "from zguide  LEFT JOIN  ZTRANSLATION ZGUIDETRANSLATION ON ZGUIDETRANSLATION.ZMODELTYPE = 'guide'  AND ZGUIDETRANSLATION.zlanguage = '"
				+ AppPreferences.getLanguageCode(db.context) + "' "
				+ "AND ZGUIDETRANSLATION.zmodelid = zguide.zidmtrip  "
				+ "where  zguide.zguidetype='full'  and zguide.zsku  not like '%_airport' order by  zguide.zsku asc ",
				(String[]) null)) {
			while (cursor != null && cursor.moveToNext()) {
				result.add(new GuideListDialog.GuideItem(
						Database.getString(cursor, "ZGUIDE_ZSKU"),
						Database.getString(cursor, "ZGUIDE_ZNAME"),
						Database.getInt(cursor, "ZGUIDE_ZDOWNLOADSTATUS")));
			}
		} catch (Exception e) {
			ErrorLogger.log(e, false);
		}

		return result;
	}

	/**
	 * True when some 'app' guide outside the airport pattern exists with a positive zidmtrip. An
	 * error gives false.
	 */
	public static boolean hasAppGuide(Database db) {
		try {
			Cursor cursor = db.rawQuery(" SELECT zguide.zidmtrip  from zguide  WHERE  zguide.zguidetype = 'app'  AND zguide.zsku NOT LIKE '%_airport'  limit 1", (String[]) null);
			try (Cursor c = cursor) {
				return c != null && c.moveToNext() && c.getInt(0) > 0;
			}
		} catch (Exception e) {
			ErrorLogger.log(e, false);
			return false;
		}
	}

	/**
	 * True when the sku has no guide row, or the first joined bounding box has a null or blank map
	 * package. An error gives false, the opposite of the missing-row answer.
	 */
	public static boolean isMapPackageMissing(String sku, Database db) {
		try {
			Cursor cursor = db.rawQuery(" select ZBOUNDINGBOX.zmappackage from zguide  left join ZBOUNDINGBOX on ZBOUNDINGBOX.zmodeltype= 'guide'  and ZBOUNDINGBOX.zmodelid=zguide.zidmtrip  where  zguide.ZSKU= ?  ", new String[]{sku});
			try (Cursor c = cursor) {
				boolean missing = true;
				if (c != null && c.moveToNext() && !StringUtils.isBlank(c.getString(0))) {
					missing = false;
				}
				return missing;
			}
		} catch (Exception e) {
			ErrorLogger.log(e, false);
			return false;
		}
	}
}
