/*
 * Reads and writes the ZVOYAGE table of the local database through the Database wrapper, mostly
 * around the row flagged zismain=1, which setMainVoyage selects by first clearing that flag on
 * every row. Sync code passes server JSON to fillVoyageValues or updateVoyageFromJson, which write
 * columns plus a trimmed zjson copy; readVoyageDetails, getMainVoyageFlightInfo and
 * shouldPromptBooking parse that copy back. Several queries share SQL fragments. getOneDayAgoSql
 * treats a trip as past once it ended more than a day ago, and the ancillary and booking
 * subqueries are correlated on the outer zvoyage row. Nearly every method logs failures through
 * ErrorLogger and returns a default instead of throwing, and methods that return a Cursor leave
 * closing it to the caller.
 */
package com.velbevik.guide;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.velbevik.service.ActivityService;
import com.velbevik.database.Database;
import com.velbevik.itinerary.model.ItineraryDay;
import com.velbevik.offline.FileStorage;
import com.velbevik.offline.VoyageSync;
import com.velbevik.offline.response.ApiResponse;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.EventAnalytics;
import com.velbevik.tools.CryptoUtils;
import com.velbevik.tools.CursorUtils;
import com.velbevik.tools.DateFormats;
import com.velbevik.tools.ErrorLogger;
import com.velbevik.tools.FileUtils;
import com.velbevik.tools.StringUtils;
import com.velbevik.tools.Tracer;
import com.velbevik.util.DateUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.fragment.travel.flight.Flight;
import com.runawaytrips.guides.alicante.R;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 * Queries and updates of the ZVOYAGE table.
 */
public final class VoyageQueries {

    /**
     * Sets the voyage associated to the specified identifier as the main voyage and recomputes
     * its offline flag.
     *
     * @return always false.
     */
    public static boolean setMainVoyage(int idMtrip, Database d) {
        // The analytics user property is set before the negative-id guard, so a rejected id such
        // as -1 is still reported as voyage_id "-1".
        EventAnalytics.getInstance(d.context).setUserProperty("voyage_id", String.valueOf(idMtrip));
        if (idMtrip<0) return false;

        // Any failure in the steps below is logged and swallowed, and false comes back either way,
        // so the result cannot tell callers whether the switch happened.
        try {
            // Both preference changes run before the voyage switch: HAS_TRACKING_ACTIVED is forced
            // to true and the KTTSSL key is removed, the same pair of changes updateVoyageFromJson
            // makes after merging JSON.
            AppPreferences prefs = AppPreferences.getInstance(d.context);
            prefs.putBoolean("HAS_TRACKING_ACTIVED", true);
            prefs.remove("KTTSSL");

            // Clearing zismain on every row first leaves at most one main row. The readers below
            // filter on zismain=1 and take only the first row returned, so two flagged rows would
            // make their choice arbitrary.
            clearMainVoyage(d);

            // SQL binds AND tighter than OR, so the CASE gives ZISOFFLINE 0 in two cases: the trip
            // ended before one day ago, or the group has a download_data ancillary and the row is
            // not already offline. Every other case gives 1. Example: an ongoing trip with the
            // ancillary and ZISOFFLINE 1 stays 1, while the same trip with ZISOFFLINE 0 stays 0.
            // onlineSqlCondition tests a close counterpart as ZISONLINE.
            d.execSql(" update zvoyage "
                    + " set "
                    + " ZISOFFLINE= ( "
                    + " case "
                    + " when  ZVOYAGE.zenddate < "+getOneDayAgoSql()+" " +
                    " or "+ AncillaryInfo.buildGroupAncillaryIdSubquery("download_data")+">0 " +
                        " and ZVOYAGE.ZISOFFLINE!=1 " +
                    " then 0 " +
                    " else 1 " +
                    " end " +
                     " ) , zismain=1 "
                    + " where "
                    + " zvoyage.zidmtrip="+idMtrip);
            // Runs after the row update inside the same try, so it is skipped when the update
            // throws; fillVoyageValues makes the same call after its own update.
            Journal.updateMainForVoyage(idMtrip, d);
        } catch (Throwable error) {
            ErrorLogger.log(error, false);
        }
        return false;
    }

    /**
     * Updates every ZVOYAGE row (null where clause) to zismain 0. Returns true when at least one
     * row changed, and false on an empty table or after a logged failure. The values are cleared
     * in finally whether or not the update succeeded.
     */
    private static boolean clearMainVoyage(Database d) {
        boolean result=false;
        ContentValues values=new ContentValues();
        try {
            values.put("zismain", "0");
            result=d.update("ZVOYAGE", null, values)>0;
        } catch (Throwable error) {
            ErrorLogger.log(error, false);
        } finally {
            values.clear();
        }
        return result;
    }

    /**
     * Builds an SQL expression that the database evaluates at query time: now minus one day, in
     * milliseconds. strftime('%s') gives epoch seconds, these are multiplied by 1000, and
     * TimeUnit.DAYS.toMillis(1) = 86400000 is subtracted. Example: at 2,000,000 seconds it yields
     * 2,000,000,000 - 86,400,000 = 1,913,600,000, the same unit as dates stored as epoch
     * milliseconds. The surrounding spaces and parentheses let it be spliced straight after a
     * comparison operator.
     */
    private static String getOneDayAgoSql() {
        return " (abs(strftime('%s', datetime('now') ) )*1000 - "+ TimeUnit.DAYS.toMillis(1) +") ";
    }

    /**
     * Queries the traveler voyages, either the current (or future) ones or the finished ones.
     */
    public static Cursor queryCurrentVoyages(boolean current, Database d) {
        // Returns null if building or running the query fails; otherwise the caller owns the
        // cursor and must close it.
        Cursor result=null;
        try {
            // The first placeholder is the ifnull fallback, so a null zrole is treated as traveler
            // and matches the five roles bound after it. The argument array therefore carries
            // traveler twice: six values for six placeholders.
            StringBuilder condition=new StringBuilder(" ifnull(zvoyage.zrole,?) in (?,?,?,?,?) AND ( ");
            // The current branch keeps voyages with a missing end or start date (null or below 1)
            // or an end no earlier than one day ago. The other branch keeps dated voyages that
            // ended before that point, so a voyage with both dates set lands in exactly one set.
            // Example: a trip that ended 12 hours ago is still current. Current voyages sort dated
            // rows first (the CASE puts rows without a start date last), then by start date and
            // name. Finished ones sort newest end date first.
            condition.append(current
                    ? " ifnull(ZVOYAGE.zenddate,-1) < 1  " +
                    " or  ifnull(ZVOYAGE.zstartdate,-1) < 1  " +
                    " or ZVOYAGE.zenddate >= "
                    : "  ifnull(ZVOYAGE.zenddate,-1) >1 and ZVOYAGE.zenddate < ").append(getOneDayAgoSql()).append(")");

            // The zidmtrip alias _id supplies the column Android's CursorAdapter requires. The
            // unnamed destinations column is 1 when the voyage has at least one destination with a
            // positive zidmtrip, otherwise 0.
            result=d.query(
                    "ZVOYAGE",
                    new String[]{
                            "ZVOYAGE.zidmtrip as _id",
                            "ZVOYAGE.ZNAME",
                            "ZVOYAGE.zstartdate",
                            "ZVOYAGE.zenddate",
                            "ZVOYAGE.zidmtrip",
                            "ZVOYAGE.zfirst_product_sku",
                            "ZVOYAGE.ZHEADERURL",
                            "ZVOYAGE.ZCREATORID",
                            " ifnull(( select zidmtrip from zdestinations where zvoyage.zidmtrip=zdestinations .zvoyageid limit 1),-1)>0 ",
                            "ZVOYAGE.ZBOOKINGSTATUS",
                    },
                    condition.toString(),
                     new String[]{
                             "traveler",
                                "traveler","tour_leader","boh_watermark","principal","lead_traveler",
                             },
                    current
                    ? ("case " +
                                    "WHEN " +
                                       " ifnull(ZVOYAGE.zstartdate,-1) < 1 " +
                                    " THEN 1 " +
                                    "else 0 end asc "+
                                    ", ZVOYAGE.zstartdate asc " +
                            ",ZVOYAGE.ZNAME asc ")
                    : " ZVOYAGE.zenddate desc " +
                            " , ZVOYAGE.ZNAME asc ");
        } catch (Throwable error) {
            ErrorLogger.log(error, false);
        }
        return result;
    }

    /**
     * Queries the voyages whose role is not a traveler role, optionally filtered by booking status.
     */
    public static Cursor queryVoyagesByBookingStatus(String bookingStatusList, Database d) {
        // zrole not in the five traveler roles drops rows whose zrole is null, because NOT IN
        // against null is never true. queryCurrentVoyages instead maps null to traveler.
        // bookingStatusList is spliced in as SQL text, so it must already be a comma-separated
        // list of quoted literals such as 'pending','confirmed'. An empty value skips the status
        // filter.
        Cursor result=null;
        try {
            // The column named max counts distinct booking statuses among active non-traveler
            // voyages. It is not correlated with the outer row, so every row carries the same
            // number. Rows sort newest end date first, then by name. Returns null on failure;
            // otherwise the caller closes the cursor.
            result=d.query(
                    "ZVOYAGE",
                    new String[]{
                            "ZVOYAGE.zidmtrip as _id",
                            "ZVOYAGE.ZNAME",
                            "ZVOYAGE.zstartdate",
                            "ZVOYAGE.zenddate",
                            "ZVOYAGE.zidmtrip",
                            "ZVOYAGE.zfirst_product_sku",
                            "ZVOYAGE.ZHEADERURL",
                            "ZVOYAGE.ZCREATORID",
                            "ZVOYAGE.ZDATA",
                            " ifnull(( select zidmtrip from zdestinations where zvoyage.zidmtrip=zdestinations .zvoyageid limit 1),-1)>0 ",
                            "ZVOYAGE.ZBOOKINGSTATUS",
                            " (select count(distinct travel.zbookingstatus) from zvoyage travel where "+activeBookingCondition()+" ) as max  "
                    },
                    new StringBuilder(" zvoyage.zrole not in (?,?,?,?,?) ")
                            .append(!StringUtils.isEmpty(bookingStatusList)
                                    ? " and ZVOYAGE.ZBOOKINGSTATUS in ("+ bookingStatusList +" )": "")
                            .toString(),
                     new String[]{
                                "traveler","tour_leader","boh_watermark","principal","lead_traveler",
                             },
                    " ZVOYAGE.zenddate desc " +
                            " , ZVOYAGE.ZNAME asc "
            );
        } catch (Throwable error) {
            ErrorLogger.log(error, false);
        }
        return result;
    }

    /**
     * Refers to ZVOYAGE through the alias travel, so it only fits queries that name the table
     * travel, as the max column above and queryBookingStatuses do. A row qualifies when it has a
     * non-empty booking status, a non-traveler role, and passes the same missing-date or
     * not-yet-past test used for current voyages.
     */
    private static String activeBookingCondition() {
        return " ifnull(travel.ZBOOKINGSTATUS,'')!='' "+
                " and travel.zrole not in ('traveler','tour_leader','boh_watermark','principal','lead_traveler') "+
                " and ( " +
                    " ifnull(travel.zenddate,-1) < 1    " +
                    " or  ifnull(travel.zstartdate,-1) < 1 "+
                    " or travel.zenddate >= "+getOneDayAgoSql() +
                ")";
    }

