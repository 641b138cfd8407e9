/*
 * Reads and writes trip rows in ZTRIP and their visits in ZVISIT through the Database wrapper, and
 * keeps a static cache of the main trip and of an optional shared template trip. loadActiveTrip
 * decides which trip the screens get. When templateShared is set, it returns the template whose
 * share id is stored in the preferences under TRIP_TEMPLATE_ID_SHARE. Otherwise it returns the
 * main trip from queryMainTrip, which creates and saves one when none exists. Writes that move
 * main flags or delete trips clear the cache, while the day, period and name updaters patch the
 * cached main trip in place. Most methods catch every Throwable, log it through ErrorLogger and
 * return false, -1, null or a default Trip instead of throwing.
 */
package com.velbevik.guide;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.SparseArray;

import com.velbevik.database.Database;
import com.velbevik.database.DatabaseHelper;
import com.velbevik.database.PoiSqlColumns;
import com.velbevik.database.SqlFilters;
import com.velbevik.tools.AppSession;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.ErrorLogger;
import com.velbevik.tools.StringUtils;
import com.velbevik.tools.Tracer;
import com.velbevik.util.DateUtils;

import java.util.Calendar;
import java.util.Date;

/**
 * Each instance mirrors one ZTRIP row, while the static fields form one process-wide cache shared
 * by every caller. Any method that rewrites main flags or deletes trips must clear or patch that
 * cache, or later reads will not match the database.
 */
public class Trip {
   /**
    * Template trip read by loadByShareId. loadActiveTrip hands it out only while templateShared is
    * true, and can return it as null when no share id is stored.
    */
   private static Trip sharedTemplate;
   /**
    * Chooses what loadActiveTrip returns. It is true after setTemplateShareId and false after
    * clearCache or clearTemplateShare, in which case the main trip is served.
    */
   private static boolean templateShared;
   /**
    * Cached main trip; null makes the next loadMainTrip query again. It is set by loadMainTrip and
    * saveMainTrip, and patched in place by the day, period and name updaters.
    */
   private static Trip mainTrip;
   /**
    * Row key; -1 marks a trip not read from the database. saveTrip sends z_pk only when it is
    * above 0 and never writes a new key back here.
    */
   public int pk = -1;
   /**
    * Day and period the trip is on. Days count from 1, so getDateForDay maps day 1 to the start
    * date.
    */
   public int currentDay = 1;
   public int currentPeriod = 1;
   /**
    * Milliseconds. saveTrip stores it through DateUtils.shiftByOffset with false, and
    * fillFromCursor reads it back with true.
    */
   public long createdAt;
   public String name;
   public boolean shouldShare;
   public boolean shareIncludePictures;
   public boolean shareIncludeNotes;
   public boolean shouldPublish;
   public boolean isMain;
   /**
    * The three hasVisit flags come only from computed columns in the load queries and are never
    * written by saveTrip. They mean: any visit; a visit whose period type is not accommodation;
    * and a visit on the current day whose POI is active, not hidden and has non-zero coordinates.
    */
   public boolean hasVisit;
   public boolean hasVisitOnly;
   public boolean hasVisitInCd;
   public String webPage;
   public long sharedAt;
   /**
    * Written to ZUSERID by saveTrip but not read back by fillFromCursor, so a loaded trip keeps
    * -1.
    */
   public int userId;
   /**
    * Share key. saveTrip stores -1 when it is not positive, and the lookups by share id treat
    * anything at or below 0 as absent.
    */
   public int shareId;
   /**
    * When above 0, saveTrip stores it as ZGUIDE; otherwise the saved row is linked to the selected
    * guide.
    */
   public int guideId;
   public boolean isActive;
   public boolean isTemplate;
   /**
    * Generated for each new trip. When this is null, saveTrip uses a fresh id for the row only,
    * without copying it back here.
    */
   public String localId;
   /**
    * Stored only when saveTrip is called with withUpdatedAt true.
    */
   public long updatedAt;
   /**
    * Millisecond dates, where 0 means unset. Change them through the setters so the cached day
    * values are reset. duration is also in milliseconds and feeds getDurationDays.
    */
   public long endDate;
   public long startDate;
   public long duration;
   /**
    * Memoised results of getStartDays and getEndDays; -1 means not computed yet.
    */
   private long cachedStartDay;
   private long cachedEndDay;
   /**
    * Set on a trip being edited: modified for any change, datesChanged when its dates moved.
    * hideEmptyPeriods leaves periods without visits out of the day's rows.
    */
   public boolean modified;
   public boolean datesChanged;
   public boolean hideEmptyPeriods;

   /**
    * Defaults for a trip not yet stored: sharing and publishing on, not main or active, no share,
    * user or guide id, no dates, and a fresh local id.
    */
   public Trip() {
      this.createdAt = System.currentTimeMillis();
      this.name = "";
      this.shouldShare = true;
      this.shareIncludePictures = true;
      this.shareIncludeNotes = true;
      this.shouldPublish = true;
      this.isMain = false;
      this.hasVisit = false;
      this.hasVisitOnly = false;
      this.hasVisitInCd = false;
      this.webPage = "";
      this.userId = -1;
      this.shareId = -1;
      this.guideId = -1;
      this.isActive = false;
      this.localId = StringUtils.generateId();
      this.endDate = 0L;
      this.startDate = 0L;
      this.cachedStartDay = -1L;
      this.cachedEndDay = -1L;
   }

   /**
    * Clears POI trip marks for the selected guide, deletes visits of non-template main trips,
    * touches the main trips and reloads the active trip. Returns true only when the POI update
    * changed at least one row and the visit delete also reports success. A failure is logged, and
    * the method returns whatever was computed before it.
    */
   public static boolean resetTripUsage(Database database) {
      ContentValues values = new ContentValues();
      boolean result = false;

      try {
         values.put("ZUSEDINTRIP", 0);
         values.put("ZMANUALLYDELETEDFROMTRIP", 0);
         // A positive account id adds creator filters to both statements. At 0 or below neither
         // filter applies, so every matching mark and every main-trip visit is cleared.
         int accountId = AppPreferences.getAccountShareId(database.context);
         // Clears the in-trip and manually-deleted marks on POIs of the selected guide's first
         // city. With an account id, POIs still referenced by visits another account created are
         // skipped; those visits survive the delete below, so their POIs keep their marks.
         result = database.update("ZPOI",
            " (ZUSEDINTRIP=1 OR (ZPOI.zmanuallydeletedfromtrip=1 OR ZPOI.zmanuallydeletedfromtrip is Null))  AND  zpoi.zcity IN ( SELECT city.zidmtrip FROM zguide  LEFT JOIN zregiontype ON zregiontype.zsku='city'  LEFT JOIN zcity city ON city.zguide=zguide.zidmtrip AND zregiontype.zidmtrip=city.zregiontype  WHERE  zguide.zidmtrip=city.zguide AND zguide.zisselected=1 LIMIT 1) "
               + (accountId > 0 ? "and zpoi.zidmtrip not in ( select  zvisit.zpoi   from  zvisit where zvisit.ZCREATORID>0 and zvisit.ZCREATORID!="
               + accountId + ") " : ""),
            values
         ) > 0;
         // ifnull maps a NULL creator to -1, so unowned visits are removed together with the ones
         // this account created.
         result &= database.delete("ZVISIT",
            "zvisit.ztrip IN (  select z_pk FROM ztrip  WHERE  (ZTRIP.ZISTEMPLATE!=1   or ZTRIP.ZISTEMPLATE is null) AND ztrip.zismain=1 )"
            + (accountId > 0 ? " and (ifnull(ZVISIT.ZCREATORID,-1)==-1 or ZVISIT.ZCREATORID=" + accountId + ")" : "")
         );
         // Stamps ZUPDATEDAT on the selected guide's active main trip after its visits changed.
         touchMainTrips(database);
         // useCache false forces a fresh query, so the cached active trip's visit flags match the
         // visits that remain.
         loadActiveTrip(database, false);
      } catch (Throwable e) {
         ErrorLogger.log(e, false);
      } finally {
         values.clear();
      }

      return result;
   }

