/*
 * Answers questions about the period types configured for the guide flagged zisselected=1: the
 * types linked to a POI's subject, whether a type is an accommodation or closes adding after
 * selection, which type precedes it, and which type is the accommodation. Most queries join the
 * guide's ZPERIODTYPECONF to ZPERIODTYPECONFITEM, whose zposition orders the items. Non-positive
 * ids short-circuit to a fallback value without querying, and failures are logged and answered
 * with the same fallbacks.
 */
package com.velbevik.guide;

import android.database.Cursor;

import com.velbevik.database.Database;
import com.velbevik.database.SqlFilters;
import com.velbevik.model.PeriodType;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.ErrorLogger;

import java.util.ArrayList;

/**
 * Queries on trip structure (period types, accommodation) of the selected guide.
 */
public final class TripValidator {

  public static ArrayList<PeriodType> loadPeriodTypes(int subjectId, Database database) {
    ArrayList<PeriodType> result = new ArrayList<>();
    // When queryPeriodTypes returns null, try-with-resources skips closing and the loop never
    // runs, giving an empty list.
    try (Cursor cursor = queryPeriodTypes(subjectId, database)) {
      while (cursor != null && cursor.moveToNext()) {
        PeriodType entry = new PeriodType();
        entry.idMtrip = Database.getInt(cursor, "_id");
        entry.name = Database.getString(cursor, "ZPERIODTYPE_ZNAME");
        result.add(entry);
      }
    } catch (Exception ex) {
      ErrorLogger.log(ex, false);
    }
    return result;
  }

  /**
   * Returns an open cursor with columns _id and ZPERIODTYPE_ZNAME that the caller must close, or
   * null for a non-positive id or on error.
   */
  public static Cursor queryPeriodTypes(int subjectId, Database database) {
    if (subjectId <= 0) {
      return null;
    }
    try {
      String languageCode = AppPreferences.getLanguageCode(database.context);
      // The name comes from the translation for the current language when present, else the base
      // name, upper-cased. The subject is taken from the POI whose z_pk equals subjectId, and
      // items follow their configured position.
      String queryString =
        " SELECT zperiodtype.zidmtrip AS _id , " +
          "UPPER(coalesce( PERIODTYPETRANSLATION.zname ,zperiodtype.zname)) AS ZPERIODTYPE_ZNAME" +
          " FROM ZGUIDE  LEFT JOIN ZPERIODTYPECONFITEM ON " +
          "ZPERIODTYPECONFITEM.ZPERIODTYPECONF=zguide.ZPERIODTYPECONF " +
          "LEFT JOIN zperiodtype ON zperiodtype.zidmtrip= " +
          "ZPERIODTYPECONFITEM.zperiodtype  " +
          "LEFT JOIN ZPERIODTYPESUBJECT ON zperiodtype.zidmtrip=" +
          "ZPERIODTYPESUBJECT.zperiodtype " +
          SqlFilters.joinPeriodTypeTranslation(languageCode) +
          " WHERE  zguide.zisselected=1 " +
          " AND ZPERIODTYPESUBJECT.zsubject IN (" +
          "select zpoi.zsubject FROM ZPOI" +
          " WHERE ZPOI.z_pk=" + subjectId + ") " +
          " order by ZPERIODTYPECONFITEM.zposition asc ";
      return database.rawQuery(queryString, null);
    } catch (Throwable t) {
      ErrorLogger.log(t, false);
    }
    return null;
  }

  /**
   * Reads the flag straight from ZPERIODTYPE, independent of the selected guide; true only for a
   * stored 1.
   */
  public static boolean isAccommodationPeriod(int periodTypeId, Database database) {
    if (periodTypeId <= 0) {
      return false;
    }
    try (Cursor cursor = database.rawQuery("SELECT ZISACCOMMODATION " +
      " FROM ZPERIODTYPE " +
      " WHERE  ZPERIODTYPE.zidmtrip=" + periodTypeId, null)) {
      if (cursor != null && cursor.moveToFirst()) {
        return cursor.getInt(0) == 1;
      }
    } catch (Throwable t) {
      ErrorLogger.log(t, false);
    }
    return false;
  }