    /**
     * Returns the description of the main voyage, or null if no main voyage exists.
     */
    public static String getMainVoyageDescription(Database d) {
        // Reads ZDESCRIPTION from the first zismain=1 row; null comes back when no such row exists
        // or after a logged failure.
        Cursor cursor=null;
        try {
            cursor=d.query("ZVOYAGE", new String[]{"ZDESCRIPTION"}, "zvoyage.zismain=1", null, null);
            if (cursor!=null && cursor.moveToFirst()) return cursor.getString(0);
        } catch (Throwable error) {
            ErrorLogger.log(error, false);
        } finally {
            CursorUtils.close(cursor);
        }
        return null;
    }

    /**
     * @return true if the main voyage has the car_service_uber ancillary.
     */
    public static boolean hasCarServiceUber(Database d) {
        // Evaluates the group ancillary id subquery for this key against the main row. A positive
        // first column gives true; no main row or a logged failure leaves false.
        boolean result=false;
        Cursor cursor=null;
        try {
            cursor=d.rawQuery(" select "+ AncillaryInfo.buildGroupAncillaryIdSubquery("car_service_uber")+" "
                    + " from zvoyage  "
                    + " where zvoyage.zismain=1 ", (String[]) null);
            if (cursor!=null && cursor.moveToFirst()) result=cursor.getInt(0)>0;
        } catch (Throwable error) {
            ErrorLogger.log(error, false);
        } finally {
            CursorUtils.close(cursor);
        }
        return result;
    }

    /**
     * Returns the stored JSON of the main voyage, or null.
     */
    private static JSONObject getMainVoyageJson(Database d) {
        // Returns null when there is no main row, its zjson is empty, or the text fails to parse
        // (logged). The object is the trimmed copy written by fillVoyageValues or merged by
        // updateVoyageFromJson, not the full server payload.
        JSONObject result=null;
        String query=" SELECT ZVOYAGE.zjson "
                +" FROM ZVOYAGE "
                +" WHERE zvoyage.zismain=1 ";
        Cursor cursor=null;
        try {
            cursor=d.rawQuery(query, (String[]) null);
            if (cursor!=null && cursor.moveToFirst()) {
                String source=cursor.getString(0);
                if(!StringUtils.isEmpty(source)) result=new JSONObject(source);
            }
        } catch (Throwable error) {
            ErrorLogger.log(error, false);
        } finally {
            CursorUtils.close(cursor);
        }
        return result;
    }

    /**
     * Returns the voyage timestamp, the latest of the voyage and user update timestamps, and the
     * primary key of one of its destinations.
     * <p>
     * If the voyage is not found or the identifier is negative, the returning value will be {-1,-1,-1}
     */
    public static long[] getVoyageTimestamps(int idmtrip, Database db) {
        // A new sentinel array is built on each call, so callers may modify what they receive
        // without affecting later calls.
        long[] unkownResult=new long[]{
                -1,
                -1,
                -1
        };
        // Only negative ids return before querying; an id of 0 is still looked up.
        if (idmtrip<0) return unkownResult;

        long[] result=null;
        Cursor cursor=null;
        // Column 1 applies SQLite's multi-argument max after turning nulls into -1. Example:
        // ZTIMESTAMP null and ZUSERUPDATE 500 give {-1, 500, ...}, and both null give {-1, -1,
        // ...}. The third column is the z_pk of any one destination of the voyage, read through
        // Database.getLong by its alias.
        String query="SELECT  "
                + " COALESCE(ZTIMESTAMP,-1) "
                + ","
                + "max(COALESCE(ZTIMESTAMP,-1),COALESCE(ZUSERUPDATE,-1)) "
                + ", (select z_pk from zdestinations where zdestinations.zvoyageid=zvoyage.zidmtrip limit 1) as HAS_AT_LEASE_ONE_DESTINATIONS"
                + " FROM ZVOYAGE WHERE zidmtrip="+idmtrip;
        try {
            cursor=db.rawQuery(query, (String[]) null);
            if (cursor!=null && cursor.moveToFirst()) {
                result=new long[]{
                        cursor.getLong(0),
                        cursor.getLong(1),
                        Database.getLong(cursor,"HAS_AT_LEASE_ONE_DESTINATIONS")
                };
            }
        } catch (Throwable error) {
            ErrorLogger.log(error, false);
        } finally {
            CursorUtils.close(cursor);
        }
        // result stays null both when no row matches and when the query fails, so both cases
        // return the {-1,-1,-1} sentinel, the same as a negative id.
        if (result==null) return unkownResult;
        else return result;
    }

    /**
     * Saves the user ship stop position of the main voyage, expiring at the time given by the
     * destinations.
     */
    public static boolean updateUserShipStop(org.mapsforge.a.a.a_2 p, Database d) {
        // Nothing is written unless p is non-null and p.h() returns true; otherwise false comes
        // back without touching the database.
        boolean result=false;
        if (p!=null && p.h()) {
            ContentValues values=new ContentValues();
            try {
                values.put("ZUSERSHIPSTOPLON",p.getLongitude());
                values.put("ZUSERSHIPSTOPLAT",p.getLatitude());

                // The expiration column takes whatever
                // DestinationQueries.getNearestDestinationTime returns; updateUserShipStopUntil is
                // the variant where the caller supplies that time.
                long time=DestinationQueries.getNearestDestinationTime(d);
                values.put("ZUSERSHIPSTOPEXPIRATION",time);

                // Only the main row is updated. The result is true when at least one row changed,
                // so with no main voyage the call returns false.
                result = d.update("ZVOYAGE",  "ZVOYAGE.zismain=1", values)>0;
            } catch (Throwable error) {
                ErrorLogger.log(error, false);
            } finally {
                values.clear();
            }
        }
        return result;
    }

    public static boolean[] getVoyageFlags(Database d) {
        // Returns null when ZVOYAGE is empty, because the outer FROM then yields no row, or on
        // failure. Otherwise it returns three flags: the first row's zidmtrip is positive; some
        // voyage has no start date or starts at or after the current time as returned by
        // DateUtils.shiftByOffset with false; and shouldUpdate below. The outer limit 1 has no
        // ORDER BY, so the database decides which row counts as first.
        boolean[] result=null;
        Cursor cursor=null;
        StringBuilder query=new StringBuilder();
        query.append(" SELECT  ")
                .append(" zvoyage.zidmtrip ")
                .append(", ")

                .append("(SELECT ")
                    .append("ZVOYAGE.zidmtrip")
                .append(" FROM zvoyage ")
                .append(" WHERE ")
                    .append("   ifnull(ZVOYAGE.zstartdate,-1) < 1 ")
                    .append(" or ZVOYAGE.zstartdate >= ")
                    .append(DateUtils.shiftByOffset(System.currentTimeMillis(), false))
                .append(" limit 1 ")
                .append(" ) ")
                .append(", (select ZGUIDE.ZTRAVELUPDATE from zguide  where  zsku='alicante_baleares' ) ")

                .append(" FROM ZVOYAGE ")
                .append(" limit 1 ")
        ;
        try {
            cursor=d.rawQuery(query.toString(), (String[]) null);
            if (cursor!=null && cursor.moveToFirst()) {

                // ZTRAVELUPDATE of the guide row with sku alicante_baleares is treated as epoch
                // seconds, hence the *1000 before comparing with System.currentTimeMillis. A value
                // below 1 forces an update. Otherwise CursorUtils.shouldRefresh must agree and at
                // least 3600 seconds must have passed. Example: a last update 3000 seconds ago
                // gives 3000 < 3600, so the flag is false.
                long lastUpdateTime=cursor.getLong(2);
                boolean shouldUpdate= lastUpdateTime<1
                        || (CursorUtils.shouldRefresh(d.context)
                            && DateUtils.secondsBetween(lastUpdateTime*1000,System.currentTimeMillis())>=3600);

                result=new boolean[]{
                        cursor.getInt(0)>0,
                        cursor.getInt(1)>0,
                        shouldUpdate
                };
            }
        } catch (Throwable error) {
            ErrorLogger.log(error, false);
        } finally {
            CursorUtils.close(cursor);
        }
        return result;
    }

    /**
     * Returns the identifier related to the main voyage or <b>an empty String</b> if no main voyage was found.
     */
    public static String getMainVoyageIdentifier(Database d) {
        // A null value, a missing main row and a logged failure all end as "", so this method
        // never returns null.
        String result=null;
        Cursor cursor=null;
        try {
            cursor=d.rawQuery("SELECT ZVOYAGE.ZIDENTIFIER FROM ZVOYAGE WHERE zvoyage.zismain=1", (String[]) null);
            if (cursor!=null && cursor.moveToFirst()) result= cursor.getString(0);
        } catch (Throwable error) {
            ErrorLogger.log(error, false);
        } finally {
            CursorUtils.close(cursor);
        }
        if(result==null) result="";
        return result;
    }

    public static ItineraryDay getMainVoyageFlightInfo(Database d) {
        // Returns null when there is no main row, its zjson is empty or parsing fails. The early
        // return inside the try still runs finally, so the cursor is closed on that path too.
        ItineraryDay result=null;
        Cursor cursor=null;
        try {
            cursor=d.rawQuery(" SELECT ZVOYAGE.zjson "
                    +" FROM ZVOYAGE "
                    +" WHERE zvoyage.zismain=1 ", (String[]) null);
            if (cursor!=null && cursor.moveToFirst()) {
                String source=cursor.getString(0);
                if (StringUtils.isEmpty(source)) return result;

                JSONObject json=new JSONObject(source);
                // Only four JSON keys are copied, onto reused ItineraryDay fields. Per the
                // org.json opt methods, absent booleans become false and absent strings become "".
                result=new ItineraryDay();
                result.canManageFlight=json.optBoolean("user_can_manage_flight");
                result.canCheckInOnline=json.optBoolean("user_can_online_check_in");
                result.headerTitle=json.optString("manage_flight_website");
                result.headerSubtitle=json.optString("manage_flight_location");
            }
        } catch (Throwable error) {
            ErrorLogger.log(error, false);
        } finally {
            CursorUtils.close(cursor);
        }
        return result;
    }

    /**
     * @return voyage existence.
     */
    public static boolean hasAnyVoyage(Database d) {
        // Reads one row with no ORDER BY and returns true only if that row's zidmtrip is positive,
        // so rows with a zero or negative id read as no voyage. hasVoyageRows tests row existence
        // alone.
        boolean result=false;
        Cursor cursor=null;
        String query=" SELECT zidmtrip FROM ZVOYAGE "
                +"limit 1";
        try {
            cursor=d.rawQuery(query, (String[]) null);
            if(cursor!=null && cursor.moveToFirst()) result= cursor.getInt(0)>0;
        } catch (Throwable error) {
            ErrorLogger.log(error, false);
        } finally {
            CursorUtils.close(cursor);
        }
        return result;
    }