   /**
    * Sets ZUPDATEDAT to the current time on active, non-template main trips of the selected guide.
    * Returns true when at least one row changed, and false when none did or the update failed.
    */
   public static boolean touchMainTrips(Database database) {
      ContentValues values = new ContentValues();
      boolean updated;

      try {
         values.put("ZUPDATEDAT", System.currentTimeMillis());
         updated = database.update("ZTRIP", "ztrip.zismain=1 AND ZTRIP.zisactive=1 AND ZTRIP.ZISTEMPLATE!=1 AND ztrip.zguide IN ( SELECT zguide.zidmtrip FROM zguide WHERE zguide.zisselected=1 )", values) > 0;
      } catch (Throwable e) {
         ErrorLogger.log(e, false);
         return false;
      } finally {
         values.clear();
      }

      return updated;
   }

   /**
    * Cached main trip; the database is queried only on the first call or after the cache was
    * cleared.
    */
   public static Trip getMainTrip(Database database) {
      return loadMainTrip(database, true);
   }

   /**
    * With useCache false, or when nothing is cached, runs queryMainTrip with templates excluded
    * and stores the result. queryMainTrip creates and saves a main trip when none exists, so this
    * does not return null on the normal path.
    */
   public static Trip loadMainTrip(Database database, boolean useCache) {
      if (mainTrip == null || !useCache) {
         mainTrip = queryMainTrip(true, database);
      }

      return mainTrip;
   }

   /**
    * Same as loadActiveTrip with the cache allowed.
    */
   public static Trip getActiveTrip(Database database) {
      return loadActiveTrip(database, true);
   }

   /** Row key (ZPOI.Z_PK) of the place the main trip stays at, or -1. */
   public static int findAccommodationId(Database database) {
      Poi accommodation = Poi.getAccommodation(database);
      return accommodation == null ? -1 : accommodation.id;
   }

   /** The trip the screens show: the active trip, from the cache. */
   public static Trip getCurrent(Database database) {
      return getActiveTrip(database);
   }

   /**
    * In template mode, reloads the template when none is cached or useCache is false, but only
    * when the stored share id is above 0. With no stored id, the previous value is returned, and
    * it can be null. Outside template mode this is loadMainTrip.
    */
   public static Trip loadActiveTrip(Database database, boolean useCache) {
      if (templateShared) {
         if (sharedTemplate == null || !useCache) {
            int templateShareId = AppPreferences.getInstance(database.context).getInt("TRIP_TEMPLATE_ID_SHARE", 0);
            if (templateShareId > 0) {
               Trip template;
               // loadByShareId always returns an object, blank with pk -1 when no row matched, so
               // isTemplate can be set without a null check.
               sharedTemplate = template = loadByShareId(templateShareId, database);
               template.isTemplate = true;
            }
         }

         return sharedTemplate;
      } else {
         return loadMainTrip(database, useCache);
      }
   }

   /**
    * Removes the template trips of the guide with the given sku. Visits go first because their
    * delete finds the trips through a join on ztrip; deleting the trips first would leave those
    * visits unmatched. The ZTRIPINFO delete covers every trip of that guide with a positive share
    * id, template or not. The cache is cleared even when a statement fails.
    */
   public static void deleteGuideData(String sku, Database database) {
      ContentValues values = new ContentValues();

      try {
         database.delete(
            "ZVISIT", "ztrip IN ( select ztrip.z_pk FROM zguide  left join ztrip on ztrip.zguide=zguide.zidmtrip  WHERE  zguide.zsku=?  and ZISTEMPLATE=1 )", new String[]{sku}
         );
         database.delete(
            "ZTRIPINFO",
            "ztripidshare>0 and ztripidshare IN ( select ztrip.zidshare from ztrip where zguide=( select zidmtrip from zguide where zguide.zsku=? limit 1 ) )",
            new String[]{sku}
         );
         database.delete("ztrip", "ZISTEMPLATE=1  and zguide=( select zidmtrip from zguide where  zguide.zsku=?  limit 1)", new String[]{sku});
      } catch (Throwable e) {
         ErrorLogger.log(e, false);
      } finally {
         clearCache();
         values.clear();
      }
   }

   /**
    * Drops both cached trips and leaves template mode, so the next loadActiveTrip queries the main
    * trip. The stored template share id stays in the preferences.
    */
   public static void clearCache() {
      templateShared = false;
      mainTrip = null;
      sharedTemplate = null;
   }

   /**
    * Leaves template mode and forgets the stored share id; the cached main trip is kept.
    */
   public static void clearTemplateShare(Context context) {
      AppPreferences.getInstance(context).remove("TRIP_TEMPLATE_ID_SHARE");
      templateShared = false;
      sharedTemplate = null;
   }

   /**
    * Stores the share id, loads that trip and enters template mode. Unlike loadActiveTrip, this
    * keeps isTemplate as the row holds it.
    */
   public static void setTemplateShareId(int templateShareId, Database database) {
      AppPreferences.getInstance(database.context).putInt("TRIP_TEMPLATE_ID_SHARE", templateShareId);
      sharedTemplate = loadByShareId(templateShareId, database);
      templateShared = true;
   }

   /**
    * Loads the trip whose ZIDSHARE equals tripShareId, with the same computed visit columns as
    * queryMainTrip. Returns a default Trip with pk -1 when no row matches or the query fails, so
    * callers check pk rather than null. The id is an int and is concatenated into the SQL as a
    * number.
    */
   public static Trip loadByShareId(int tripShareId, Database database) {
      Trip trip = new Trip();

      try {
         Cursor cursor = database.rawQuery(
            " SELECT " + PoiSqlColumns.joinColumns(PoiSqlColumns.tripProjection)
               + ", (select ZVISIT.Z_pk FROM zvisit WHERE ZVISIT.Ztrip= ztrip.z_pk LIMIT 1) AS ZVISIT_HAS_VISIT , (SELECT zvisit.z_pk FROM zvisit LEFT JOIN zperiodtype ON ZPERIODTYPE.zidmtrip=zvisit.ZPERIODTYPE WHERE zperiodtype.ZISACCOMMODATION !=1 AND zvisit.ztrip=Ztrip.z_pk) AS ZVISIT_HAS_VISIT_ONLY ,  (  select coalesce(   ( SELECT zpoi.z_pk FROM zvisit   left join zpoi on zpoi.zidmtrip=zvisit.zpoi    where  zvisit.ztrip=ztrip.z_pk  and   zvisit.zdaynumber= ztrip.zcurrentdaynumber  and  zpoi.z_pk >0  and ZPOI.ZISACTIVE=1  AND ifnull(zpoi.ZHIDDEN,0) !=1  AND (ZPOI.zlatitude !=0.0 OR ZPOI.zlongitude !=0.0)    limit 1  )  ,(  SELECT zpoi.z_pk FROM zvisit   left join zpoi on   zpoi.zidshare=zvisit.zpoiidshare    where    zvisit.ztrip=ztrip.z_pk and   zvisit.zdaynumber= ztrip.zcurrentdaynumber  and  zpoi.z_pk >0 and zpoi.zisactive=1  and     ZPOI.ZISACTIVE=1  AND ifnull(zpoi.ZHIDDEN,0) !=1  AND (ZPOI.zlatitude !=0.0 OR ZPOI.zlongitude !=0.0)    limit 1 )  ,( SELECT zpoi.z_pk  FROM zvisit   left join zpoi on  ifnull(zpoi.zidlocal,-1)>0  and ZPOI.zidlocal=ZVISIT.zpoiidlocal  where  zvisit.ztrip=ztrip.z_pk  and   zvisit.zdaynumber= ztrip.zcurrentdaynumber  and  zpoi.z_pk >0   and zpoi.zisactive=1  and    ifnull(zpoi.ZHIDDEN,0) !=1  AND (ZPOI.zlatitude !=0.0 OR ZPOI.zlongitude !=0.0)  limit 1 )  )  ) AS ZVISIT_HAS_VISIT_IN_CD FROM ztrip WHERE ztrip.zidshare="
               + tripShareId,
            (String[]) null
         );

         // On a read failure the cursor is closed, any close error is attached as suppressed, and
         // the first error is rethrown to the outer handler that logs it.
         try {
            if (cursor != null && cursor.moveToFirst()) {
               fillFromCursor(trip, cursor);
            }
         } catch (Throwable e) {
            if (cursor != null) {
               try {
                  cursor.close();
               } catch (Throwable closeError) {
                  e.addSuppressed(closeError);
               }
            }

            throw e;
         }

         if (cursor != null) {
            cursor.close();
         }
      } catch (Throwable e) {
         ErrorLogger.log(e, false);
      }

      return trip;
   }

