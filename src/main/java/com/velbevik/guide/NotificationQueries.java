/*
 * Reads and maintains the znotification table that drives reminders and geofences. Some methods
 * compute the next time a notification pass is due, others load notification entries or SKUs, and
 * others delete rows and then ask NotificationReceiver to reschedule. Stored validity bounds are
 * millisecond values compared with the current time from DateUtils.toGmtMillis, and times read
 * back go through DateUtils.shiftByOffset before being returned. markFired purges expired rows
 * through deleteExpired before flagging rows as fired. Most methods catch exceptions, log them
 * with ErrorLogger and fall back to null, false or an empty list.
 */
package com.velbevik.guide;

import android.content.ContentValues;
import android.database.Cursor;

import com.google.android.gms.location.Geofence;
import com.velbevik.database.CursorReader;
import com.velbevik.database.Database;
import com.velbevik.dao.model.notification.NotificationItem;
import com.velbevik.dao.services.EventIntentService;
import com.velbevik.services.NotificationReceiver;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.CursorUtils;
import com.velbevik.tools.ErrorLogger;
import com.velbevik.util.CoordinateUtils;
import com.velbevik.util.DateUtils;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * SQL queries and deletions on the notification table.
 */
public final class NotificationQueries extends CursorReader {

  /**
   * Returns the earliest validity bound among rows with non-empty data, either in tour mode (first
   * future day after the active geofence window) or in date mode (rows valid today), or null when
   * no row matches or the query fails.
   */
  public static Long findNextNotificationDate(boolean isTourNotDate, int voyageId, Database db) {
    Cursor cursor = null;
    try {
      long now = DateUtils.toGmtMillis(Calendar.getInstance());
      // A voyageId of zero or less swaps the filter for the always-true 1==1, so every voyage is
      // considered; voyageId 12 gives " znotification.zvoyageid=12".
      String filterVoyage = voyageId > 0 ? " znotification.zvoyageid=".concat(String.valueOf(voyageId)) : " 1==1 ";
      // nextDate is the smaller of each row's start and end. Tour mode keeps rows whose nextDate
      // is after now and falls on a later calendar day than the earliest currently active, unfired
      // geofence row, or than today when no such row exists (the coalesce). Date mode keeps rows
      // whose start and end dates enclose today's date. Rows are grouped by day or by exact time,
      // and the ascending order with limit 1 picks the earliest.
      String query = "select min(znotification.ZSTARTDATEVALIDITY,znotification.ZENDDATEVALIDITY) as nextDate "
        + "   FROM  znotification  where ifnull(znotification.zdata,'')!=''  and  " + filterVoyage + " and  "
        + (isTourNotDate
        ? "  nextDate > " + now + " and   " + "date(nextDate/1000,'unixepoch') >   coalesce("
        + "   date(( select     min(znotification.ZSTARTDATEVALIDITY,znotification.ZENDDATEVALIDITY) as nextDateFirst   from znotification  where  ifnull("
        + "znotification.ZFIRED,0)!=1  and  " + filterVoyage + " and znotification.ztype"
        + "=  'geofence' " + "and ifnull(znotification.zdata,'')!='' "
        + "    and (  "
        + now
        + " BETWEEN znotification.ZSTARTDATEVALIDITY"
        + " AND znotification.ZENDDATEVALIDITY " + "    ) "
        + "   group by nextDateFirst "
        + " order by  "
        + "  nextDateFirst "
        + "  asc  limit 1  ) /1000,'unixepoch') ,date(abs(strftime('%s', datetime('now') ) ),'unixepoch')) "
        : " ( date("
        + now
        + " /1000,'unixepoch') BETWEEN  date(znotification.ZSTARTDATEVALIDITY/1000,'unixepoch') and date("
        + "znotification.ZENDDATEVALIDITY/1000,'unixepoch') ) ") + " group by   "
        + (isTourNotDate ? " date(nextDate/1000,'unixepoch') " : "datetime(nextDate/1000,'unixepoch')") + " order by   nextDate  asc  limit 1 ";
      cursor = db.rawQuery(query, null);
      if (cursor != null && cursor.moveToFirst()) {
        return DateUtils.shiftByOffset(cursor.getLong(0), true);
      }
    } catch (Exception ex) {
      ErrorLogger.log(ex, false);
    } finally {
      CursorUtils.close(cursor);
    }
    return null;
  }