    /**
     * @return true if a main voyage exists.
     */
    public static boolean hasMainVoyage(Database d) {
        // Counts cursor rows instead of reading a value, so any zismain=1 row counts whatever its
        // id. A failure is logged and reads as false.
        boolean result=false;
        Cursor cursor=null;
        String query=" SELECT zidmtrip FROM ZVOYAGE "
                +" WHERE zvoyage.zismain=1 ";
        try {
            cursor=d.rawQuery(query, (String[]) null);
            if(cursor!=null) result=cursor.getCount()>0;
        } catch (Throwable error) {
            ErrorLogger.log(error, false);
        } finally {
            CursorUtils.close(cursor);
        }
        return result;
    }

    public static Object[] getMainVoyageSummary(Database d) {
        // Returns the same three flags as getVoyageFlags plus a fourth value from the group
        // lookup, in an Object array. Returns null when ZVOYAGE is empty or on failure.
        Object[] result=null;
        Cursor cursor=null;
        // The LEFT JOIN on zismain=1 attaches the main row to every group info row. A row matches
        // when its positive zgroupid equals the main voyage's ZGROUPID, or when its zuser equals
        // the account share id, which is spliced in as text at call time. Sorting by
        // ifnull(zuser,-1) puts rows with no zuser ahead of user rows, so a matching group row
        // wins over the account's own row.
        String groupIdQuery=" select  zgroupinfo.zgroupid "
                + " from zgroupinfo "
                + " left join zvoyage on zvoyage.zismain=1 "
                + " where "
                + " (zgroupinfo.zgroupid>0 "
                + " and zgroupinfo.zgroupid=zvoyage.ZGROUPID) "
                + " or zgroupinfo.zuser="+AppPreferences.getAccountShareId(d.context)
                + " order by ifnull(zgroupinfo.zuser,-1) ASC "
                + " limit 1 ";
        // The first three columns repeat the getVoyageFlags query. The fourth embeds groupIdQuery
        // as a scalar subquery, so only its first row is used.
        String query=" SELECT  "
                + " zvoyage.zidmtrip "
                + ", "
                + "(SELECT ZVOYAGE.zidmtrip FROM zvoyage WHERE " +
                " ifnull(ZVOYAGE.zstartdate,-1) < 1" +
                " or ZVOYAGE.zstartdate >= "+DateUtils.shiftByOffset(System.currentTimeMillis(), false)+" limit 1 ) "
                +", (select ZGUIDE.ZTRAVELUPDATE from zguide  where  zsku='alicante_baleares' ) "
                +",("+groupIdQuery+")"
                + " FROM ZVOYAGE "
                +" limit 1 ";
        try {
            cursor=d.rawQuery(query, (String[]) null);
            if (cursor!=null && cursor.moveToFirst()) {

                // Uses the same freshness rule as getVoyageFlags: the seconds value is multiplied
                // by 1000 before comparison, with a 3600-second threshold once
                // CursorUtils.shouldRefresh allows it.
                long lastUpdateTime=cursor.getLong(2);
                boolean shouldUpdate= lastUpdateTime<1
                                    || (CursorUtils.shouldRefresh(d.context)
                        && DateUtils.secondsBetween(lastUpdateTime*1000,System.currentTimeMillis())>=3600);
                result=new Object[]{
                        cursor.getInt(0)>0,
                        cursor.getInt(1)>0,
                        shouldUpdate,
                        cursor.getInt(3)
                };
            }
        } catch (Throwable error) {
            ErrorLogger.log(error, false);
        } finally {
            CursorUtils.close(cursor);
        }
        return result;
    }

    /**
     * Updates the voyage related to the specified identifier from the server JSON.
     *
     * @return true when the row was updated and its stored JSON changed.
     */
    public static boolean updateVoyageFromJson(int idmtrip, JSONObject json, Database d) throws Throwable {
        // Group infos are saved before anything else and outside any try, so an exception there,
        // or from the final update, propagates through throws Throwable.
        AppPreferences prefs=AppPreferences.getInstance(d.context);
        GroupInfo.saveGroupFromJson(json.optJSONArray("group_infos"), -1, true, true, d);

        // Stays false unless a stored zjson exists and the merged text differs from it. A voyage
        // with no stored JSON therefore returns false even when its columns are updated.
        boolean updateFromOldVersion=false;
        ContentValues values=new ContentValues();
        values.put("ZGROUPID", getGroupId(json));
        values.put("zdescription", json.optString("description"));
        values.put("zshouldupdate", "0");
        // An empty or missing role falls back to traveler, here and in both JSON builders, so the
        // role filters in the queries above see traveler rather than an empty value for rows
        // written by these methods.
        values.put("ZROLE", StringUtils.defaultIfEmpty(json.optString("role"), "traveler"));
        values.put("ZIDENTIFIER", json.optString("identifier"));
        values.put("ZSMTOKEN", json.optString("smooch_token"));
        // The travelers payload is stored encrypted. CryptoUtils.buildKey combines three string
        // resources into a key, and CryptoUtils.encrypt applies it to the travelers text, which is
        // "" when that key is absent from the JSON.
        values.put("ZDATA",
                CryptoUtils.encrypt(CryptoUtils.buildKey(
                        d.context.getString(R.string.ASDADFGTT_sk),
                        d.context.getString(R.string.ASDADFGTT_em),
                        d.context.getString(R.string.ASDADFGTT_ss)),
                        json.optString("travelers")));

        // The previous zjson is looked up by idmtrip rather than from the main row, so any voyage
        // can be merged. When none is stored, zjson is left out of values and the column keeps its
        // current content.
        String value=getVoyageJson(d,idmtrip);
        if (!StringUtils.isEmpty(value)) {
            try {
                // Only the listed keys are overwritten. Other keys from the earlier
                // fillVoyageValues write, such as voyage_type, group_infos or creator_id, are
                // kept. optJSONArray yields null for a missing array, and org.json put with null
                // removes the key, so an array the server no longer sends disappears from the
                // stored copy.
                JSONObject previous=new JSONObject(value);

                String newJsonValue=previous
                        .put("manage_flight_website", json.optString("manage_flight_website"))
                        .put("manage_flight_location", json.optString("manage_flight_location"))
                        .put("description", json.optString("description"))
                        .put("public_url", json.optString("public_url"))
                        .put("has_journal", json.optBoolean("has_journal"))
                        .put("is_tour_leader", json.optBoolean("is_tour_leader"))
                        .put("user_can_manage_flight", json.optBoolean("user_can_manage_flight"))
                        .put("user_can_online_check_in",json.optBoolean("user_can_online_check_in"))
                        .put("manage_allow_travellers_tracking",json.optBoolean("manage_allow_travellers_tracking"))
                        .put("prompt_travellers_before_tracking_gps",
                                json.optBoolean("prompt_travellers_before_tracking_gps"))
                        .put("user_can_edit_destination_itinerary", json.optBoolean("user_can_edit_destination_itinerary"))
                        .put("menu_items",json.optJSONArray("menu_items"))
                        .put("role", StringUtils.defaultIfEmpty(json.optString("role"), "traveler"))
                        .put("mobile_header_pictures",json.optJSONArray("mobile_header_pictures"))
                        .put("trip_information_documents", json.optJSONArray("trip_information_documents"))
                        .toString();

                values.put("zjson", newJsonValue );
                // The comparison is exact, so a change in letter case alone counts as a change.
                updateFromOldVersion= ! value.equals(newJsonValue);
            } catch (Throwable error) {
                ErrorLogger.log(error, false);
            } finally {
                // the tracking information should be refreshed
                prefs.remove("KTTSSL");
                prefs.putBoolean("HAS_TRACKING_ACTIVED",true);
            }
        }

        // True only when the update touched a row and the merged JSON changed. An unchanged
        // payload, a missing row or a missing stored JSON all give false.
        return d.update("ZVOYAGE", "zidmtrip="+idmtrip, values) > 0
                && updateFromOldVersion;
    }

    /**
     * Reads only the first entry of group_infos. Example: [{"group_id":42}] gives 42; a missing
     * array or a non-object first entry gives -1; an object without group_id gives 0, the optInt
     * default.
     */
    public static int getGroupId(JSONObject json) {
        int currentGroupId=-1;
        org.json.JSONArray groupArray=json.optJSONArray("group_infos");
        if (groupArray!=null) {
            JSONObject group=groupArray.optJSONObject(0);
            if(group!=null) currentGroupId=group.optInt("group_id");
        }
        return currentGroupId;
    }

    /**
     * Returns the raw zjson text for that id, or null when no row exists or after a logged
     * failure; the caller parses it.
     */
    private static String getVoyageJson(Database d,int idmtrip) {
        String result=null;
        Cursor cursor=null;
        try {
            cursor=d.rawQuery(" SELECT zjson " +
                    " FROM ZVOYAGE " +
                    " WHERE  zvoyage.ZIDMTRIP="+idmtrip, (String[]) null);
            if (cursor!=null && cursor.moveToFirst()) result=cursor.getString(0);
        } catch (Throwable error) {
            ErrorLogger.log(error, false);
        } finally {
            CursorUtils.close(cursor);
        }
        return result;
    }

    /**
     * Tells whether a voyage with the specified identifier exists.
     */
    public static boolean voyageExists(int idmtrip, Database d) {
        // True only when a row with that id exists and the id is positive, so looking up 0 gives
        // false. Only Exception is caught here, so an Error propagates to the caller.
        boolean result=false;
        Cursor cursor=null;
        try {
            cursor=d.rawQuery("SELECT zidmtrip "
                    + " FROM zvoyage "
                    + " WHERE zidmtrip="+idmtrip, (String[]) null);
            if (cursor!=null && cursor.moveToFirst()) result=cursor.getInt(0)>0;
        } catch (Exception error) {
            ErrorLogger.log(error, false);
        } finally {
            CursorUtils.close(cursor);
        }
        return result;
    }

    /**
     * Same guard and target row as updateUserShipStop, but the caller's time is stored unchanged
     * as the expiration; clearUserShipStop later resets it to -1.
     */
    public static boolean updateUserShipStopUntil(org.mapsforge.a.a.a_2 p, long time, Database d) {
        boolean result=false;
        if(p!=null && p.h()) {
            ContentValues values=new ContentValues();
            try {
                values.put("ZUSERSHIPSTOPLON",p.getLongitude());
                values.put("ZUSERSHIPSTOPLAT",p.getLatitude());
                values.put("ZUSERSHIPSTOPEXPIRATION",time);

                result = d.update("ZVOYAGE",
                        "ZVOYAGE.zismain=1", values) > 0;
            } catch (Throwable error) {
                ErrorLogger.log(error, false);
            } finally {
                values.clear();
            }
        }
        return result;
    }