   /**
    * Copies one row into trip. Stored flags count as true only when exactly 1. The computed visit
    * columns hold a row key found by a subquery, so any value above 0 means such a visit exists.
    */
   private static void fillFromCursor(Trip trip, Cursor cursor) {
      trip.pk = Database.getInt(cursor, "Z_PK");
      trip.currentDay = Database.getInt(cursor, "ZCURRENTDAYNUMBER");
      trip.currentPeriod = Database.getInt(cursor, "ZCURRENTPERIOD");
      trip.duration = Database.getLong(cursor, "ZDURATION");
      boolean noVisitInCurrentDay = false;
      boolean shouldPublish;
      if (Database.getInt(cursor, "ZSHOULDPUBLISH") == 1) {
         shouldPublish = true;
      } else {
         shouldPublish = false;
      }

      trip.shouldPublish = shouldPublish;
      boolean shouldShare;
      if (Database.getInt(cursor, "ZSHOULDSHARE") == 1) {
         shouldShare = true;
      } else {
         shouldShare = false;
      }

      trip.shouldShare = shouldShare;
      boolean includeNotes;
      if (Database.getInt(cursor, "ZSHAREINCLUDENOTES") == 1) {
         includeNotes = true;
      } else {
         includeNotes = false;
      }

      trip.shareIncludeNotes = includeNotes;
      boolean includePictures;
      if (Database.getInt(cursor, "ZSHAREINCLUDEPICTURES") == 1) {
         includePictures = true;
      } else {
         includePictures = false;
      }

      trip.shareIncludePictures = includePictures;
      boolean isMain;
      if (Database.getInt(cursor, "ZISMAIN") == 1) {
         isMain = true;
      } else {
         isMain = false;
      }

      trip.isMain = isMain;
      boolean isActive;
      if (Database.getInt(cursor, "ZISACTIVE") == 1) {
         isActive = true;
      } else {
         isActive = false;
      }

      trip.isActive = isActive;
      boolean isTemplate;
      if (Database.getInt(cursor, "ZISTEMPLATE") == 1) {
         isTemplate = true;
      } else {
         isTemplate = false;
      }

      trip.isTemplate = isTemplate;
      trip.webPage = Database.getString(cursor, "ZWEBPAGE");
      trip.sharedAt = Database.getLong(cursor, "ZSHAREDAT");
      trip.updatedAt = Database.getLong(cursor, "ZUPDATEDAT");
      trip.localId = Database.getString(cursor, "ZIDLOCAL");
      trip.shareId = Database.getInt(cursor, "ZIDSHARE");
      // Goes through the setters so cached day values from an earlier state are reset.
      trip.setEndDate(Database.getLong(cursor, "ZENDDATE"));
      trip.setStartDate(Database.getLong(cursor, "ZSTARTDATE"));
      // Read with true, the counterpart of saveTrip writing the value with false.
      trip.createdAt = DateUtils.shiftByOffset(Database.getLong(cursor, "ZCREATEDAT"), true);
      trip.name = Database.getString(cursor, "ZNAME");
      boolean flag;
      if (Database.getInt(cursor, "ZVISIT_HAS_VISIT") > 0) {
         flag = true;
      } else {
         flag = false;
      }

      trip.hasVisit = flag;
      if (Database.getInt(cursor, "ZVISIT_HAS_VISIT_ONLY") > 0) {
         flag = true;
      } else {
         flag = false;
      }

      trip.hasVisitOnly = flag;
      flag = noVisitInCurrentDay;
      if (Database.getInt(cursor, "ZVISIT_HAS_VISIT_IN_CD") > 0) {
         flag = true;
      }

      trip.hasVisitInCd = flag;
      trip.guideId = Database.getInt(cursor, "ZGUIDE");
   }

   /**
    * Returns the z_pk of the first row with that share id. Returns -1 for an id at or below 0, no
    * row, a null cursor or a failure.
    */
   public static int findPkByShareId(int tripShareId, Database database) {
      if (tripShareId <= 0) {
         return -1;
      } else {
         try {
            Cursor cursor = database.query("ztrip", new String[]{"z_pk"}, "zidshare=" + String.valueOf(tripShareId), null);
            if (cursor == null) {
               return -1;
            }

            int pk;
            try {
               if (cursor.getCount() <= 0 || !cursor.moveToFirst()) {
                  cursor.close();
                  return -1;
               }

               pk = cursor.getInt(0);
            } catch (Throwable e) {
               try {
                  cursor.close();
               } catch (Throwable closeError) {
                  e.addSuppressed(closeError);
               }

               throw e;
            }

            cursor.close();
            return pk;
         } catch (Throwable e) {
            ErrorLogger.log(e, false);
            return -1;
         }
      }
   }

   /**
    * Inserts an active, non-main trip carrying the share id, linked to the selected guide because
    * guideId is -1. The returned object is the one built here, so its pk stays -1 even after the
    * insert.
    */
   public static Trip createSharedTrip(int tripShareId, Database database) {
      Trip trip = new Trip();
      trip.isActive = true;
      trip.isMain = false;
      trip.shareId = tripShareId;
      saveTrip(trip, true, false, database);
      return trip;
   }

   /**
    * Makes row pk the only main trip: every main flag is cleared first, then this row is set.
    * Returns true when a row with that key was updated, and false at once for a negative pk. The
    * cache is cleared so the next read returns the new main trip.
    */
   public static boolean setMainTrip(int pk, Database database) {
      if (pk < 0) {
         return false;
      } else {
         ContentValues values = new ContentValues();
         boolean updated = false;

         try {
            clearMainFlags(database);
            values.put("zismain", "1");
            updated = database.update("ZTRIP", "z_pk=" + String.valueOf(pk), values) > 0;
            clearCache();
         } catch (Throwable e) {
            ErrorLogger.log(e, false);
         } finally {
            values.clear();
         }

         return updated;
      }
   }

   /**
    * Sets zismain to 0 on every trip of every guide that has it set. Returns true when any row
    * changed. The cache is cleared in all cases, failure included.
    */
   public static boolean clearMainFlags(Database database) {
      ContentValues values = new ContentValues();
      boolean updated;

      try {
         values.put("zismain", "0");
         updated = database.update("ZTRIP", "zismain!=0", values) > 0;
      } catch (Throwable e) {
         ErrorLogger.log(e, false);
         return false;
      } finally {
         clearCache();
         values.clear();
      }

      return updated;
   }

   /**
    * Always returns true. The cache receives what saveTrip returns: the freshly queried main trip,
    * the passed trip when saving failed, or null for a null trip.
    */
   public static boolean saveMainTrip(Trip trip, boolean withUpdatedAt, Database database) {
      mainTrip = saveTrip(trip, withUpdatedAt, true, database);
      return true;
   }