  /**
   * sku is pasted verbatim inside IN (...), so the caller passes an already formatted list such as
   * 'A','B'. Only rows with data and belonging to the current account share id are returned.
   */
  public static ArrayList<NotificationItem> loadNotificationsBySku(String sku, Database db) {
    ArrayList<NotificationItem> result = new ArrayList<>();
    try (Cursor c = db.rawQuery("select  znotification.zsku as znotification_zsku , "
      + "znotification.zdata as znotification_zdata , "
      + "znotification.zmessage as znotification_zmessage , "
      + "znotification.ZVOYAGEID as znotification_ZVOYAGEID , "
      + "znotification.zuserid as znotification_ZUSERID "
      + " from znotification  where  ifnull(znotification.zdata,'')!=''  and "
      + " znotification.zsku in (" + sku + ")  "
      + "and znotification.zuserid="
      + AppPreferences.getAccountShareId(db.context), null)) {
      // The null check lets a failed rawQuery yield an empty list instead of an exception.
      while (c != null && c.moveToNext()) {
        NotificationItem entry = new NotificationItem();
        entry.sku = Database.getString(c, "znotification_zsku");
        entry.voyageId = Database.getLong(c, "znotification_ZVOYAGEID");
        entry.userId = Database.getLong(c, "znotification_ZUSERID");
        entry.message = Database.getString(c, "znotification_zmessage");
        entry.data = Database.getString(c, "znotification_zdata");
        result.add(entry);
      }
    } catch (Exception e) {
      ErrorLogger.log(e, false);
    }
    return result;
  }

  /**
   * Unlike loadNotificationsBySku, this ignores the data and user columns and binds voyageId as a
   * parameter.
   */
  public static ArrayList<String> loadSkusForVoyage(int voyageId, Database db) {
    ArrayList<String> result = new ArrayList<>();
    try (Cursor c = db.rawQuery("select  znotification.zsku as znotification_zsku "
      + " from znotification  where  znotification.ZVOYAGEID = ? ", new String[]{String.valueOf(voyageId)})) {
      while (c != null && c.moveToNext()) {
        result.add(Database.getString(c, "znotification_zsku"));
      }
    } catch (Exception e) {
      ErrorLogger.log(e, false);
    }
    return result;
  }

  /**
   * End of the earliest geofence window that is not followed, one minute later, by another geofence window.
   */
  public static Long findLastGeofenceEnd(Database db) {
    // The subquery looks for a geofence row with a different sku whose window contains this row's
    // end plus one minute; a row ending at 10:00 is skipped when another runs 09:30 to 11:00.
    // strftime('%s') yields seconds, hence the *1000 to compare against stored milliseconds.
    try (Cursor c = db.rawQuery(" select mainnotif.ZENDDATEVALIDITY "
      + " from  znotification mainnotif  where ztype='geofence'   and  "
      + "( select subnotif.zsku from   znotification subnotif "
      + " where subnotif.ztype='geofence' and subnotif.zsku!= mainnotif.zsku    and abs(strftime('%s',"
      + "datetime(datetime(mainnotif.ZENDDATEVALIDITY/1000,'unixepoch') ,'+1 minute' ))) *1000  "
      + "between subnotif.ZSTARTDATEVALIDITY  and subnotif.ZENDDATEVALIDITY limit 1     ) is null  "
      + "order by mainnotif.ZENDDATEVALIDITY asc limit 1 ", null)) {
      // On a fresh cursor moveToNext lands on the first row, the smallest end because of the
      // ascending order.
      if (c != null && c.moveToNext()) {
        return DateUtils.shiftByOffset(c.getLong(0), true);
      }
    } catch (Exception ex) {
      ErrorLogger.log(ex, false);
    }
    return null;
  }

  /**
   * Returns true when at least one row was flagged. intentSKU is inserted into IN (...) as given,
   * the deleteExpired result is ignored, and an exception from the update is not caught here.
   */
  public static boolean markFired(String intentSKU, Database db) {
    boolean ok;
    deleteExpired(db);
    ContentValues v = new ContentValues();
    v.put("ZFIRED", 1);
    ok = db.update("znotification", " znotification.zsku in ("
      + intentSKU + " ) ", v, null) > 0;
    return ok;
  }

  // Drops notifications of removed voyages and those whose validity window has passed.
  private static boolean deleteExpired(Database db) {
    try {
      long now = DateUtils.toGmtMillis(Calendar.getInstance());
      // Removes rows whose voyage no longer exists in zvoyage.
      db.delete("ZNOTIFICATION", " zvoyageid not in(select zvoyage.zidmtrip from zvoyage) ", null);
      // A row is expired when the later of its two bounds is before now; 5000 < 6000 deletes a row
      // ending at 5000 when now is 6000.
      return db.delete("znotification", " max(znotification.ZSTARTDATEVALIDITY, znotification.ZENDDATEVALIDITY) < "
        + now + " or zvoyageid not in"
        + "(select zvoyage.zidmtrip from zvoyage)", null);
    } catch (Exception ex) {
      ErrorLogger.log(ex, false);
    }
    return false;
  }