    /**
     * Fills the values of the voyage from the server JSON, updates its row in the table ZVOYAGE
     * and refreshes its related data.
     */
    public static void fillVoyageValues(int idmtrip,JSONObject json, ContentValues values,Database d) throws Throwable {
        // A null json returns before values or the database are touched.
        if (json==null) return;

        // Dates are parsed in GMT with DateFormats.dateFormat and stored as epoch milliseconds,
        // the unit that getOneDayAgoSql compares against. An empty date leaves whatever values
        // already holds for that column. A parse failure throws ParseException out of the method
        // before the row update, so nothing is written.
        SimpleDateFormat sdf=DateFormats.dateFormat();
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
        String dateString=json.optString("start_date");
        if (!StringUtils.isEmpty(dateString)) {
            values.put("zstartdate", sdf.parse(dateString).getTime());
        }
        dateString=json.optString("end_date");
        if (!StringUtils.isEmpty(dateString)) {
            values.put("zenddate", sdf.parse(dateString).getTime());
        }

        // values belongs to the caller and is not cleared here, so any keys it already carried are
        // written together with these.
        values.put("zname", json.optString("name"));
        values.put("zdescription", json.optString("description"));
        values.put("ZTRAVELTYPE", json.optString("voyage_type"));
        values.put("ZCREATORID", json.optInt("creator_id"));
        values.put("ZGROUPID", getGroupId(json));
        values.put("ZIDENTIFIER", json.optString("identifier"));
        values.put("ZSMTOKEN", json.optString("smooch_token"));
        values.put("ZBOOKINGSTATUS", json.optString("booking_status"));
        values.put("ZROLE", StringUtils.defaultIfEmpty(json.optString("role"), "traveler"));

        // zjson is replaced outright by the trimmed object from buildVoyageJson, whereas
        // updateVoyageFromJson merges into the stored copy.
        values.put("zjson",buildVoyageJson(json).toString());

        org.json.JSONArray safetyScores=json.optJSONArray("safety_scores");
        // Stores 1 only when safety_scores is present and safetyScores.length() is above zero;
        // otherwise 0. hasSafetyScores reads this column.
        values.put("ZHASSAFETYSCORES", (safetyScores!=null && safetyScores.length()>0) ? 1:0);

        // The update count is ignored. If no row has this id nothing is inserted, yet the group
        // save and the journal update below still run.
        d.update("ZVOYAGE", "zidmtrip="+idmtrip, values);

        GroupInfo.saveGroupFromJson(json.optJSONArray("group_infos"), -1, true, true,d);

        Journal.updateMainForVoyage(idmtrip, d);
    }

    /**
     * Builds the subset of server keys kept in zjson for later reads by readVoyageDetails,
     * getMainVoyageFlightInfo and shouldPromptBooking. Missing strings become "" and missing
     * booleans false through the org.json opt defaults, while missing arrays are left out because
     * put removes a key given null.
     */
    private static JSONObject buildVoyageJson(JSONObject json) throws JSONException {
        JSONObject result=new JSONObject();

        result
                .put("voyage_type",json.optString("voyage_type"))
                .put("has_journal",json.optBoolean("has_journal"))
                .put("mobile_header_pictures",json.optJSONArray("mobile_header_pictures"))
                .put("trip_information_documents",json.optJSONArray("trip_information_documents"))
                .put("manage_allow_travellers_tracking",json.optBoolean("manage_allow_travellers_tracking"))
                .put("prompt_travellers_before_tracking_gps", json.optBoolean("prompt_travellers_before_tracking_gps"))
                .put("user_can_edit_destination_itinerary", json.optBoolean("user_can_edit_destination_itinerary"))
                .put("user_can_manage_flight",json.optBoolean("user_can_manage_flight"))
                .put("user_can_online_check_in",json.optBoolean("user_can_online_check_in"))
                .put("manage_flight_location",json.optString("manage_flight_location"))
                .put("manage_flight_website",json.optString("manage_flight_website"));

        result
                .put("is_tour_leader",json.optBoolean("is_tour_leader"))
                .put("smooch_token",json.optString("smooch_token"))
                .put("group_id", getGroupId(json))
                .put("is_tour_leader", json.optBoolean("is_tour_leader"))
                .put("public_url", json.optString("public_url"))
                .put("identifier", json.optString("identifier"))
                .put("description",json.optString("description"))
                .put("menu_items",json.optJSONArray("menu_items"))
                .put("group_infos",json.optJSONArray("group_infos"))
                .put("creator_id",json.optInt("creator_id"))
                .put("role", StringUtils.defaultIfEmpty(json.optString("role"), "traveler"));
        return result;
    }

    /**
     * Deletes the destinations of the voyage related to the specified identifier, along with the
     * guides and airport data that no other active voyage uses.
     *
     * @param removeVoyage when true the voyage row is deleted too, otherwise it is marked for update.
     * @return always true.
     */
    public static boolean deleteVoyage(int idmtrip, boolean removeVoyage, Database d) {
        // Every failure in the steps below is logged and swallowed, and the method still returns
        // true.
        Cursor cursor=null;
        try {
            //delete the files related to the voyage, these files have no more offline components related to any other voyage
            StringBuilder condition=new StringBuilder()
                    .append(" AND ( ")
                    .append(" ifnull(ZVOYAGE.zenddate,-1) < 1 ")
                    .append(" or ")
                    .append(" ifnull(ZVOYAGE.zstartdate,-1) < 1 ")
                    .append(" or ")
                    .append("ZVOYAGE.zenddate >= ")
                    .append(getOneDayAgoSql())
                    .append(")");

            // group_concat wraps each sku in single quotes ('''' is one escaped quote) and joins
            // the skus with commas, giving text such as 'abc','xyz_airport'. The first branch
            // takes the guide skus of this voyage's non-flight destinations that no other active
            // voyage's non-flight destination uses. UNION removes duplicates across the branches.
            String query=
                    " SELECT  group_concat( '''' || sku || '''' ) "
                    + " from( "
                    //get all guides products linked with the travel to delete that have no other travel linked to them
                    + " select distinct zdestinations.zguidesku as sku"
                    + " from zvoyage left join zdestinations on zdestinations.zvoyageid=zvoyage.zidmtrip " //not yet deleted
                    + " where  "
                    + " zvoyage.zidmtrip= "+idmtrip
                    + " and "
                    + " ifnull(zdestinations.ztransport_type,'') != 'Plane' "
                    + " and "
                    + " ifnull(zdestinations.ztransport_type,'') != 'Private Flight' "
                    + " and ifnull(zdestinations.zguidesku,'')!=''  "
                    + " and zdestinations.zguidesku not in ( "
                            + " select distinct "
                            + " zdestinations.zguidesku "
                            + " from zvoyage "
                            + " left join zdestinations on zdestinations.zvoyageid=zvoyage.zidmtrip "
                            + " where  "
                            + " zvoyage.zidmtrip!= "+idmtrip
                            + condition
                            + " and ifnull(zdestinations.zguidesku,'')!='' "
                            + " and  ifnull(zdestinations.ztransport_type,'') !=  'Plane' "
                            + " and  ifnull(zdestinations.ztransport_type,'') !=  'Private Flight' "
                    + " ) "

                    //get airports not linked with any other active travel
                    + " union "
                    + "   select distinct LOWER(zdestinations.zdeparture_iata) || '_airport' "
                        + " as sku "
                        + " from zvoyage "
                        + " left join zdestinations on zdestinations.zvoyageid=zvoyage.zidmtrip "
                        + " where zvoyage.zismain=1 "
                        + " and  ifnull(zdestinations.ztransport_type,'')  "
                                + " in "
                                + " ( "
                                + " 'Plane' "
                                + " , "
                                + " 'Private Flight' "
                                + ") "
                        + " and zdestinations.zdeparture_iata not in ( "
                                + " select distinct zdestinations.zdeparture_iata "
                                + " from zvoyage "
                                + " left join zdestinations on zdestinations.zvoyageid=zvoyage.zidmtrip "
                                + " where  zvoyage.zismain!=1 "
                                + " and ifnull(zdestinations.zdeparture_iata,'')!='' "
                                + condition
                                + " and  ifnull(zdestinations.ztransport_type,'')  "
                                    + " in "
                                    + " ( "
                                    + " 'Plane' "
                                    + " , "
                                    + " 'Private Flight' "
                                    + ") "
                        +")"
                    +" union "
                        + "   select distinct LOWER(zdestinations.zarrival_iata) || '_airport' "
                        + "    as sku "
                        + " from zvoyage "
                        + " left join zdestinations on zdestinations.zvoyageid=zvoyage.zidmtrip "
                        + " where zvoyage.zismain=1 "
                        + " and  ifnull(zdestinations.ztransport_type,'')  "
                        + "   in "
                        + " ( "
                        + " 'Plane' "
                        + " , "
                        + " 'Private Flight' "
                        + ") "
                        + " and zdestinations.zarrival_iata not in ( "
                                + " select distinct zdestinations.zarrival_iata "
                                + " from zvoyage "
                                + " left join zdestinations on zdestinations.zvoyageid=zvoyage.zidmtrip "
                                + " where  zvoyage.zismain!=1 "
                                + condition
                                + " and ifnull(zdestinations.zarrival_iata,'')!='' "
                                + " and  ifnull(zdestinations.ztransport_type,'')  in "
                                + " ( "
                                + " 'Plane' "
                                + " , "
                                + " 'Private Flight' "
                                + ") "
                        +")"
                    +")";
            // The two airport branches select from the main row (zismain=1) rather than from
            // idmtrip. Each takes the lower-cased departure or arrival IATA code of a Plane or
            // Private Flight destination, plus the suffix _airport, when no active non-main
            // voyage's flight shares that code; for example, CDG becomes cdg_airport. The query
            // has to run before ZDESTINATIONS is cleared below, because every branch joins on
            // those rows.
            cursor=d.rawQuery(query, (String[]) null);
            if (cursor!=null && cursor.moveToFirst()) {
                Context context=d.context;
                String guides=cursor.getString(0);
                // A null or empty list, as when every guide is still shared, skips both
                // GuideQueries.deleteGuides and the file removal.
                if (!StringUtils.isEmpty(guides)) {
                    AppPreferences.getInstance(context);

                    //remove the guides
                    GuideQueries.deleteGuides(guides,d);

                    //remove the guide files
                    FileStorage fs=FileStorage.getInstance(context);
                    File base=new File(fs.getRootPath()+"/");
                    base.mkdirs();
                    // The quoted list has already gone to GuideQueries.deleteGuides in that form;
                    // the quotes are stripped only here, before splitting on commas. Example:
                    // 'abc','xyz_airport' becomes abc and xyz_airport.
                    guides=guides.replace("'","");
                    String[] liste_guides=guides.split(",");

                    // For each code, both the file at fs.getFilePath and the folder at
                    // fs.getFolderPath are removed. The delete results are not checked, so a code
                    // with nothing on disk passes through silently.
                    for (String guideCode:liste_guides) {
                        File file=new File(fs.getFilePath(guideCode));
                        file.delete();

                        File folder=new File(fs.getFolderPath(guideCode));
                        FileUtils.delete(folder);
                    }
                }
            }

            // Destinations of this voyage are removed after the cleanup, even when the sku query
            // returned nothing.
            d.delete("ZDESTINATIONS", "zvoyageid="+idmtrip);

            // When removeVoyage is false, the row is kept but zshouldupdate is set to 1 and both
            // timestamps to -1. getVoyageTimestamps then reports -1 for them, as for a voyage
            // never timestamped, and readVoyageDetails sets isSelected from zshouldupdate.
            if (removeVoyage) {
                d.delete("ZVOYAGE", "zidmtrip="+idmtrip);
            } else {
                ContentValues v=new ContentValues();
                v.put("zshouldupdate", "1");
                v.put("ZUSERUPDATE", -1);
                v.put("ZTIMESTAMP", -1);
                d.update("ZVOYAGE", "zidmtrip="+idmtrip, v);
            }
        } catch (Throwable error) {
            ErrorLogger.log(error, false);
        } finally {
            CursorUtils.close(cursor);
        }
        return true;
    }