   /**
    * Writes trip with one INSERT OR REPLACE statement. Returns trip itself, or, when
    * reloadMainTrip is true and the write succeeded, whatever queryMainTrip then finds; that is
    * the saved trip only when it is the main one. A null trip returns null with no write, and
    * failures are logged before the passed trip is returned.
    */
   public static Trip saveTrip(Trip trip, boolean withUpdatedAt, boolean reloadMainTrip, Database database) {
      ContentValues values = new ContentValues();
      if (trip == null) {
         return trip;
      } else {
         try {
            // Keeps a single main trip: saving a non-template main trip first clears the flag on
            // all rows. Templates are never stored as main, as the ZISMAIN value below shows.
            if (trip.isMain && !trip.isTemplate) {
               clearMainFlags(database);
            }

            values.put("ZCURRENTDAYNUMBER", trip.currentDay);
            values.put("ZCURRENTPERIOD", trip.currentPeriod);
            values.put("ZENDDATE", trip.endDate);
            values.put("ZSTARTDATE", trip.startDate);
            String localId = trip.localId;
            if (localId == null) {
               localId = StringUtils.generateId();
            }

            values.put("ZIDLOCAL", localId);
            values.put("ZNAME", trip.name);
            values.put("ZUSERID", trip.userId);
            values.put("ZSHOULDPUBLISH", trip.shouldPublish ? 1 : 0);
            values.put("ZSHOULDSHARE", trip.shouldShare ? 1 : 0);
            values.put("ZSHAREINCLUDENOTES", trip.shareIncludeNotes ? 1 : 0);
            values.put("ZSHAREINCLUDEPICTURES", trip.shareIncludePictures ? 1 : 0);
            values.put("ZISMAIN", trip.isMain && !trip.isTemplate ? 1 : 0);
            values.put("ZWEBPAGE", trip.webPage);
            values.put("ZDURATION", trip.duration);
            values.put("ZISTEMPLATE", trip.isTemplate ? 1 : 0);
            values.put("ZCREATEDAT", DateUtils.shiftByOffset(trip.createdAt, false));
            // A missing share id is stored as -1; the later put for ids above 0 writes the same
            // value again.
            values.put("ZIDSHARE", trip.shareId);
            values.put("ZISACTIVE", trip.isActive ? 1 : 0);
            values.put("ZSHAREDAT", trip.sharedAt);
            int pk = trip.pk;
            // Without a positive pk no z_pk is sent, so the insert picks the key. With one, a
            // stored row with that key is replaced.
            if (pk > 0) {
               values.put("z_pk", pk);
            }

            int guideId = trip.guideId;
            if (guideId > 0) {
               values.put("ZGUIDE", guideId);
            }

            int tripShareId = trip.shareId;
            if (tripShareId > 0) {
               values.put("ZIDSHARE", tripShareId);
            }

            // With withUpdatedAt false, ZUPDATEDAT is not sent. When REPLACE swaps out an existing
            // row, that column then does not keep the old row's value.
            if (withUpdatedAt) {
               values.put("ZUPDATEDAT", trip.updatedAt);
            }

            // Without a guide id the trip is linked to the selected guide
            String[][] guideColumn;
            // With a positive guideId, ZGUIDE is already in values, so no extra column is added.
            if (trip.guideId > 0 && StringUtils.isEmpty((String) null)) {
               guideColumn = null;
            } else if (StringUtils.isEmpty((String) null)) {
               guideColumn = new String[][]{{"ZGUIDE", "(select zguide.zidmtrip FROM zguide WHERE zguide.zisselected=1 LIMIT 1)"}};
            } else {
               StringBuilder guideQuery = new StringBuilder();
               guideQuery.append("(select zguide.zidmtrip FROM zguide WHERE zguide.zsku='");
               guideQuery.append((String) null);
               guideQuery.append("' LIMIT 1)");
               guideColumn = new String[][]{{"ZGUIDE", guideQuery.toString()}};
            }

            database.execSql(DatabaseHelper.buildInsert("INSERT OR replace into ZTRIP", values, guideColumn), (String[]) null);
            if (reloadMainTrip) {
               return queryMainTrip(true, database);
            }
         } catch (Throwable e) {
            ErrorLogger.log(e, false);
         } finally {
            values.clear();
         }

         return trip;
      }
   }

   /**
    * Reads the first active main trip together with the computed visit columns. excludeTemplates
    * adds a filter that still keeps rows whose ZISTEMPLATE is NULL. When no row matches, it
    * creates a main trip with the next free key and saves it, so callers get a trip rather than
    * null. On failure the partly filled or default trip is returned.
    */
   private static Trip queryMainTrip(boolean excludeTemplates, Database database) {
      new Tracer();
      Trip trip = new Trip();

      try {
         StringBuilder query = new StringBuilder();
         query.append(" SELECT ");
         query.append(PoiSqlColumns.joinColumns(PoiSqlColumns.tripProjection));
         query.append(", (select ZVISIT.Z_pk FROM zvisit WHERE ZVISIT.Ztrip= ztrip.z_pk LIMIT 1) AS ZVISIT_HAS_VISIT , (SELECT zvisit.z_pk FROM zvisit LEFT JOIN zperiodtype ON ZPERIODTYPE.zidmtrip=zvisit.ZPERIODTYPE WHERE zperiodtype.ZISACCOMMODATION !=1 AND zvisit.ztrip=Ztrip.z_pk) AS ZVISIT_HAS_VISIT_ONLY ,  (  select coalesce(   ( SELECT zpoi.z_pk FROM zvisit   left join zpoi on zpoi.zidmtrip=zvisit.zpoi    where  zvisit.ztrip=ztrip.z_pk  and   zvisit.zdaynumber= ztrip.zcurrentdaynumber  and  zpoi.z_pk >0  and ZPOI.ZISACTIVE=1  AND ifnull(zpoi.ZHIDDEN,0) !=1  AND (ZPOI.zlatitude !=0.0 OR ZPOI.zlongitude !=0.0)    limit 1  )  ,(  SELECT zpoi.z_pk FROM zvisit   left join zpoi on   zpoi.zidshare=zvisit.zpoiidshare    where    zvisit.ztrip=ztrip.z_pk and   zvisit.zdaynumber= ztrip.zcurrentdaynumber  and  zpoi.z_pk >0 and zpoi.zisactive=1  and     ZPOI.ZISACTIVE=1  AND ifnull(zpoi.ZHIDDEN,0) !=1  AND (ZPOI.zlatitude !=0.0 OR ZPOI.zlongitude !=0.0)    limit 1 )  ,( SELECT zpoi.z_pk  FROM zvisit   left join zpoi on  ifnull(zpoi.zidlocal,-1)>0  and ZPOI.zidlocal=ZVISIT.zpoiidlocal  where  zvisit.ztrip=ztrip.z_pk  and   zvisit.zdaynumber= ztrip.zcurrentdaynumber  and  zpoi.z_pk >0   and zpoi.zisactive=1  and    ifnull(zpoi.ZHIDDEN,0) !=1  AND (ZPOI.zlatitude !=0.0 OR ZPOI.zlongitude !=0.0)  limit 1 )  )  ) AS ZVISIT_HAS_VISIT_IN_CD FROM ztrip LEFT JOIN zguide ON zguide.zisselected=1 WHERE ztrip.zismain=1  AND ZTRIP.zisactive=1 ");
         String templateFilter;
         if (excludeTemplates) {
            templateFilter = " AND (ZTRIP.ZISTEMPLATE!=1   or ZTRIP.ZISTEMPLATE is null)";
         } else {
            templateFilter = "";
         }

         query.append(templateFilter);
         // LIMIT 1 picks a single row when several trips carry the main flag.
         query.append(" order by ztrip.zismain DESC LIMIT 1 ");

         try (Cursor cursor = database.rawQuery(query.toString(), (String[]) null)) {
            if (cursor != null && cursor.moveToFirst()) {
               fillFromCursor(trip, cursor);
            } else {
               // No main trip yet: create one with the next free key
               trip.pk = nextPk(database);
               trip.isMain = true;
               trip.isActive = true;
               // saveMainTrip also sets the mainTrip cache, to the reloaded trip, while this
               // method returns the object built here.
               saveMainTrip(trip, true, database);
            }
         }

         return trip;
      } catch (Throwable e) {
         ErrorLogger.log(e, false);
         return trip;
      }
   }

   /**
    * Highest ZTRIP key plus one, taken from the first row of a descending scan. For example, keys
    * 3 and 9 give 10. An empty table, a null cursor, a negative top key or a failure all give 1.
    */
   private static int nextPk(Database database) {
      try {
         Cursor cursor = database.query("ztrip", new String[]{"Z_PK"}, null, null, "Z_PK desc");
         if (cursor != null) {
            int lastPk;
            try {
               if (!cursor.moveToFirst()) {
                  cursor.close();
                  return 1;
               }

               lastPk = cursor.getInt(0);
            } catch (Throwable e) {
               try {
                  cursor.close();
               } catch (Throwable closeError) {
                  e.addSuppressed(closeError);
               }

               throw e;
            }

            cursor.close();
            if (lastPk >= 0) {
               return lastPk + 1;
            }
         }
      } catch (Throwable e) {
         ErrorLogger.log(e, false);
      }

      return 1;
   }

   /**
    * Deletes every trip of the selected guide, main and templates alike, then every visit whose
    * trip row no longer exists in any guide. The order matters: removing the trips first is what
    * turns their visits into orphans for the second delete. Returns true when neither statement
    * threw, and clears the cache either way.
    */
   public static boolean deleteOrphans(Database database) {
      boolean result = false;

      try {
         database.delete(
            "ztrip",
            " zguide = (  select zidmtrip  from zguide  where  zisselected=1  limit 1  )",
            null
         );
         database.delete(
            "zvisit",
            " z_pk in (   select zvisit.z_pk  from zvisit  left join ztrip on ztrip.z_pk=zvisit.ztrip  where ztrip.z_pk is null )",
            null
         );
         result = true;
      } catch (Throwable e) {
         ErrorLogger.log(e, false);
      } finally {
         clearCache();
      }

      return result;
   }