  public static boolean isCloseAddAfterSelection(int periodTypeId, Database database) {
    if (periodTypeId <= 0) {
      return false;
    }
    // The flag lives on the configuration item, so the selected guide's configuration decides it.
    try (Cursor cursor = database.rawQuery("SELECT " +
      "ZPERIODTYPECONFITEM.ZCLOSEADDAFTERSELECTION" +
      " FROM zperiodtype" +
      "  LEFT JOIN ZPERIODTYPECONFITEM ON " +
      "ZPERIODTYPECONFITEM.zperiodtype=zperiodtype.zidmtrip  " +
      "LEFT JOIN zguide ON zguide.ZPERIODTYPECONF" +
      "= ZPERIODTYPECONFITEM.ZPERIODTYPECONF " +
      " WHERE  zguide.zisselected=1 " +
      " AND zperiodtype.zidmtrip=" + periodTypeId, null)) {
      if (cursor != null && cursor.moveToFirst()) {
        return cursor.getInt(0) == 1;
      }
    } catch (Throwable t) {
      ErrorLogger.log(t, false);
    }
    return false;
  }

  /**
   * Period type positioned just before the given one in the selected guide's configuration.
   */
  public static int getPreviousPeriodType(int periodTypeId, Database database) {
    if (periodTypeId <= 0) {
      return periodTypeId;
    }
    // The subquery finds the given type's position; the outer query selects the item one position
    // lower, so position 3 yields the type at position 2.
    try (Cursor cursor = database.rawQuery(" SELECT " +
      "ZPERIODTYPECONFITEM.ZPERIODTYPE" +
      " FROM ZPERIODTYPECONFITEM" +
      " LEFT JOIN zguide ON " +
      "zguide.zperiodtypeconf=" +
      "ZPERIODTYPECONFITEM.zperiodtypeconf" +
      " WHERE  zguide.zisselected=1" +
      " AND ZPERIODTYPECONFITEM.zposition=( " +
      " SELECT ZPERIODTYPECONFITEM.zposition " +
      " FROM ZPERIODTYPECONFITEM " +
      " WHERE  zguide.zperiodtypeconf=" +
      "ZPERIODTYPECONFITEM.zperiodtypeconf " +
      " AND ZPERIODTYPECONFITEM.ZPERIODTYPE=" + periodTypeId + ")-1", null)) {
      if (cursor != null && cursor.moveToNext()) {
        return cursor.getInt(0);
      }
    } catch (Throwable t) {
      ErrorLogger.log(t, false);
    }
    // Also reached when the type is first in the order or not configured, returning the input id
    // unchanged.
    return periodTypeId;
  }

  public static int getAccommodationPeriodId(Database database) {
    // Takes the first accommodation type found in the selected guide's configuration; -1 means
    // none or an error.
    try (Cursor cursor = database.rawQuery("SELECT zperiodtype.zidmtrip" +
      " FROM zperiodtype" +
      " LEFT JOIN ZPERIODTYPECONFITEM ON " +
      "ZPERIODTYPECONFITEM.zperiodtype=" +
      "zperiodtype.zidmtrip " +
      "LEFT JOIN zguide ON " +
      "zguide.ZPERIODTYPECONF= ZPERIODTYPECONFITEM" +
      ".ZPERIODTYPECONF" +
      " WHERE  zguide.zisselected=1 " +
      "AND zperiodtype.ZISACCOMMODATION=1 ", null)) {
      if (cursor != null && cursor.moveToFirst()) {
        return cursor.getInt(0);
      }
    } catch (Throwable t) {
      ErrorLogger.log(t, false);
    }
    return -1;
  }
}