    /**
     * Resets the user ship stop position of the main voyage.
     */
    public static boolean clearUserShipStop(Database d) {
        boolean result=false;
        ContentValues values=new ContentValues();
        try {
            // -500 lies outside every valid latitude and longitude, so the stored point cannot be
            // a real position, and an expiration of -1 is written alongside. readVoyageDetails
            // copies these columns only when the voyage has both dates.
            values.put("ZUSERSHIPSTOPLON",-500.0);
            values.put("ZUSERSHIPSTOPLAT",-500.0);
            values.put("ZUSERSHIPSTOPEXPIRATION",-1);

            result = d.update("ZVOYAGE", "ZVOYAGE.zismain=1", values)>0;
        } catch (Throwable error) {
            ErrorLogger.log(error, false);
        } finally {
            values.clear();
        }
        return result;
    }

    /**
     * Returns the identifier associated to the active voyage.
     */
    public static int getMainVoyageId(Database d) {
        // Returns -1 when no main row exists or the query fails.
        int result=-1;
        Cursor cursor=null;
        String query=" SELECT zidmtrip "
                +" FROM ZVOYAGE "
                +" WHERE  zvoyage.zismain=1 ";
        try {
            cursor=d.rawQuery(query, (String[]) null);
            if (cursor!=null && cursor.moveToFirst()) result=cursor.getInt(0);
        } catch (Throwable error) {
            ErrorLogger.log(error, false);
        } finally {
            CursorUtils.close(cursor);
        }
        return result;
    }

    /**
     * Queries the plane information set upon each destination.
     */
    public static ArrayList<Flight> appendFlightDestinations(ArrayList<Flight> flights,Database d) {
        d.getClass().getName();
        new Tracer();
        Context context=d.context;

        // One formatter from DateFormats.dateTimeFormat is shared by every Flight built in the
        // loop.
        final SimpleDateFormat sdf= DateFormats.dateTimeFormat();
        // Only the main voyage's Plane destinations that have both departure and arrival IATA
        // codes qualify. Private Flight rows are not matched here, although deleteVoyage groups
        // them with Plane. Rows come in itinerary order: by day, then by start date.
        String dest=" select " +
                "zdestinations.zvisits as ZDEST_ZVISITS " +
                ",zdestinations.zidmtrip as ZDS_ZIDM " +
                " from zvoyage " +
                " left join zdestinations on zdestinations.zvoyageid=zvoyage.zidmtrip " +
                " where " +
                " zvoyage.zismain=1 " +
                " and zdestinations.ztransport_type= ? " +
                " and ifnull(zdestinations.ZDEPARTURE_IATA,'')!=''" +
                " and ifnull(zdestinations.ZARRIVAL_IATA,'')!=''" +
                " order by " +
                " zdestinations.zday asc,zdestinations.zstartdate asc ";

        String[] condition=new String[]{"Plane"};

        Cursor cursor=null;
        try {
            cursor=d.rawQuery(dest, condition);
            JSONObject json;
            // Each row's zvisits JSON builds one Flight. Rows with empty zvisits and flights whose
            // hidden flag is set are skipped. A JSON parse failure ends the loop, but flights
            // added before it stay in the list, which is the same list that was passed in and is
            // returned.
            while (cursor!=null && cursor.moveToNext()) {
                String string=Database.getString(cursor,"ZDEST_ZVISITS");
                if(!StringUtils.isEmpty(string)) {
                    json=new JSONObject(string);
                    Flight flight=new Flight(
                            Database.getInt(cursor, "ZDS_ZIDM"),
                            json,
                            sdf,
                            context);
                    if(!flight.hidden) flights.add(flight);
                }
            }
        } catch (Throwable error) {
            ErrorLogger.log(error, false);
        } finally {
            CursorUtils.close(cursor);
        }
        return flights;
    }

    /**
     * @return the name of the travel.
     */
    public static String getMainVoyageName(Database d) {
        // Returns null when there is no main row or on failure; the column is read by index, so
        // the alias plays no part.
        String result=null;
        Cursor cursor=null;
        try {
            cursor=d.rawQuery(" SELECT "
                    +" ZNAME as ZVOYAGE_ZNAME"
                    +" FROM ZVOYAGE "
                    +" WHERE zvoyage.zismain=1 ", (String[]) null);
            if(cursor!=null && cursor.moveToFirst()) result= cursor.getString(0);
        } catch (Throwable error) {
            ErrorLogger.log(error, false);
        } finally {
            CursorUtils.close(cursor);
        }
        return result;
    }

    public static boolean handleLoginResult(ApiResponse<?> response, BaseMtripActivity activity) {
        // The response examined is the one ActivityService stores for the application context, not
        // the response argument; the argument only receives the result code. Returns false when
        // activity is null or finishing.
        boolean userHasBeenLogged=false;
        if(activity!=null && !activity.isFinishing()) {
            ApiResponse apiResponse= ActivityService.getResponse(activity.getApplicationContext());
            // Code 203 returns false and leaves response untouched. A success with non-empty
            // string data syncs the voyages and sets 220. An offline response sets 505 and still
            // returns true. Any other state returns false.
            if(apiResponse!=null && apiResponse.code== 203) {
                userHasBeenLogged=false;
            } else if(apiResponse!=null && apiResponse.isSuccess() && !StringUtils.isEmpty((String)apiResponse.data)) {
                try {
                    JSONObject jsonObject=new JSONObject(
                                    (String) apiResponse.data
                            );
                    // If the JSON parse or VoyageSync.syncVoyages throws, the exception is logged
                    // and the assignments below are skipped, so the code stays unchanged and false
                    // is returned.
                    VoyageSync.syncVoyages(jsonObject,activity,activity.getApplicationContext());

                    response.code=220;

                    userHasBeenLogged=true;
                } catch (Exception exception) {
                    ErrorLogger.log(exception, false);
                }
            } else if(apiResponse!=null && apiResponse.isOffline()) {
                response.code=505;
                userHasBeenLogged=true;
            }
        }
        return userHasBeenLogged;
    }

    /**
     * The comparison ignores case. Example: "Confirmed" and an empty status give true; "pending"
     * gives false.
     */
    public static boolean isBookingConfirmedOrEmpty(String bookingStatus) {
        return StringUtils.isEmpty(bookingStatus)
                || "confirmed".equalsIgnoreCase(bookingStatus);
    }

    public static ItineraryDay getMainVoyageDetails(boolean includeCurrentAccountPicture,
                                                    boolean includeFlightLinkedStatus, Database d) {
        // Builds one row for the main voyage with aliased columns that readVoyageDetails reads by
        // name. Returns null when there is no main row, or when the query or readVoyageDetails
        // throws, which is logged.
        ItineraryDay result=null;
        Cursor cursor=null;
        d.getClass().getName();
        new Tracer();
        try {
            // The ancillary subqueries and bookingSqlColumn are correlated on zvoyage, so they
            // only work once FROM ZVOYAGE is appended below. ZVOYAGE_HAS_CRUISE is 1 when a
            // destination has a positive ZCRUISEID or the transport type cruise_type.
            StringBuilder query=new StringBuilder(" SELECT  "
                    +" ZSTARTDATE as ZVOYAGE_ZSTARTDATE "
                    +" , ZENDDATE as ZVOYAGE_ZENDDATE "
                    +" , ZNAME as ZVOYAGE_ZNAME "
                    +" , ZIDMTRIP as ZVOYAGE_ZIDMTRIP "
                    + " , zjson as ZZVOYAGEJSON "
                    + " , ZDESCRIPTION as ZVOYAGE_ZDESCRIPTION "
                    + " , ZVOYAGE.ZUSERSHIPSTOPEXPIRATION as  ZVOYAGE_ZEXPIRATION "
                    + " , ZVOYAGE.ZUSERSHIPSTOPLAT as  ZVOYAGE_ZSHIPLAT "
                    + " , ZVOYAGE.ZUSERSHIPSTOPLON as  ZVOYAGE_ZSHIPLON "
                    + " , ZVOYAGE.zgroupid  as ZVOYAGE_ZGROUPID  "
                    + " , zvoyage.ZSHOULDUPDATE as ZVOYAGE_ZSHOULDUPDATE "
                    + " , zvoyage.ZTRAVELTYPE as ZVOYAGE_ZTRAVELTYPE "
                    + " , zvoyage.ZROLE as ZVOYAGE_ZROLE "
                    + " , ZVOYAGE.ZBOOKINGSTATUS as ZVOYAGE_ZBOOKINGSTATUS "
                    +" , zvoyage.ZIDENTIFIER as ZVOYAGE_IDENTIFIER "
                    + " , zvoyage.ZSMTOKEN as ZVOYAGE_SMTOKEN"
                    +","+onlineSqlCondition()
                    +","+bookingSqlColumn()
                    +","+AncillaryInfo.buildGroupAncillaryIdSubquery("create_new_voyage")+" as HAS_CREATE_TRAVEL"
                    +","+AncillaryInfo.buildGroupAncillaryIdSubquery("itinerary_map")+" as itinerary_map"
                    +","+AncillaryInfo.buildGroupAncillaryIdSubquery("satisfaction_survey")+" as ZANCIDASATIS"
                    +", (select DEST.z_pk from zdestinations DEST  where  DEST.zvoyageid=zvoyage.zidmtrip  and (DEST .ZCRUISEID>0 or ifnull(DEST .Ztransport_type,'')=='cruise_type' ) limit 1 )>0  as ZVOYAGE_HAS_CRUISE"
                    // the guide, card, download, share and chat columns as the grouped destinations select them; download_data in
                    // the form readAncillaryFromColumn splits
                    +", (select DEST.z_pk from zdestinations DEST  where DEST.zvoyageid=zvoyage.zidmtrip  and ifnull(DEST.zguidesku,'')!=''  and DEST.zguidesku not like 'ghost_city' limit 1 )  as ZVOYAGE_ZHAS_AT_LEASE_ONE_GUIDE"
                    +", (select zdestinations.zidmtrip as idmtrip       from zdestinations where ZHASVC=1  and ZISACCOMMODATION!=1 and zdestinations.zvoyageid=zvoyage.zidmtrip  union select ZACCOMMODATION.zidmtrip as idmtrip   from ZACCOMMODATION where ZHASVC=1  and ZACCOMMODATION.zvoyageid=zvoyage.zidmtrip limit 1 )  as ZVOYAGE_ZHAS_AT_LEASE_ONE_VC"
                    +", (select DEST.z_pk from zdestinations DEST  where DEST.zvoyageid=zvoyage.zidmtrip  and ifnull(DEST.zguidesku,'')!=''  limit 1 )  as ZVOYAGE_ZHAS_AT_LEASE_ONE_GUIDE_2"
                    +","+AncillaryInfo.buildGroupAncillaryDetailSubquery("download_data")+" as download_data"
                    +","+AncillaryInfo.buildGroupAncillaryIdSubquery("share_voyage")+" as share_voyage"
                    +","+AncillaryInfo.buildGroupAncillaryIdSubquery("special_users_access_chat")+" as special_users_access_chat");

            // The group info column is added only on request. readVoyageDetails checks for it by
            // index and expects four parts joined by ---###---: a name, a number passed to
            // GroupInfo, a picture URL, and an integer flag.
            if(includeCurrentAccountPicture){
                AppPreferences prefs=AppPreferences.getInstance(d.context);
                int currentAccountId=prefs.getAccount(d.context).id;
                query.append(" , ")
                        .append(" ( ")
                        .append(DestinationQueries.buildGroupInfoSql(currentAccountId))
                        .append(" ) ")
                        .append(" as ")
                        .append("  ZVOYAGE_ZGROUPINFO_DATA ");

            }

            String digest="";
            // When requested, three columns are added. share_flight_status carries the ancillary
            // detail. ZHAS_AT_LEASE_ONE_FLIGHT requires a linked Plane destination whose end,
            // divided by 1000 to seconds, is not yet past. ZHASSHAREFLIGHTSTATUS requires the
            // voyage to end no earlier than one day ago and the share_flight_status ancillary to
            // exist. Example: a linked flight ending in ten minutes still counts.
            if(includeFlightLinkedStatus) {
                //check if there's at least one flight linked to the voyage
                String lsql=AncillaryInfo.buildGroupAncillaryDetailSubquery("share_flight_status");
                digest=" , "
                        +lsql
                        +" as share_flight_status"
                        +" "

                        +", (select DEST.z_pk from zdestinations DEST "
                        +" where DEST.zvoyageid=zvoyage.zidmtrip "
                        +" and DEST.ztransport_type='Plane' "
                        +" and ifnull(DEST.ZISLINKED,-1)=1"

                        +" and DEST.ZENDDATE / 1000 "
                        +" >= abs(strftime('%s', datetime('now') ) ) "
                        +" limit 1 ) "
                        +" as ZHAS_AT_LEASE_ONE_FLIGHT"
                        +","+
                        " ( ZVOYAGE.zenddate>=  "+getOneDayAgoSql()+" and "

                        +  AncillaryInfo.buildGroupAncillaryIdSubquery("share_flight_status")+" "
                        +" >0 "
                        +" "
                        + " ) "
                        + "as ZHASSHAREFLIGHTSTATUS";

            }


            // digest is empty unless flight columns were requested, so the query ends with FROM
            // ZVOYAGE WHERE zismain=1 either way.
            query.append(digest)
                    .append(" FROM ZVOYAGE ")
                    .append(" WHERE zvoyage.zismain=1 ");

            cursor=d.rawQuery(query.toString(), (String[]) null);
            if (cursor!=null && cursor.moveToFirst()) {
                result=readVoyageDetails(d.context,cursor);
            }
        } catch (Throwable error) {
            ErrorLogger.log(error, false);
        } finally {
            CursorUtils.close(cursor);
        }
        return result;
    }