   /**
    * Returns a cursor with at most one row: the earliest created non-template trip of the selected
    * guide that has both dates set and at least one visit. _id aliases the key, as Android cursor
    * adapters require. DEFAULTPICTURE is the picture of the first non-accommodation visit, by day
    * then order in period, whose picture is not empty. DEFAULTIDMTRIP is that picture's zidmtrip,
    * also ordered by period position in the guide's configuration. Returns null on failure; the
    * caller closes the cursor.
    */
   public static Cursor queryTripList(Database database) {
      try {
         AppSession.init(database.context);
         String pictureColumn = SqlFilters.pictureColumn();
         String defaultPictureColumn = SqlFilters.pictureColumn();
         AppSettings.get();
         return database.rawQuery("SELECT ZTRIP.z_pk AS _id, ZTRIP.ZNAME, ztrip.z_pk,(SELECT " + pictureColumn
               + " AS ZA_ZPICTURE FROM zvisit LEFT JOIN zperiodtype ON zperiodtype.zidmtrip=zvisit.zperiodtype LEFT JOIN ZPOI ON  ZVISIT.ztrip = ztrip.z_pk    AND ZPOI.ZISACTIVE=1 AND ifnull(zpoi.ZHIDDEN,0) !=1  and  case when ZVISIT.ZPOI>0 then ZPOI.zidmtrip=ZVISIT.ZPOI  else  case when ZVISIT.zpoiidshare>0  then ZPOI.zidshare=ZVISIT.zpoiidshare  else ZPOI.zidlocal=ZVISIT.zpoiidlocal  end  end  left join zpicture PICTUREMTRIP on ZPOI.zpicture=PICTUREMTRIP.zidmtrip  left join zpicture PICTURELOCAL on ZPOI.ZIDLOCAL=picturelocal.ZPOIIDLOCAL  left join zpicture PICTURESHARE on ZPOI.ZIDSHARE=pictureshare.ZPOIIDSHARE  WHERE  ZVISIT.ztrip=ztrip.z_pk AND zperiodtype.ZISACCOMMODATION!=1 AND ifnull( ZA_ZPICTURE ,'')!='' order by zvisit.ZDAYNUMBER,zvisit.ZORDERINPERIOD LIMIT 1 ) AS DEFAULTPICTURE, (select zvisit.z_pk FROM zvisit WHERE  zvisit.ztrip=ztrip.z_pk LIMIT 1) AS has_visit ,(SELECT PICTUREMTRIP.zidmtrip FROM zvisit LEFT JOIN ZPOI ON  ZVISIT.ztrip = ztrip.z_pk    AND ZPOI.ZISACTIVE=1 AND ifnull(zpoi.ZHIDDEN,0) !=1  and  case when ZVISIT.ZPOI>0 then ZPOI.zidmtrip=ZVISIT.ZPOI  else  case when ZVISIT.zpoiidshare>0  then ZPOI.zidshare=ZVISIT.zpoiidshare  else ZPOI.zidlocal=ZVISIT.zpoiidlocal  end  end  left join zpicture PICTUREMTRIP on ZPOI.zpicture=PICTUREMTRIP.zidmtrip  left join zpicture PICTURELOCAL on ZPOI.ZIDLOCAL=picturelocal.ZPOIIDLOCAL  left join zpicture PICTURESHARE on ZPOI.ZIDSHARE=pictureshare.ZPOIIDSHARE  LEFT JOIN zperiodtype ON zvisit.zperiodtype=zperiodtype.zidmtrip LEFT JOIN ZPERIODTYPECONFITEM ON ZPERIODTYPECONFITEM.ZPERIODTYPE=ZPERIODTYPE.zidmtrip WHERE  ZVISIT.ztrip=ztrip.z_pk AND zguide.ZPERIODTYPECONF=ZPERIODTYPECONFITEM.ZPERIODTYPECONF AND zperiodtype.ZISACCOMMODATION!=1 AND ifnull( "
               + defaultPictureColumn
               + " ,'')!='' order by zvisit.ZDAYNUMBER asc,zvisit.ZORDERINPERIOD asc ,ZPERIODTYPECONFITEM.zposition asc LIMIT 1) AS DEFAULTIDMTRIP FROM ZTRIP left join zguide on zguide.zisselected=1  left join zcity city on city.zguide=zguide.zidmtrip  WHERE  ztrip.zguide=zguide.zidmtrip AND  ZTRIP.ZENDDATE>0 AND ztrip.ZSTARTDATE>0 AND (ZTRIP.zistemplate!=1 or ifnull(ZTRIP.zistemplate,'')='' ) AND has_visit>0 order by ztrip.ZCREATEDAT asc LIMIT 1",
            (String[]) null);
      } catch (Throwable e) {
         ErrorLogger.log(e, false);
         return null;
      }
   }

   /**
    * Sets the current day and period on the trip found by pk when it is positive, else by share
    * id; both at or below 0 returns false. For example, pk 0 with tripShareId 12 updates the row
    * whose zidshare is 12. Returns true whenever the statement ran, even if no row matched,
    * because execSql gives no count.
    */
   public static boolean updateDayAndPeriod(int day, int period, int pk, int tripShareId, Database database) {
      if (pk <= 0 && tripShareId <= 0) {
         return false;
      } else {
         try {
            StringBuilder query = new StringBuilder();
            query.append("update ztrip set ZCURRENTDAYNUMBER = ? , ZCURRENTPERIOD = ? ");
            String whereClause;
            if (pk > 0) {
               whereClause = " where z_pk=" + String.valueOf(pk);
            } else if (tripShareId > 0) {
               whereClause = " where zidshare=" + String.valueOf(tripShareId);
            } else {
               whereClause = "";
            }

            query.append(whereClause);
            // Day and period are bound as arguments, while the key is concatenated as an int.
            database.execSql(query.toString(), new String[]{String.valueOf(day), String.valueOf(period)});
            // The cached main trip is patched even when the updated row belongs to another trip.
            Trip cached = mainTrip;
            if (cached != null) {
               cached.currentPeriod = period;
               cached.currentDay = day;
            }
            return true;
         } catch (Throwable e) {
            ErrorLogger.log(e, false);
         }

         return false;
      }
   }

   /**
    * Stores the current period, which must be above 0. The target is found by pk, then by share
    * id. When neither exists, a new ZTRIP row holding only ZCURRENTPERIOD is inserted; for
    * example, pk -1 with tripShareId 0 inserts such a row. The cached main trip gets the period
    * whichever row was written.
    */
   public static boolean updatePeriod(int period, int pk, int tripShareId, Database database) {
      if (period <= 0) {
         return false;
      } else {
         ContentValues values = new ContentValues();
         boolean updated = false;

         try {
            values.put("ZCURRENTPERIOD", period);
            if (existsByPk(pk, database)) {
               updated = database.update("ZTRIP", "Z_PK=" + String.valueOf(pk), values) > 0;
            } else if (existsByShareId(tripShareId, database)) {
               updated = database.update("ZTRIP", "ZIDSHARE=" + String.valueOf(tripShareId), values) > 0;
            } else {
               updated = database.insert("ZTRIP", values) > 0L;
            }

            // A failure while patching the cache is logged without changing the database result.
            try {
               Trip cached = mainTrip;
               if (cached != null) {
                  cached.currentPeriod = period;
               }
            } catch (Throwable e) {
               ErrorLogger.log(e, false);
            }
         } catch (Throwable e) {
            updated = false;
            ErrorLogger.log(e, false);
         } finally {
            values.clear();
         }

         return updated;
      }
   }

   /**
    * True when a ZTRIP row has this key. A key at or below 0, a null cursor or a failure gives
    * false.
    */
   private static boolean existsByPk(int pk, Database database) {
      if (pk <= 0) {
         return false;
      } else {
         try {
            Cursor cursor = database.query("ZTRIP", new String[]{"Z_PK"}, "Z_PK=?", new String[]{String.valueOf(pk)});
            boolean exists;
            if (cursor != null) {
               try {
                  exists = cursor.getCount() > 0;
               } catch (Throwable e) {
                  try {
                     cursor.close();
                  } catch (Throwable closeError) {
                     e.addSuppressed(closeError);
                  }

                  throw e;
               }

               cursor.close();
            } else {
               exists = false;
            }

            return exists;
         } catch (Throwable e) {
            ErrorLogger.log(e, false);
            return false;
         }
      }
   }