  /**
   * ifnull treats a NULL ZFIRED as unfired; only the current account's rows of this voyage go, and
   * the result comes from rescheduling the voyage.
   */
  public static boolean deleteVoyageUnfired(int voyageId, Database db) {
    try {
      db.delete("znotification", " ifnull(ZFIRED,0)=0 "
        + "  and zvoyageid=" + voyageId + " and zuserid"
        + "= " + AppPreferences.getAccountShareId(db.context), null);
      return NotificationReceiver.scheduleForVoyage(voyageId, db);
    } catch (Exception ex) {
      ErrorLogger.log(ex, false);
    }
    return false;
  }

  /**
   * Same as deleteVoyageUnfired but also removes already fired rows.
   */
  public static boolean deleteVoyage(int voyageId, Database db) {
    try {
      db.delete("znotification", "   "
        + " zvoyageid=" + voyageId + " and zuserid"
        + "= " + AppPreferences.getAccountShareId(db.context), null);
      return NotificationReceiver.scheduleForVoyage(voyageId, db);
    } catch (Exception ex) {
      ErrorLogger.log(ex, false);
    }
    return false;
  }

  public static boolean deleteAll(Database db) {
    try {
      db.delete("znotification", null, null);
      NotificationReceiver.rescheduleAll(db.context);
    } catch (Exception ex) {
      ErrorLogger.log(ex, false);
    }
    // Returns true even when the delete or the reschedule threw.
    return true;
  }

  public static ArrayList<Geofence> loadGeofences(int voyageId, int userId, Database database) {
    Cursor c = null;
    ArrayList<Geofence> result = new ArrayList<>();
    try {
      long now = DateUtils.toGmtMillis(Calendar.getInstance());
      // Keeps rows of this voyage and user that have not fully expired and whose start and end
      // dates enclose today's date, earliest bound first.
      String query = "select  znotification.zsku as znotification_zsku , "
        + "znotification.zdata as znotification_zdata , "
        + "znotification.ZENDDATEVALIDITY as znotification_zendateVALIDITY , "
        + "znotification.ZSTARTDATEVALIDITY as znotification_ZSTARTDATEVALIDITY "
        + " from znotification  where  ifnull(znotification.zdata,'')!=''  and "
        + " znotification.zvoyageid= " + voyageId + " and "
        + "znotification.ZUSERID=" + userId + " and   "
        + "max(znotification.ZSTARTDATEVALIDITY,znotification.ZENDDATEVALIDITY"
        + ") >= " + now + " and (date( " + now + "/1000,'unixepoch') BETWEEN  date("
        + "znotification.ZSTARTDATEVALIDITY"
        + "/1000,'unixepoch') and date(znotification.ZENDDATEVALIDITY/1000,'unixepoch') ) " + " order by   "
        + "min(znotification.ZSTARTDATEVALIDITY,"
        + "znotification.ZENDDATEVALIDITY)  asc ";
      c = database.rawQuery(query, null);
      while (c != null && c.moveToNext()) {
        try {
          String sku = Database.getString(c, "znotification_zsku");
          // The end bound is shifted the same way as the other read-back times before computing
          // the expiry.
          long endMillis = DateUtils.shiftByOffset(Database.getLong(c, "znotification_zendateVALIDITY"), true);
          // Remaining lifetime in milliseconds: the end time converted by
          // EventIntentService.toSeconds, scaled back by 1000, minus the current wall clock.
          long expMillis = EventIntentService.toSeconds(endMillis) * 1000L - System.currentTimeMillis();
          // The sku is the request id, tying a geofence back to its row; the loitering delay is
          // 60000 ms, one minute.
          Geofence.Builder builder = new Geofence.Builder().setRequestId(sku).setLoiteringDelay(60000);
          String rawData = Database.getString(c, "znotification_zdata");
          // The data column is decoded with getSecretStringOrNull before JSON parsing; a bad value
          // throws into the per-row catch, dropping only that row.
          JSONObject data = new JSONObject(AppPreferences.getInstance(database.context).getSecretStringOrNull(rawData));
          double lat = data.optDouble("latitude");
          double lng = data.optDouble("longitude");
          // Rows failing the coordinate check produce no geofence.
          if (!CoordinateUtils.isValidCoordinate(lat, lng)) {
            continue;
          }
          int tt = data.optInt("transition_type");
          // A stored -1 leaves the builder's transition types unset.
          if (tt != -1) {
            builder.setTransitionTypes(tt);
          }
          // Radius falls back to 500 when the key is missing and is narrowed to float for the
          // region.
          double radius = data.optDouble("radius", 500.0);
          builder.setCircularRegion(lat, lng, (float) radius);
          builder.setExpirationDuration(expMillis);
          result.add(builder.build());
        } catch (Exception e) {
          ErrorLogger.log(e, false);
        }
      }
    } catch (Exception e) {
      ErrorLogger.log(e, false);
    } finally {
      CursorUtils.close(c);
    }
    return result;
  }
}