    /**
     * Yields the column ZISONLINE, which is 1 when the row ended before one day ago, or when its
     * group has a download_data ancillary and ZISOFFLINE is 0 or null. With AND binding tighter
     * than OR, the ZISOFFLINE test applies only to the ancillary branch. Example: a trip that
     * ended two days ago is online whatever ZISOFFLINE holds. It names ZVOYAGE without an alias,
     * so it fits only queries over that table.
     */
    public static String onlineSqlCondition() {
        String condition=" ( ZVOYAGE.zenddate< " + getOneDayAgoSql();
        return condition+ " or "+ AncillaryInfo.buildGroupAncillaryIdSubquery("download_data")
                +" >0 "
                + " and  ifnull(zvoyage.ZISOFFLINE,0)==0 "
                +" )  "
                + " as ZISONLINE";
    }

    /**
     * ZHAS_BOOKING holds the zancillary id of the first booking-type group ancillary for the row's
     * group, or null; readVoyageDetails treats a positive value as having a booking.
     */
    public static String bookingSqlColumn() {
        return " ("+ bookingCountSubquery() +" ) as ZHAS_BOOKING ";
    }

    public static ItineraryDay readVoyageDetails(Context context,Cursor cursor) throws Exception {
        // Turns the cursor's current row into an ItineraryDay; the caller must position the cursor
        // first. Columns looked up through getColumnIndex are optional and skipped when absent,
        // which lets getMainVoyageDetails and getMainVoyageDetailsBasic share this reader despite
        // selecting different columns.
        ItineraryDay day=new ItineraryDay();
        day.role=Database.getString(cursor, "ZVOYAGE_ZROLE");
        day.bookingStatus=Database.getString(cursor,"ZVOYAGE_ZBOOKINGSTATUS");
        day.subtitle=Database.getString(cursor, "ZVOYAGE_IDENTIFIER");
        day.reference=Database.getString(cursor, "ZVOYAGE_SMTOKEN");
        long startTime=Database.getLong(cursor, "ZVOYAGE_ZSTARTDATE");
        long endTime=Database.getLong(cursor, "ZVOYAGE_ZENDDATE");

        // useOfflineMap follows the cruise column and later prevents isPinned from being set.
        int offlineMapIndex=cursor.getColumnIndex("ZVOYAGE_HAS_CRUISE");
        if (offlineMapIndex!=-1) {
            day.useOfflineMap=cursor.getInt(offlineMapIndex)==1;
        }

        // Dates, ship stop and expiry are filled only when both dates are above 1. The dates pass
        // through DateUtils.shiftByOffset with true first. A voyage missing either date leaves
        // day.dates, day.offlineMap and day.offlineMapExpiry untouched.
        if(startTime>1 && endTime>1) {
            day.dates=new Date[]{
                    new Date(DateUtils.shiftByOffset(startTime, true)),
                    new Date(DateUtils.shiftByOffset(endTime,true)),
            };

            // The stored ship stop is copied as-is, including the -500 values written by
            // clearUserShipStop.
            day.offlineMap=new org.mapsforge.a.a.a_2(
                    Database.getDouble(cursor,"ZVOYAGE_ZSHIPLAT"),
                    Database.getDouble(cursor,"ZVOYAGE_ZSHIPLON"));

            day.offlineMapExpiry = Database.getLong(cursor, "ZVOYAGE_ZEXPIRATION");
        }
        day.name=Database.getString(cursor, "ZVOYAGE_ZNAME");
        day.voyageId=Database.getInt(cursor, "ZVOYAGE_ZIDMTRIP");
        // showAboutTrip depends only on a non-empty description. isSelected is true only when
        // zshouldupdate is 1, the value deleteVoyage writes when it keeps a row.
        day.showAboutTrip= !StringUtils.isEmpty(Database.getString(cursor, "ZVOYAGE_ZDESCRIPTION"));
        day.isSelected=Database.getInt(cursor,"ZVOYAGE_ZSHOULDUPDATE")==1;
        boolean hasBooking=Database.getInt(cursor,"ZHAS_BOOKING")>0;

        int checkIndex=cursor.getColumnIndex("ZANCIDASATIS");
        // This is the first pass of isLocked: the booking must be confirmed or empty, the role
        // must not be general per ItemDetails.isGeneralRole, and the satisfaction_survey column
        // must be present and non-empty. When zjson is present the lock is narrowed further below;
        // with no zjson this value stands.
        day.isLocked= isBookingConfirmedOrEmpty(day.bookingStatus)
                && !ItemDetails.isGeneralRole(day.role)
                && checkIndex!=-1
                && !StringUtils.isEmpty(cursor.getString(checkIndex));

        day.groupId=Database.getInt(cursor, "ZVOYAGE_ZGROUPID");
        day.canCreateTravel=Database.getInt(cursor,"HAS_CREATE_TRAVEL")>0;
        day.isDismissed=Database.getInt(cursor,"share_voyage")>0;
        // isDismissed and isHighlighted come from the share_voyage and special_users_access_chat
        // columns and are passed to filterActions below as well.
        day.isHighlighted=Database.getInt(cursor,"special_users_access_chat")>0;

        String json= Database.getString(cursor, "ZZVOYAGEJSON");
        if(!StringUtils.isEmpty(json)) {
            // The zjson parse can throw. readVoyageDetails declares throws Exception, so the
            // calling query methods log the error and return null.
            JSONObject source=new JSONObject(json);

            day.setServices(source.optJSONArray("trip_information_documents"));

            //get the header pictures
            day.setImages(source.optJSONArray("mobile_header_pictures"));

            /** read the group contact details*/
            int containsTourLeaderInfo=0;
            // Only a string that splits into exactly four parts is used. Example:
            // name---###---12---###---url---###---1 gives GroupInfo 12 and flag 1. The trip is
            // assigned only when day.hasActiveImages() is false, while the flag is read either
            // way. A non-numeric second or fourth part throws NumberFormatException out of this
            // method.
            checkIndex = cursor.getColumnIndex("ZVOYAGE_ZGROUPINFO_DATA");
            if(checkIndex!=-1) {
                String all=cursor.getString(checkIndex);
                if(!StringUtils.isEmpty(all)){
                    String[] row=all.split("---###---");
                    if(row.length==4){
                        if(!day.hasActiveImages()) {
                            day.trip=new GroupInfo(Integer.valueOf(row[1]));
                            day.trip.name=row[0];
                            day.trip.pictureUrl=row[2];
                        }
                        containsTourLeaderInfo=Integer.valueOf(row[3]);
                    }
                }
            }

            // After day.readSettings(source), isLocked stays true only when day.accountId is at
            // most 0 or differs from AppPreferences.getAccountShareId.
            day.readSettings(source);
            day.isLocked = day.isLocked
                    &&
                    (day.accountId<=0 || day.accountId!=AppPreferences.getAccountShareId(context));

            boolean showGroupFeatures= containsTourLeaderInfo==1;

            // filterActions receives the booking flag, the group-features flag (fourth group info
            // part equal to 1), whether a guide and a VC exist, isDismissed, a constant true, the
            // menu_items array from zjson and isHighlighted. The first guide column excludes
            // ghost_city skus.
            day.filterActions(hasBooking,
                    showGroupFeatures,
                    Database.getInt(cursor,"ZVOYAGE_ZHAS_AT_LEASE_ONE_GUIDE")>0,
                    Database.getInt(cursor,"ZVOYAGE_ZHAS_AT_LEASE_ONE_VC")>0,
                    day.isDismissed,
                    true,
                    source.optJSONArray("menu_items"),
                    day.isHighlighted,
                    context);

            day.travelType=Database.getString(cursor,"ZVOYAGE_ZTRAVELTYPE");
        }


        // checkInWindow requires a destination with any guide sku (this second guide column does
        // not exclude ghost_city) and a confirmed or empty booking. readAncillaryFromColumn then
        // reads the download_data detail column.
        checkIndex = cursor.getColumnIndex("ZVOYAGE_ZHAS_AT_LEASE_ONE_GUIDE_2");
        boolean hasPaidAccess=checkIndex!=-1 && cursor.getInt(checkIndex)>0;
        if(hasPaidAccess && isBookingConfirmedOrEmpty(day.bookingStatus)){
            day.checkInWindow= AncillaryInfo.readAncillaryFromColumn(
                    "download_data",
                    cursor,
                    context);
        }

        // ZISONLINE is selected only by getMainVoyageDetails. When present, it also sets the
        // global offline mode through AppSettings.setOfflineMode, so the basic variant leaves that
        // setting alone.
        checkIndex = cursor.getColumnIndex("ZISONLINE");
        if (checkIndex!=-1) {
            day.isVisible=cursor.getInt(checkIndex)==1;
            AppSettings.setOfflineMode(day.isVisible);
        }

        checkIndex = cursor.getColumnIndex("ZHASSHAREFLIGHTSTATUS");
        // departureWindow needs a positive share flag, a confirmed or empty booking and a linked
        // flight that has not ended; without the flight columns it stays unset.
        if (checkIndex!=-1 && cursor.getInt(checkIndex)>0 && isBookingConfirmedOrEmpty(day.bookingStatus)) {
            boolean hasFlight=false;
            int index = cursor.getColumnIndex("ZHAS_AT_LEASE_ONE_FLIGHT");
            if (index!=-1) hasFlight=cursor.getInt(index)>0;
            if(hasFlight) {
                day.departureWindow=AncillaryInfo.readAncillaryFromColumn("share_flight_status",cursor,context);
            }
        }

        // create_events, import_calendar_events and email_forwarding are selected only by
        // getMainVoyageDetailsBasic.
        day.isSelectable=Database.getInt(cursor,"create_events")>0;
        day.isExpanded=Database.getInt(cursor,"import_calendar_events")>0;
        // isPinned stays false for cruise voyages even when the itinerary_map ancillary exists.
        day.isPinned= !day.useOfflineMap && Database.getInt(cursor,"itinerary_map")>0;

        day.arrivalWindow= AncillaryInfo.readAncillaryFromColumn("ZANCIDAADDTOITI",cursor,context);
        // isShareable is computed only when an arrival window was read. It needs the current time
        // to be at or before the raw end date in milliseconds, not the shifted one used for
        // day.dates, and a positive window id.
        if(day.arrivalWindow !=null) {
            day.isShareable= Calendar.getInstance().getTimeInMillis()<=endTime
                    && day.arrivalWindow.id>0;
        }

        day.isCollapsed=Database.getInt(cursor, "email_forwarding")>0;

        return day;
    }