   /**
    * Same as existsByPk, but matching ZIDSHARE.
    */
   private static boolean existsByShareId(int tripShareId, Database database) {
      if (tripShareId <= 0) {
         return false;
      } else {
         try {
            Cursor cursor = database.query("ZTRIP", new String[]{"Z_PK"}, "ZIDSHARE=?", new String[]{String.valueOf(tripShareId)});
            boolean exists;
            if (cursor != null) {
               try {
                  exists = cursor.getCount() > 0;
               } catch (Throwable e) {
                  try {
                     cursor.close();
                  } catch (Throwable closeError) {
                     e.addSuppressed(closeError);
                  }

                  throw e;
               }

               cursor.close();
            } else {
               exists = false;
            }

            return exists;
         } catch (Throwable e) {
            ErrorLogger.log(e, false);
            return false;
         }
      }
   }

   /**
    * Sets the period type of visit visitPk; returns true only when a row changed.
    */
   public static boolean updateVisitPeriodType(int visitPk, int periodType, Database database) {
      ContentValues values = new ContentValues();
      boolean updated = false;

      try {
         values.put("ZPERIODTYPE", periodType);
         if (database.update("ZVISIT", "Z_PK=" + String.valueOf(visitPk), values) > 0) {
            updated = true;
         }
      } catch (Throwable e) {
         ErrorLogger.log(e, false);
      } finally {
         values.clear();
      }

      return updated;
   }

   /**
    * True when the selected guide has a template trip with a positive share id. A null cursor, no
    * row or a failure gives false.
    */
   public static boolean hasSharedTemplate(Database database) {
      try {
         Cursor cursor = database.rawQuery(
            " select ZTRIP.z_pk from zguide left join ztrip on ztrip.zguide=zguide.zidmtrip where zguide.zisselected=1 and ztrip.ZISTEMPLATE=1  AND ztrip.zidshare>0 limit 1 ",
            (String[]) null
         );
         boolean found;
         if (cursor != null) {
            try {
               found = cursor.moveToFirst() && cursor.getInt(0) > 0;
            } catch (Throwable e) {
               try {
                  cursor.close();
               } catch (Throwable closeError) {
                  e.addSuppressed(closeError);
               }

               throw e;
            }

            cursor.close();
         } else {
            found = false;
         }

         return found;
      } catch (Throwable e) {
         ErrorLogger.log(e, false);
         return false;
      }
   }

   /**
    * Lists active templates of the selected guide, most recently updated first, as a cursor the
    * caller closes, or null on failure. The name comes from ZTRIPINFO in the current language when
    * such a row exists, else from ztrip.zname. Pictures come from the first non-accommodation
    * visit's POI picture or, failing that, its first suggested picture by position and date. The
    * language code is concatenated into the SQL as a quoted literal.
    */
   public static Cursor queryTemplateList(Database database) {
      try {
         return database.rawQuery(" SELECT ZTRIP.z_pk AS _id, coalesce (ZTRIPINFO.ZNAME,ztrip.zname) ,ZTRIP.ZDURATION,ZTRIPINFO.ZTHEME,ZTRIPINFO.ZDESC,ztrip.z_pk,(SELECT "
               + PoiSqlColumns.coalesceTwo("PICTUREMTRIP.zimagefilename",
                  " (select PICTURESUGGESTED.zimagefilename from zpicture PICTURESUGGESTED  where ZPOI.ZIDMTRIP=PICTURESUGGESTED.ZPOI  order by PICTURESUGGESTED.zposition asc, PICTURESUGGESTED.zdate asc limit 1  ) ")
               + " AS ZA_ZPICTURE FROM zvisit  LEFT JOIN ZPOI ON  ZVISIT.ztrip = ztrip.z_pk    AND ZPOI.ZISACTIVE=1 AND ifnull(zpoi.ZHIDDEN,0) !=1  and ZPOI.zidmtrip=ZVISIT.ZPOI  LEFT JOIN zperiodtype ON zvisit.zperiodtype=zperiodtype.zidmtrip LEFT JOIN ZPERIODTYPECONFITEM ON ZPERIODTYPECONFITEM.ZPERIODTYPE=ZPERIODTYPE.zidmtrip left join zpicture PICTUREMTRIP on ZPOI.zpicture=PICTUREMTRIP.zidmtrip  WHERE  zguide.ZPERIODTYPECONF=ZPERIODTYPECONFITEM.ZPERIODTYPECONF AND zperiodtype.ZISACCOMMODATION !=1  AND ZVISIT.ztrip=ztrip.z_pk AND ifnull(ZA_ZPICTURE, '')!='' order by ifnull(zvisit.ZDAYNUMBER,-1) asc,ZPERIODTYPECONFITEM.zposition asc,zvisit.ZORDERINPERIOD asc  LIMIT 1) AS DEFAULTPICTURE,ztrip.zname,(SELECT PICTUREMTRIP.zidmtrip FROM zvisit LEFT JOIN ZPOI ON  ZVISIT.ztrip = ztrip.z_pk    AND ZPOI.ZISACTIVE=1 AND ifnull(zpoi.ZHIDDEN,0) !=1  and ZPOI.zidmtrip=ZVISIT.ZPOI  LEFT JOIN zperiodtype ON zvisit.zperiodtype=zperiodtype.zidmtrip LEFT JOIN ZPERIODTYPECONFITEM ON ZPERIODTYPECONFITEM.ZPERIODTYPE=ZPERIODTYPE.zidmtrip left join zpicture PICTUREMTRIP on ZPOI.zpicture=PICTUREMTRIP.zidmtrip  WHERE zperiodtype.ZISACCOMMODATION !=1  AND ZVISIT.ztrip=ztrip.z_pk AND ifnull( "
               + PoiSqlColumns.coalesceTwo("PICTUREMTRIP.zimagefilename",
                  " (select PICTURESUGGESTED.zimagefilename from zpicture PICTURESUGGESTED  where ZPOI.ZIDMTRIP=PICTURESUGGESTED.ZPOI  order by  PICTURESUGGESTED.zposition asc, PICTURESUGGESTED.zdate asc  limit 1  ) ")
               + " ,'') != '' order by ifnull(zvisit.ZDAYNUMBER,-1) asc ,ZPERIODTYPECONFITEM.zposition asc ,zvisit.ZORDERINPERIOD asc  LIMIT 1) AS DEFAULTIDMTRIP  , ztrip.zidshare as ztrip_zidshare  FROM ZTRIP left join zguide on zguide.zisselected=1  LEFT JOIN zcity city ON city.zguide = zguide.zidmtrip   and case when zguide.ZHASCITYFILTER=1 then  city.zismain=1 else 1==1 end  LEFT JOIN ZTRIPINFO ON ZTRIPINFO.ZTRIPIDSHARE=ztrip.zidshare AND ZTRIPINFO.ZLANGUAGE='"
               + AppPreferences.getLanguageCode(database.context)
               + "' WHERE  ztrip.zguide=zguide.zidmtrip AND ZTRIP.zistemplate=1 AND ZTRIP.zisactive=1 order by ZTRIP.ZUPDATEDAT desc",
            (String[]) null);
      } catch (Throwable e) {
         ErrorLogger.log(e, false);
         return null;
      }
   }