    /**
     * Correlated on the outer zvoyage.zgroupid. The LEFT JOIN matches the ancillary on both its id
     * and its custom flag, and the type filter keeps only the nine listed types, so an unmatched
     * ancillary row fails the type test. limit 1 makes it return one id or null.
     */
    private static String bookingCountSubquery() {
        StringBuilder where=new StringBuilder()
                .append(" select ")
                .append("zancillary.zidmtrip ")
                    .append(" from ")
                .append("zgroupancillary ")
                    .append(" left join ")
                .append("zancillary on zancillary.zidmtrip=ZGROUPANCILLARY.zancillary " +
                        "and zancillary.ZISCUSTOM=ZGROUPANCILLARY.ZANCILLARYISCUSTOM ")

                .append(" where ")

                //the current voyage
                .append(" zgroupancillary.zgroupid=zvoyage.zgroupid")
                    .append(" "+ " and ")
                .append(" zancillary.ztype in(")
                .append(" 'flights',\n" +
                        " 'accommodation',\n" +
                        " 'car_rental',\n" +
                        " 'airport_transfer',\n" +
                        " 'insurance',\n" +
                        " 'visa',\n" +
                        " 'train',\n" +
                        " 'airport_lounge',\n" +
                        " 'others'")
                .append(") limit 1 ");

        return where.toString();
    }

    public static ItineraryDay getMainVoyageDetailsBasic(Database d) {
        // Lighter counterpart of getMainVoyageDetails: the same base columns plus the booking
        // column and three calendar and email ancillary flags, without the online, cruise, guide,
        // group info, flight and most other ancillary columns, so readVoyageDetails skips those
        // branches. Returns null with no main row or after a logged failure.
        ItineraryDay result=null;
        Cursor cursor=null;
        d.getClass().getName();
        new Tracer();
        try {
            StringBuilder query=new StringBuilder(" SELECT  "
                    +" ZSTARTDATE as ZVOYAGE_ZSTARTDATE "
                    +" , ZENDDATE as ZVOYAGE_ZENDDATE "
                    +" , ZNAME as ZVOYAGE_ZNAME "
                    +" , ZIDMTRIP as ZVOYAGE_ZIDMTRIP "
                    + " , zjson as ZZVOYAGEJSON "
                    + " , ZDESCRIPTION as ZVOYAGE_ZDESCRIPTION "
                    + " , ZVOYAGE.ZUSERSHIPSTOPEXPIRATION as  ZVOYAGE_ZEXPIRATION "
                    + " , ZVOYAGE.ZUSERSHIPSTOPLAT as  ZVOYAGE_ZSHIPLAT "
                    + " , ZVOYAGE.ZUSERSHIPSTOPLON as  ZVOYAGE_ZSHIPLON "
                    + " , ZVOYAGE.zgroupid  as ZVOYAGE_ZGROUPID  "
                    + " , zvoyage.ZSHOULDUPDATE as ZVOYAGE_ZSHOULDUPDATE "
                    + " , zvoyage.ZTRAVELTYPE as ZVOYAGE_ZTRAVELTYPE "
                    + " , zvoyage.ZROLE as ZVOYAGE_ZROLE "
                    + " , zvoyage.ZBOOKINGSTATUS as ZVOYAGE_ZBOOKINGSTATUS "
                    +" , zvoyage.ZIDENTIFIER as ZVOYAGE_IDENTIFIER "
                    + " , zvoyage.ZSMTOKEN as ZVOYAGE_SMTOKEN"
                    +","+bookingSqlColumn()

                    +","+AncillaryInfo.buildGroupAncillaryIdSubquery("import_calendar_events")+" as import_calendar_events"
                    +","+AncillaryInfo.buildGroupAncillaryIdSubquery("create_events")+" as create_events"
                    +","+AncillaryInfo.buildGroupAncillaryIdSubquery("email_forwarding")+" as email_forwarding"
            );

            query.append(" FROM ZVOYAGE ")
                    .append(" WHERE zvoyage.zismain=1 ");

            cursor=d.rawQuery(query.toString(), (String[]) null);
            if (cursor!=null && cursor.moveToFirst()) {
                result=readVoyageDetails(d.context,cursor);
            }
        } catch (Throwable error) {
            ErrorLogger.log(error, false);
        } finally {
            CursorUtils.close(cursor);
        }
        return result;
    }

    /**
     * Reads the group contacts of the main voyage.
     *
     * @return in order of appearance :
     * 1. if the group info has any contact channel
     * 2. if the voyage has a booking
     * 3. if a main voyage identifier was found
     * */
    public static boolean[] getGroupContactFlags(Database d) {
        // Uses the same group-row selection as getMainVoyageSummary: a group info row matching the
        // main voyage's positive group id, or the account's own row, with rows lacking zuser
        // first.
        String cvsql=bookingSqlColumn();
        // The LIKE tests search the ZGROUPCONTACTS text for channel keywords such as email,
        // website, sms or phone. The result is 1 on any match and 0 on none. coalesce turns a null
        // column into "", which the flag check below does not treat as 1.
        String sql=" select "
                +" coalesce( ZGROUPINFO.ZGROUPCONTACTS like '%email%' " +
                    " or ZGROUPINFO.ZGROUPCONTACTS like '%website%' " +
                    " or ZGROUPINFO.ZGROUPCONTACTS like '%whatsapp%' " +
                    " or ZGROUPINFO.ZGROUPCONTACTS like '%zendesk_chat%' " +
                    " or ZGROUPINFO.ZGROUPCONTACTS like '%zendesk_chat_account%' " +
                    " or ZGROUPINFO.ZGROUPCONTACTS like '%smooch%' " +
                    " or ZGROUPINFO.ZGROUPCONTACTS like '%sms%' " +
                    " or ZGROUPINFO.ZGROUPCONTACTS like '%phone%' " +
                    " ,'') "
                    +" , "
                    + cvsql
                    + ", zvoyage. zidmtrip "
                + " from zgroupinfo " +
                    " left join zvoyage on zvoyage.zismain=1 " +
                " where " +
                    " (zgroupinfo.zgroupid>0 " +
                            " and zgroupinfo.zgroupid=zvoyage.ZGROUPID) " +
                    " or " +
                    " zgroupinfo.zuser="+AppPreferences.getAccountShareId(d.context)+" " +
                " order by ifnull(zgroupinfo.zuser,-1) ASC " +
                " limit 1 ";

        Cursor cursor  = null;
        try {
            cursor = d.rawQuery(sql, (String[])null);
            if (cursor!= null && cursor.moveToFirst()) {
                // The third flag is the main voyage's positive id. With no main row, the LEFT JOIN
                // leaves the voyage columns null and only the account's own row can match.
                return new boolean[]{
                        cursor.getInt(0) == 1,
                        cursor.getInt(1)>0,
                        cursor.getInt(2)>0
                };
            }
        } catch (Exception e) {
            ErrorLogger.log(e, false);
        } finally {
            CursorUtils.close(cursor);
        }

        // No matching row, or a logged failure, gives three false flags rather than null.
        return new boolean[] {
                false,
                false,
                false,
        };
    }

    /**
     * Toggles the offline status of the main voyage from online to the offline mode and vice versa.
     */
    public static boolean toggleOfflineMode(Database d) {
        // On the main row, ZISOFFLINE 1 becomes 0 and anything else, null included, becomes 1. The
        // return value is whatever AppSettings.setOfflineMode(false) reports; if the update
        // throws, that call is skipped and true is returned.
        boolean result=true;

        try {
            d.execSql(" update zvoyage "
                    +" set ZISOFFLINE = "
                    +" (case "
                        +"when ZISOFFLINE==1 then 0 else 1 end) "
                    +" where "
                    +" zvoyage.zismain=1 ");
            result= AppSettings.setOfflineMode(false);

        } catch (Exception exc) {
            ErrorLogger.log(exc, false);
        }
        return result;
    }

    /**
     * Reads the flag fillVoyageValues stores. Only the value 1 counts; no main row or a failure
     * gives false.
     */
    public static boolean hasSafetyScores(Database db) {
        boolean result=false;
        Cursor cursor=null;
        try {
            cursor=db.rawQuery(" select  ZVOYAGE.ZHASSAFETYSCORES "
                    +" from ZVOYAGE "
                    + " where ZVOYAGE.zismain=1", (String[]) null);
            if (cursor!=null && cursor.moveToFirst()) result= cursor.getInt(0)==1;
        } catch (Exception error) {
            ErrorLogger.log(error, false);
        } finally {
            CursorUtils.close(cursor);
        }
        return result;
    }

    /**
     * Returns the trip list tags to show, depending on the stored voyages.
     * */
    public static LinkedList<String> getTripStatusTags(Database d) {
        // COMING_TRIP is added only after rawQuery returns, so a failing query yields an empty
        // list. Otherwise COMING_TRIP comes first and the other tags follow in fixed order.
        LinkedList<String> result=new LinkedList<>();

        final String onDateBefore=getOneDayAgoSql();
        // Same active-voyage condition as in deleteVoyage, reused by the second and third
        // subqueries.
        String condition= " AND ( " +
                    " ifnull(ZVOYAGE.zenddate,-1) < 1 " +
                    " or " +
                    " ifnull(ZVOYAGE.zstartdate,-1) < 1 " +
                    " or " +
                    "ZVOYAGE.zenddate >= "+onDateBefore+")";

        String where=" SELECT ZVOYAGE.zidmtrip ";

        // ZPASTRIP looks for a traveler-role voyage that ended before one day ago; a null zrole
        // does not match. ZHASMYTRAVELERS looks for an active voyage with a non-traveler role.
        // ZHASAPPOVER looks for an active voyage whose role is approver. Each subquery returns an
        // id or null through limit 1.
        String query=" select "+
                "   ("+
                where+
                " FROM ZVOYAGE "+
                "where "+
                "   zrole in ( ? ,?,?,?,?)"+
                " and (  " +
                " ZVOYAGE.zenddate < "+onDateBefore+
                ")" +
                " limit 1 " +
                " )  " +
                " as ZPASTRIP " +

                ", ( "+
                where+
                " FROM ZVOYAGE "+
                "where "+
                "   zrole not in ( ? ,?,?,?,?) "+condition+
                " limit 1 " +
                " )" +
                " as ZHASMYTRAVELERS "+

                ", ( "+
                where+
                " FROM ZVOYAGE "+
                "where "+
                "   zrole = ? "+ condition+
                " limit 1 " +
                " ) " +
                " as ZHASAPPOVER " +
                " ";

        // The eleven arguments match the eleven placeholders in order: five roles for the
        // past-trip subquery, the same five for the not-in subquery, then approver.
        String[] values=new String[]{
                "traveler","tour_leader","boh_watermark","principal","lead_traveler",
                "traveler","tour_leader","boh_watermark","principal","lead_traveler",
                "approver"
        };

        Cursor cursor=null;
        try {
            cursor=d.rawQuery(query, values);
            result.add("COMING_TRIP");
            if (cursor!=null && cursor.moveToFirst()) {
                if (Database.getInt(cursor,"ZPASTRIP")>0) {
                    result.add("PAST_TRIP");
                }
                if (Database.getInt(cursor,"ZHASMYTRAVELERS")>0) {
                    result.add("APPROUVER");
                }
                if (Database.getInt(cursor,"ZHASAPPOVER")>0) {
                    result.add("APPROUVAL_REQUEST");
                }
            }
        } catch (Throwable error) {
            ErrorLogger.log(error, false);
        } finally {
            CursorUtils.close(cursor);
        }
        return result;
    }

    /**
     * Sets the scheduled flag of a voyage.
     *
     * @param voyageId the voyage to update. If it is
     *                 smaller than one, we will target the main voyage.
     **/
    public static void setScheduledFlag(boolean scheduled, Database d, int voyageId) {
        // Any id above 0 targets that voyage; 0 or a negative id falls back to the main row.
        // ZISSCHEDULED receives 1 or 0, and failures are only logged.
        String where="zvoyage.zismain=1";
        if(voyageId>0)  where=" zvoyage.zidmtrip="+voyageId;
        try {
            d.execSql(" update zvoyage " +
                    "set " +
                    " ZISSCHEDULED="+(scheduled?1:0)+
                    " where "+where);
        } catch (Exception exception) {
            ErrorLogger.log(exception, false);
        }
    }

    /**
     * Tells whether the main voyage has a general role or, when ignoreConfirmed is true, a booking
     * status that is not confirmed.
     *
     * @param ignoreConfirmed when true, the booking status of the main voyage is checked too.
     * */
    public static boolean shouldPromptBooking(boolean ignoreConfirmed, Database d) {
        boolean result;

        // No main voyage, or unreadable zjson, gives false. A role from zjson that
        // ItemDetails.isGeneralRole accepts gives true. Otherwise, with ignoreConfirmed, a
        // booking_status that is neither empty nor confirmed (in any case) gives true. Example: a
        // non-general role with status pending gives true only when ignoreConfirmed is true.
        JSONObject json=getMainVoyageJson(d);
        result=json!=null
                && ItemDetails.isGeneralRole(json.optString("role"));
        if (json!=null && !result && ignoreConfirmed) {
            String status=json.optString("booking_status");
            result= ! isBookingConfirmedOrEmpty(status);
        }
        return result;
    }

    /**
     * Unlike hasAnyVoyage, any row counts whatever its id; a failure is logged and reads as false.
     */
    public static boolean hasVoyageRows(Database db) {
        boolean result=false;
        try {
            result=db.hasRows("zvoyage", null, null);
        } catch (Throwable error) {
            ErrorLogger.log(error, false);
        }
        return result;
    }

    /**
     * Returns the identifiers of the stored voyages that are not in the given list.
     *
     * @param ids the identifiers of the trips that should not be selected.
     */
    public static ArrayList<Integer> getVoyageIdsExcluding(ArrayList<Integer> ids, Database d) {
        // A null or empty ids list, per StringUtils.isEmpty, returns every stored id; otherwise
        // the StringUtils.join text is spliced inside not in (...). The try-with-resources closes
        // the cursor, and after a failure the ids collected so far are returned.
        ArrayList<Integer> result=new ArrayList<>();
        String query="select ZVOYAGE.zidmtrip from ZVOYAGE ";
        if(!StringUtils.isEmpty(ids)) {
            query+=" where "+
                    " zidmtrip not in (" + StringUtils.join(ids) +")";
        }
        try (Cursor cursor=d.rawQuery(query, (String[]) null)){
                while (cursor!=null && cursor.moveToNext()) {
                    result.add(cursor.getInt(0));
                }
        } catch (Exception exception) {
            ErrorLogger.log(exception, false);
        }
        return result;
    }


    /**
     * Queries the distinct booking statuses of the active non-traveler voyages, pending first,
     * then confirmed, then cancelled.
     */
    public static Cursor queryBookingStatuses(Database d) {
        Cursor cursor=null;
        // Groups active non-traveler voyages by status, so each status appears once. The nested
        // CASE ranks pending 1, confirmed 2, cancelled 3 and anything else 4. Matching is
        // case-sensitive, so Pending ranks 4. Returns null on failure; the caller closes the
        // cursor.
        String query="select travel.ZBOOKINGSTATUS from ZVOYAGE travel "+
                     " where "+activeBookingCondition() +
                     " group by travel.ZBOOKINGSTATUS "+
                     " order by " +
                        " case " +
                        "WHEN travel.ZBOOKINGSTATUS ='pending' THEN 1 " +
                        "else " +
                        " (case " +
                            "WHEN travel.ZBOOKINGSTATUS ='confirmed' THEN 2 " +
                            "else " +
                                " (case " +
                                    "WHEN travel.ZBOOKINGSTATUS ='cancelled' THEN 3 " +
                                    "else 4 end " +
                                ") " +
                        " end " +
                        ") " +
                        " end asc ";
        try {
            cursor= d.rawQuery(query, (String[]) null);
        } catch (Exception exception) {
            ErrorLogger.log(exception, false);
        }
        return cursor;
    }

    /**
     * Reads voyage.lock_timestamp from the JSON text and parses it in GMT with
     * DateFormats.dateTimeFormat. It then formats the result with a medium date and short time in
     * the device's default locale and time zone, and capitalises it. Empty input, an empty
     * timestamp or any logged exception gives "".
     */
    public static String formatLockTimestamp(String json) {
        String result="";
        try {
            if(!StringUtils.isEmpty(json)){
                JSONObject source=new JSONObject(json);
                JSONObject vns=source.optJSONObject("voyage");
                String date=vns.optString("lock_timestamp");
                if(!StringUtils.isEmpty(date)) {
                    SimpleDateFormat sdf= DateFormats.dateTimeFormat();
                    sdf.setTimeZone(TimeZone.getTimeZone("GMT"));

                    result = DateFormat.getDateTimeInstance(DateFormat.MEDIUM,DateFormat.SHORT) // locale-specific
                            .format(sdf.parse(date));
                    result=StringUtils.capitalize(result);
                }
            }
        } catch (Exception error) {
            ErrorLogger.log(error, false);
        }
        return result;

    }

    /**
     * The group of the main voyage as text, for the ---group--- placeholder of a link; "" when
     * there is no main voyage or it has no group.
     */
    public static String getGroupCode(Database d) {
        // Only a positive ZGROUPID is returned, as decimal text. Zero, a negative id, no main row
        // or a failure gives "".
        String result="";
        Cursor cursor=null;
        try {
            cursor=d.rawQuery("SELECT ZVOYAGE.ZGROUPID FROM ZVOYAGE WHERE zvoyage.zismain=1", (String[]) null);
            if (cursor!=null && cursor.moveToFirst() && cursor.getInt(0)>0) result=String.valueOf(cursor.getInt(0));
        } catch (Throwable error) {
            ErrorLogger.log(error, false);
        } finally {
            CursorUtils.close(cursor);
        }
        return result;
    }

    /**
     * @return true when every guide of the main voyage's destinations is downloaded (status 10).
     */
    public static boolean areGuidesLoaded(Database d) {
        // Counts the main voyage's destinations that have a guide sku whose guide is not at status
        // 10. The LEFT JOIN turns a missing ZGUIDE row into status 0, so that guide counts as not
        // loaded. A count of 0 gives true, which also holds when there is no main voyage or no
        // guide destination. A failure gives false.
        boolean result=false;
        Cursor cursor=null;
        try {
            cursor=d.rawQuery("SELECT count(*) FROM ZDESTINATIONS JOIN ZVOYAGE ON ZVOYAGE.ZIDMTRIP=ZDESTINATIONS.ZVOYAGEID"
                    +" LEFT JOIN ZGUIDE ON ZGUIDE.ZSKU=ZDESTINATIONS.ZGUIDESKU"
                    +" WHERE zvoyage.zismain=1 AND ifnull(ZDESTINATIONS.ZGUIDESKU,'')!='' AND ifnull(ZGUIDE.ZDOWNLOADSTATUS,0)!=10", (String[]) null);
            if (cursor!=null && cursor.moveToFirst()) result=cursor.getInt(0)==0;
        } catch (Throwable error) {
            ErrorLogger.log(error, false);
        } finally {
            CursorUtils.close(cursor);
        }
        return result;
    }
}