   /**
    * Exchanges the visit days firstDay and secondDay on non-template main trips, limited to visits
    * that pass the account's creator filter. Returns false when neither day has a visit or a
    * statement fails. Otherwise returns true, even if an update matched nothing.
    */
   public static boolean swapVisitDays(int firstDay, int secondDay, Database database) {
      ContentValues values = new ContentValues();

      try {
         if (!hasVisitOnDay(firstDay, database) && !hasVisitOnDay(secondDay, database)) {
            return false;
         }

         // Day -400 temporarily holds the first day's visits while the two days are exchanged
         values.put("ZDAYNUMBER", "-400");
         StringBuilder where = new StringBuilder();
         where.append("zvisit.z_pk IN (select zvisit.z_pk FROM zvisit LEFT JOIN ztrip ON ztrip.z_pk=zvisit.ztrip WHERE ztrip.zismain=1 AND ztrip.zistemplate!=1 AND zvisit.zdaynumber=");
         where.append(firstDay);
         where.append(" AND ");
         where.append(TripVisit.buildCreatorFilter(AppPreferences.getAccountShareId(database.context)));
         where.append(")");
         // Step one of three. For example, when swapping 2 and 5, the day-2 visits move to -400
         // first.
         database.update("zvisit", where.toString(), values);
         values.put("ZDAYNUMBER", String.valueOf(firstDay));
         where = new StringBuilder();
         where.append("zvisit.z_pk IN (select zvisit.z_pk FROM zvisit LEFT JOIN ztrip ON ztrip.z_pk=zvisit.ztrip WHERE ztrip.zismain=1 AND ztrip.zistemplate!=1 AND zvisit.zdaynumber=");
         where.append(secondDay);
         where.append(" AND ");
         where.append(TripVisit.buildCreatorFilter(AppPreferences.getAccountShareId(database.context)));
         where.append(")");
         // Step two: the day-5 visits become day 2. The original day-2 visits are parked at -400,
         // so they are not caught here.
         database.update("zvisit", where.toString(), values);
         values.put("ZDAYNUMBER", String.valueOf(secondDay));
         where = new StringBuilder();
         where.append("zvisit.z_pk IN (select zvisit.z_pk FROM zvisit LEFT JOIN ztrip ON ztrip.z_pk=zvisit.ztrip WHERE ztrip.zismain=1 AND ztrip.zistemplate!=1 AND zvisit.zdaynumber=-400 AND ");
         where.append(TripVisit.buildCreatorFilter(AppPreferences.getAccountShareId(database.context)));
         where.append(")");
         // Step three: the visits parked at -400 become day 5, completing the exchange.
         database.update("zvisit", where.toString(), values);
      } catch (Throwable e) {
         ErrorLogger.log(e, false);
         return false;
      } finally {
         values.clear();
      }

      return true;
   }

   /**
    * True when some main trip has a visit on day. A null cursor or a failure gives false.
    */
   private static boolean hasVisitOnDay(int day, Database database) {
      try {
         Cursor cursor = database.rawQuery(
            "select ZVISIT.ZDAYNUMBER  from ZVISIT  LEFT JOIN ZTRIP ON ZVISIT.ztrip=ztrip.z_pk  where  ZTRIP.zismain=1  AND ZVISIT.ZDAYNUMBER= ? ",
            new String[]{String.valueOf(day)}
         );
         boolean found;
         if (cursor != null) {
            try {
               found = cursor.moveToFirst();
            } catch (Throwable e) {
               try {
                  cursor.close();
               } catch (Throwable closeError) {
                  e.addSuppressed(closeError);
               }

               throw e;
            }

            cursor.close();
         } else {
            found = false;
         }

         return found;
      } catch (Throwable e) {
         ErrorLogger.log(e, false);
         return false;
      }
   }

   /**
    * True when the POI has a visit in an active, non-template trip on that trip's current day and
    * current period. The day and period tests sit in the join, so a visit on another day gets NULL
    * trip columns and is then dropped by the zisactive filter. The POI is matched by idMtrip, else
    * by localId as a bound argument, else by idShare. A null POI, or one with none of these ids,
    * returns false.
    */
   public static boolean hasVisitForPoi(Poi poi, Database database) {
      if (poi != null) {
         boolean hasId;
         if (poi.idShare <= 0 && poi.idMtrip <= 0 && StringUtils.isEmpty(poi.localId)) {
            hasId = false;
         } else {
            hasId = true;
         }

         if (hasId) {
            try {
               StringBuilder query = new StringBuilder();
               query.append(" SELECT zvisit.Z_PK FROM zvisit LEFT JOIN ztrip ON (ztrip.z_pk=zvisit.ztrip AND zvisit.zdaynumber=ztrip.ZCURRENTDAYNUMBER AND zvisit.zperiodType=ztrip.ZCURRENTPERIOD) WHERE  ZTRIP.zisactive=1  AND (ZTRIP.ZISTEMPLATE!=1   or ZTRIP.ZISTEMPLATE is null) ");
               String poiFilter;
               String[] args = null;
               if (poi.idMtrip > 0) {
                  poiFilter = " AND zvisit.ZPOI=" + poi.idMtrip;
               } else if (!StringUtils.isEmpty(poi.localId)) {
                  poiFilter = " AND zvisit.ZPOIIDLOCAL=?";
                  args = new String[]{poi.localId};
               } else if (poi.idShare > 0) {
                  poiFilter = " AND zvisit.ZPOIIDSHARE=" + poi.idShare;
               } else {
                  poiFilter = " ";
               }

               query.append(poiFilter);
               query.append(" LIMIT 1 ");
               Cursor cursor = database.rawQuery(query.toString(), args);
               if (cursor != null) {
                  int count;
                  try {
                     count = cursor.getCount();
                  } catch (Throwable e) {
                     try {
                        cursor.close();
                     } catch (Throwable closeError) {
                        e.addSuppressed(closeError);
                     }

                     throw e;
                  }

                  cursor.close();
                  if (count > 0) {
                     return true;
                  }
               }
            } catch (Throwable e) {
               ErrorLogger.log(e, false);
            }
         }
      }

      return false;
   }

   /**
    * Queries again on each call with templates included, unlike loadMainTrip. It does not assign
    * mainTrip itself, though creating a missing main trip inside queryMainTrip does.
    */
   public static Trip getCachedMainTrip(Database database) {
      return queryMainTrip(false, database);
   }

   /**
    * Delegates to updateTripName with the arguments reordered.
    */
   public static boolean renameTrip(Database database, String name, int pk, int tripShareId) {
      return updateTripName(name, pk, tripShareId, database);
   }

   /**
    * Renames the trip found by pk, then by share id. When neither is found, a new ZTRIP row
    * holding only the name is inserted. The cached main trip takes the new name whenever no error
    * occurred, whichever row was written.
    */
   private static boolean updateTripName(String name, int pk, int tripShareId, Database database) {
      ContentValues values = new ContentValues();
      boolean updated = false;

      try {
         values.put("ZNAME", name);
         if (existsByPk(pk, database)) {
            updated = database.update("ZTRIP", "Z_PK=" + String.valueOf(pk), values) > 0;
         } else if (existsByShareId(tripShareId, database)) {
            updated = database.update("ZTRIP", "ZIDSHARE=" + String.valueOf(tripShareId), values) > 0;
         } else {
            updated = database.insert("ZTRIP", values) > 0L;
         }

         try {
            Trip cached = mainTrip;
            if (cached != null) {
               cached.name = name;
            }
         } catch (Throwable e) {
            ErrorLogger.log(e, false);
         }
      } catch (Throwable e) {
         updated = false;
         ErrorLogger.log(e, false);
      } finally {
         values.clear();
      }

      return updated;
   }

   /**
    * Delegates to updateDayNumber with the arguments reordered.
    */
   public static boolean setDayNumber(Database database, int day, int pk, int tripShareId) {
      return updateDayNumber(day, pk, tripShareId, database);
   }

   /**
    * Works like updateTripName, for ZCURRENTDAYNUMBER. Day 0 is accepted and only negative days
    * are refused, while updatePeriod refuses 0. A database failure returns false before the cache
    * is touched. Otherwise the cached main trip takes day even when updated is false.
    */
   private static boolean updateDayNumber(int day, int pk, int tripShareId, Database database) {
      ContentValues values = new ContentValues();
      if (day < 0) {
         return false;
      } else {
         boolean updated;

         try {
            values.put("ZCURRENTDAYNUMBER", day);
            if (existsByPk(pk, database)) {
               updated = database.update("ZTRIP", "Z_PK=" + String.valueOf(pk), values) > 0;
            } else if (existsByShareId(tripShareId, database)) {
               updated = database.update("ZTRIP", "ZIDSHARE=" + String.valueOf(tripShareId), values) > 0;
            } else {
               updated = database.insert("ZTRIP", values) > 0L;
            }
         } catch (Throwable e) {
            ErrorLogger.log(e, false);
            return false;
         }

         try {
            Trip cached = mainTrip;
            if (cached != null) {
               cached.currentDay = day;
            }
         } catch (Throwable e) {
            ErrorLogger.log(e, false);
         }

         return updated;
      }
   }

   /**
    * Maps each day number to the accommodation of trip pk on that day, using visits whose POI has
    * non-zero coordinates and passes VisitPoint.isValid. IS_IN_GUIDE is not tied to the row: it
    * tells whether any bounding box with a positive model id exists at the selected guide's filter
    * level (city area, city or guide), so it is the same for every point. Returns null for a
    * negative pk or a failure, and an empty array when nothing matches.
    */
   public static SparseArray<VisitPoint> queryVisitInfo(Database database, int pk) {
      if (pk < 0) {
         return null;
      } else {
         SparseArray<VisitPoint> points = new SparseArray<>();

         try {
            try (Cursor cursor = database.query(
               "ztrip",
               " LEFT JOIN ZVISIT ON ztrip.z_pk=zvisit.ztrip LEFT JOIN ZPERIODTYPE ON ZPERIODTYPE.zidmtrip=zvisit.ZPERIODTYPE  LEFT JOIN ZPOI ON case when ZVISIT.ZPOI>0 then ZPOI.zidmtrip=ZVISIT.ZPOI else case when ZVISIT.zpoiidshare>0 then ZPOI.zidshare=ZVISIT.zpoiidshare else ZPOI.zidlocal=ZVISIT.zpoiidlocal end end ",
               new String[]{
                  "ZPOI.ZLATITUDE AS ZA_ZLATITUDE",
                  "ZPOI.ZLONGITUDE AS ZA_ZLONGITUDE",
                  "ZVISIT.ZDAYNUMBER AS ZCURRENTDAYNUMBER",
                  "(  select ZBOUNDINGBOX.zmodelid from ZBOUNDINGBOX  left join zguide on zguide.zisselected=1  where  ZBOUNDINGBOX.ZMODELID > 0  AND (CASE WHEN ZGUIDE.ZHASCITYAREAFILTER == 1  THEN ZBOUNDINGBOX.zmodeltype ='city_area'  ELSE  CASE WHEN ZGUIDE.ZHASCITYFILTER == 1  THEN ZBOUNDINGBOX.zmodeltype = 'city'  ELSE ZBOUNDINGBOX.zmodeltype = 'guide'  END END) limit 1 ) >0 as  IS_IN_GUIDE "
               },
               " ztrip.z_pk="
                  + pk
                  + " AND zperiodtype.ZISACCOMMODATION=1  AND (ZPOI.zlatitude !=0.0 OR ZPOI.zlongitude !=0.0) ",
               new String[0],
               "zvisit.zdaynumber desc "
            )) {
               // Rows arrive by day, descending. When a day has two accommodation rows,
               // SparseArray.put keeps the one read last.
               while (cursor != null && cursor.moveToNext()) {
                  VisitPoint point = new VisitPoint(
                     Database.getInt(cursor, "ZCURRENTDAYNUMBER"),
                     Database.getDouble(cursor, "ZA_ZLATITUDE"),
                     Database.getDouble(cursor, "ZA_ZLONGITUDE"),
                     Database.getInt(cursor, "IS_IN_GUIDE") == 1
                  );
                  if (point.isValid()) {
                     points.put(point.dayNumber, point);
                  }
               }
            }

            return points;
         } catch (Throwable e) {
            ErrorLogger.log(e, false);
            return null;
         }
      }
   }

   /**
    * Returns the ZPOI key of the first accommodation visit, by order in period, on the main trip's
    * current day. Returns -1 when there is none, the cursor is null or the query fails.
    */
   public static int findFirstPoiId(Database database) {
      try {
         Cursor cursor = database.query(
            "ztrip",
            " LEFT JOIN ZVISIT ON ztrip.z_pk=zvisit.ztrip  LEFT JOIN ZPERIODTYPE ON ZPERIODTYPE.zidmtrip=zvisit.ZPERIODTYPE  LEFT JOIN ZPOI ON case when ZVISIT.ZPOI>0 then ZPOI.zidmtrip=ZVISIT.ZPOI else case when ZVISIT.zpoiidshare>0 then ZPOI.zidshare=ZVISIT.zpoiidshare else ZPOI.zidlocal=ZVISIT.zpoiidlocal end end  left join zcity city on city.zidmtrip=zpoi.zcity  left join zguide on city.zguide>0  AND city.zguide=zguide.zidmtrip  OR ( (city.zguide is null OR city.zguide<1) AND zguide.zguidetype ='app') ",
            new String[]{"ZPOI.Z_PK AS _id"},
            " ztrip.zismain=1  AND zperiodtype.ZISACCOMMODATION=1  AND zvisit.zdaynumber= ztrip.ZCURRENTDAYNUMBER ",
            new String[0],
            "ZVISIT.ZORDERINPERIOD asc LIMIT 1"
         );
         if (cursor != null) {
            int poiId;
            try {
               if (!cursor.moveToNext()) {
                  cursor.close();
                  return -1;
               }

               poiId = Database.getInt(cursor, "_id");
            } catch (Throwable e) {
               try {
                  cursor.close();
               } catch (Throwable closeError) {
                  e.addSuppressed(closeError);
               }

               throw e;
            }

            cursor.close();
            return poiId;
         }
      } catch (Throwable e) {
         ErrorLogger.log(e, false);
      }

      return -1;
   }

   /**
    * Resets the cached end value so getEndDays recomputes it.
    */
   public final void setEndDate(long endDate) {
      this.endDate = endDate;
      this.cachedEndDay = -1L;
   }

   /**
    * Resets the cached start value so getStartDays recomputes it.
    */
   public final void setStartDate(long startDate) {
      this.startDate = startDate;
      this.cachedStartDay = -1L;
   }

   /**
    * Turns duration in milliseconds into whole days, counting a partial day when hours or minutes
    * remain; seconds alone do not count. For example, 2 days 5 hours is 190800000 ms, giving days
    * 2, hours 5 and minutes 0, so 3. Exactly 2 days gives 2, and 0 gives 0. Days wrap at 365, so
    * 400 days gives 35.
    */
   public final int getDurationDays() {
      long days = this.duration / 86400000L % 365L;
      long hours = this.duration / 3600000L % 24L;
      long minutes = this.duration % 3600000L / 60000L;
      days++;
      if (hours <= 0L && minutes <= 0L) {
         days--;
      }

      return (int) days;
   }

   /**
    * Inclusive count of days from start to end: the absolute distance DateUtils reports plus one,
    * rounded. For example, a distance of 4 gives 5.0. If either date is unset, its cached value
    * stays -1 and 3.0 is returned.
    */
   public final double getTotalDays() {
      long startDays = this.getStartDays();
      long endDays = this.getEndDays();
      if (startDays >= 1L && endDays >= 1L) {
         return (double) Math.round(DateUtils.absDaysBetween(startDays, endDays) + 1.0);
      } else {
         return 3.0;
      }
   }

   /**
    * Caches startDate passed through DateUtils.shiftByOffset with true. While startDate is 0 or
    * less the result stays -1, and the check repeats on each call.
    */
   public final long getStartDays() {
      if (this.cachedStartDay == -1L) {
         long start = this.startDate;
         if (start > 0L) {
            this.cachedStartDay = DateUtils.shiftByOffset(start, true);
         }
      }

      return this.cachedStartDay;
   }

   /**
    * Same as getStartDays, for endDate.
    */
   public final long getEndDays() {
      if (this.cachedEndDay == -1L) {
         long end = this.endDate;
         if (end > 0L) {
            this.cachedEndDay = DateUtils.shiftByOffset(end, true);
         }
      }

      return this.cachedEndDay;
   }

   /**
    * True only when both dates are above 0.
    */
   public final boolean hasDates() {
      boolean hasDates;
      if (this.startDate > 0L && this.endDate > 0L) {
         hasDates = true;
      } else {
         hasDates = false;
      }

      return hasDates;
   }

   /**
    * Date of currentDay: midnight of the start in the default time zone, advanced one day per step
    * until the step count equals currentDay. For example, currentDay 3 with 5 total days gives the
    * start plus 2 days. Returns null when currentDay is below 1 or above the total, or on any
    * exception. Without dates the calendar starts from -1 ms and the total falls back to 3, so
    * days 1 to 3 still yield a date.
    */
   public final Date getDateForDay() {
      try {
         Calendar calendar = Calendar.getInstance();
         calendar.setTimeInMillis(this.getStartDays());
         calendar.set(Calendar.HOUR_OF_DAY, 0);
         calendar.set(Calendar.MINUTE, 0);
         calendar.set(Calendar.SECOND, 0);
         calendar.set(Calendar.MILLISECOND, 0);
         double totalDays = this.getTotalDays();
         int day = 0;

         while ((double) day < totalDays) {
            ++day;
            if (day == this.currentDay) {
               return calendar.getTime();
            }

            calendar.add(Calendar.DAY_OF_MONTH, 1);
         }
      } catch (Exception ignored) {
      }

      return null;
   }
}
