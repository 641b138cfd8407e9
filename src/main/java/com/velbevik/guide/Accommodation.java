/*
 * Turns JSON accommodation records from a sync into stored Accommodation rows, together with their
 * tags, translations, transport options and per-day visit records. Deletion by voyage or by POI
 * removes dependent tag and transport-option rows through subqueries on ZACCOMMODATION before
 * removing the accommodation rows. Two raw-SQL lookups map an accommodation to its POI and guide
 * SKU, and a POI to an accommodation id. Failures are logged through ErrorLogger and never thrown;
 * callers get false, null or -1 instead.
 */
package com.velbevik.guide;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.velbevik.database.DaoFactory;
import com.velbevik.database.Database;
import com.velbevik.dao.model.Entity;
import com.velbevik.dao.services.SyncControl;
import com.velbevik.tools.CryptoUtils;
import com.velbevik.tools.ErrorLogger;
import com.velbevik.tools.StringUtils;
import com.velbevik.model.PeriodType;
import com.velbevik.util.DateUtils;
import com.runawaytrips.guides.alicante.R;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;

/**
 * Instances come only from the private JSON constructor, which saveAll calls for each object in
 * the array.
 */
public final class Accommodation extends Entity {
    public int voyageId;
    public int sourceId;
    public int creatorId;
    public int poiId;
    public int userPoiId;
    public String name;
    /**
     * Stays 0 when start_date is missing, empty or cannot be parsed; endDateMillis follows the
     * same rule.
     */
    public long startDateMillis;
    public long endDateMillis;
    public String checkInTime;
    public String checkOutTime;
    public String comments;
    public String benefits;
    public String cancellationConditions;
    public String typeOfRoom;
    public String reservationCode;
    public String chainCode;
    public boolean hasVirtualCard;
    /**
     * Boxed so that a missing or JSON-null utc_offset stays null instead of becoming a number.
     */
    public Double utcOffset;
    /**
     * Holds the encrypted payload produced by buildEncryptedInfo, not plain text.
     */
    public String encryptedInfo;

    /**
     * Every field is read with the opt* getters, so a missing key gives 0, an empty string or
     * false rather than an exception; the inherited id comes from the JSON "id".
     */
    private Accommodation(int voyageId, int sourceId, JSONObject jsonObject,
                          SimpleDateFormat sdf,  Context context) {
        this.voyageId=voyageId;
        this.sourceId=sourceId;
        this.id = jsonObject.optInt("id");
        this.creatorId = jsonObject.optInt("creator_id");
        this.poiId = jsonObject.optInt("poi_id");
        this.userPoiId = jsonObject.optInt("user_poi_id");
        this.name = jsonObject.optString("name");


        // Dates are parsed with the caller's formatter; a parse failure is logged and leaves the
        // millis at 0 rather than stopping the constructor.
        String d = jsonObject.optString("start_date");
        if (!StringUtils.isEmpty(d)) {
            try {
                this.startDateMillis = sdf.parse(d).getTime();
            } catch (Exception ex) {
                ErrorLogger.log(ex, false);
            }
        }

        d = jsonObject.optString("end_date");
        if (!StringUtils.isEmpty(d)) {
            try {
                this.endDateMillis = sdf.parse(d).getTime();
            } catch (Exception ex) {
                ErrorLogger.log(ex, false);
            }
        }


        this.checkInTime = jsonObject.optString("check_in_time");
        this.checkOutTime = jsonObject.optString("check_out_time");
        this.comments = jsonObject.optString("comments");

        this.benefits = jsonObject.optString("benefits");
        this.cancellationConditions = jsonObject.optString("cancellation_conditions");


        this.typeOfRoom = jsonObject.optString("type_of_room");
        this.reservationCode = jsonObject.optString("reservation_code");
        this.chainCode = jsonObject.optString("chain_code");
        this.hasVirtualCard=jsonObject.optBoolean("has_virtual_card");
        // Both checks are needed because optDouble returns NaN for an absent or null value, which
        // would then be stored instead of null.
        if(jsonObject.has("utc_offset") && !jsonObject.isNull("utc_offset"))
         this.utcOffset = jsonObject.optDouble("utc_offset");

        // The context is passed through because the encryption key parts are read from string
        // resources.
        this.encryptedInfo=buildEncryptedInfo(jsonObject,context);
    }
    /**
     * Builds a JSON payload holding type, a user_infos object (reservation_code stored as
     * reservation_reference, plus benefits and cancellation_conditions) and other_user_infos, then
     * encrypts its text. If a put fails, the error is logged and whatever was built so far is
     * still encrypted.
     */
    private static String buildEncryptedInfo(JSONObject jsonObject, Context context){
       JSONObject source=new JSONObject();
       try{
           source.put("type","accommodation");

           JSONObject userInfos=new JSONObject();
           userInfos.put("reservation_reference",jsonObject.optString("reservation_code"));
           userInfos.put("benefits",jsonObject.optString("benefits"));
           userInfos.put("cancellation_conditions",jsonObject.optString("cancellation_conditions"));

           source.put("user_infos",userInfos);
           // When the source has no such array, optJSONArray gives null, and org.json's put with a
           // null value leaves the key out.
           source.put("other_user_infos",jsonObject.optJSONArray("other_user_infos"));

       }catch(Exception ex){
           ErrorLogger.log(ex, false);
       }
       return CryptoUtils.encrypt(CryptoUtils.buildKey(context.getString(R.string.ASDADFGTT_sk)
               , context.getString(R.string.ASDADFGTT_em),context.getString(R.string.ASDADFGTT_ss))
               ,source.toString());
    }

    /**
     * Tags and transport options are deleted first because their subqueries find accommodation ids
     * through ZACCOMMODATION rows that the last delete removes. Only the last delete's result is
     * returned; any Throwable gives false.
     */
    public static boolean deleteByVoyage(int voyageId, Database database) {
        try {


            database.delete("ZMODELTRAVELTAG"
                    , "ZMODELTYPE='accommodation' "
                            + " and zmodelid in("
                            + "  select zidmtrip from ZACCOMMODATION "
                            + " where zvoyageid=" + voyageId + ")");
            //Delete transport options
            database.delete("ZTRANSPORTOPTION"
                    , " ZTRANSPORTOPTION.ZACCOMMODATIONID in (select distinct zidmtrip from ZACCOMMODATION "
                            + " where zvoyageid=" + voyageId + ")"
                    , null);




            return database.delete("ZACCOMMODATION", "zvoyageid=" + voyageId);
        }
        catch(Throwable ex){
            ErrorLogger.log(ex, false);
        }
       return false;
    }
    /**
     * Same order as deleteByVoyage, but accommodations are matched by the zidshare of the single
     * zpoi row whose z_pk is poiId.
     */
    public static boolean deleteByPoi(int poiId, Database database) {
        try {
            database.delete("ZMODELTRAVELTAG"
                    , "ZMODELTYPE='accommodation' "
                            + " and zmodelid>0 "
                            + " and zmodelid in (select zidmtrip from ZACCOMMODATION where zpoiidshare ="
                            + "(select zidshare from zpoi"
                            + " where z_pk=" + poiId + " limit 1 )) ");

            //Delete transport options
            database.delete("ZTRANSPORTOPTION"
                    , " ZTRANSPORTOPTION.ZACCOMMODATIONID"
                            + " in (select zidmtrip from ZACCOMMODATION where zpoiidshare =(select zidshare from zpoi"
                            + " where z_pk=" + poiId + " limit 1 )) "
                    ,null );

            return database.delete("ZACCOMMODATION", "zpoiidshare =(select zidshare from zpoi"
                    + " where z_pk=" + poiId + " limit 1 ) ");
        }
        catch(Throwable ex){
            ErrorLogger.log(ex, false);
        }
        return false;
    }
    /**
     * Processes the array one object at a time: build and save the entity, then its tags,
     * translations, transport options and, when dates are given, visit records. A stopped
     * SyncControl is checked before each object and each translation key. Work already saved stays
     * saved. An exception outside the inner try aborts the remaining objects.
     */
    public static void saveAll(int voyageId
            ,int destinationId ,int ownerUserId
            ,int sourceId,boolean dateProvided,
                    JSONArray accommodationJsonArray
            , SimpleDateFormat sdf, Date[] visits, boolean  savePeriods, SyncControl syncControl, Database database) {
        // Starts at -1 and is incremented even for null entries, so an array [object, null,
        // object] gives orders 0 and 2.
        int order = -1;
        // Shared across all translation inserts and cleared before each one, so model fields from
        // an earlier row do not carry over.
        ContentValues values = new ContentValues();
        String zname;
        Accommodation foodPeriod;
        JSONObject jo, translationJson;
        JSONArray periods;
        Iterator<?> translations;

        try {

           // Computed once so every visit record saved in this call gets the same creation time.
           long  creationDateMillis =  DateUtils.shiftByOffset(System.currentTimeMillis(), false);

            DestinationQueries.hasTranslation(destinationId, database);

            int i = 0;
            while (accommodationJsonArray != null && i < accommodationJsonArray.length()) {
                // Returns at once; objects before this index have already been written.
                if (syncControl != null && !syncControl.isRunning()) {
                    return;
                }
                order++;
                jo = accommodationJsonArray.optJSONObject(i);
                if (jo != null) {
                    foodPeriod = new Accommodation(ownerUserId,sourceId, jo,  sdf,database.context);
                    DaoFactory.getAccommodationDao(database.context).save(foodPeriod,true);

                    //Tag
                    periods = jo.optJSONArray("tags");
                    // Tags are linked to the accommodation id from the JSON, the same value the
                    // constructor uses as id.
                    saveTags(database, periods, jo.optInt("id"));



                    //Translations
                    if (jo.has("translations")) {
                        translationJson = jo.optJSONObject("translations");
                        if (translationJson != null) {
                            int poiId=jo.optInt("poi_id"),userPoiId=jo.optInt("user_poi_id") ;

                            // The break only leaves the translation loop; the outer loop's check
                            // on the next object then returns.
                            for (translations = translationJson.keys(); translations != null && translations.hasNext();) {
                                if (syncControl != null && !syncControl.isRunning()) {
                                    break;
                                }
                                String lang = (String) translations.next();
                                zname = translationJson.optString(lang);

                                try {
                                    values.clear();
                                    values.put("zname", zname);

                                    // poi_id wins over user_poi_id. When neither is above 0, the
                                    // row gets only zname and zlanguage.
                                    if (poiId > 0) {
                                        values.put("zmodeltype", "poi");
                                        values.put("ZMODELID", Integer.valueOf(poiId));
                                        values.put("ZMODELIDSHARE", Integer.valueOf(-1));
                                    } else if (userPoiId > 0) {
                                        values.put("zmodeltype", "poi");
                                        values.put("ZMODELID", Integer.valueOf(-1));
                                        values.put("ZMODELIDSHARE", Integer.valueOf(userPoiId));
                                    }

                                    values.put("zlanguage", lang);
                                    database.insert("ZTRANSLATION", values);
                                } catch(Throwable ex){
                                    ErrorLogger.log(ex, false);
                                }

                            }
                        }
                    }

                    //Transport options
                    TransportOption.saveTransportOptions(jo,database);


                    //Visits
                    if (dateProvided) {
                        // Clamped to at least 1 so a same-day stay still yields one record. A
                        // fractional span such as 2.5 runs j = 0, 1, 2, giving three days starting
                        // at dayNumber.
                        double diff = DateUtils.daysBetweenRaw(foodPeriod.startDateMillis, foodPeriod.endDateMillis);
                        if (diff < 1) {
                            diff = 1;
                        }
                        // Visit records are written only for a positive voyage id.
                        if(voyageId>0) {

                        // The start date, passed through DateUtils.shiftByOffset, is matched
                        // against the visits dates to find the first day number.
                        int dayNumber = DestinationQueries.getDayNumber(new Date(DateUtils.shiftByOffset(foodPeriod.startDateMillis, true)), visits);

                        // With savePeriods false the loop body never runs, but the day number is
                        // still computed.
                        for (int j = 0; savePeriods && j < diff; j++) {
                            TripVisit.saveFullVisitRecord(foodPeriod.poiId, foodPeriod.userPoiId , dayNumber + j
                                    , PeriodType.ACCOMMODATION.idMtrip, order
                                    , voyageId, foodPeriod.reservationCode, foodPeriod.typeOfRoom
                                    , foodPeriod.comments, "", -1, false
                                    , "", ""
                                    , foodPeriod.creatorId
                                    , creationDateMillis
                                            ,jo.optString("other_user_infos")
                                            ,database);

                        }
                        }
                    }

                }

                i++;
            }

        } catch (Exception ex) {
            ErrorLogger.log(ex, false);
        }
    }

    /**
     * Inserts one ZMODELTRAVELTAG row for each tag whose id is above 0. Returns 1 for any
     * non-empty array, even if no row qualified, and -1 for a null or empty array. A non-object
     * entry throws inside the try, which logs the error, skips the remaining tags and returns -1.
     */
    private static int   saveTags(Database database, JSONArray periods,int accommodationId ) {
        try {
            ContentValues values = new ContentValues();
            if (periods != null && periods.length() > 0) {
                int i;
                values.clear();
                for (i = 0; i < periods.length(); i++) {
                    int tag = periods.optJSONObject(i).optInt("id");
                    if (tag > 0) {
                        values.put("ZDESTINATIONID", Integer.valueOf(-1));
                        values.put("zmodelid", Integer.valueOf(accommodationId));
                        values.put("ZMODELIDSHARE", Integer.valueOf(-1));
                        values.put("ztag", Integer.valueOf(tag));
                        values.put("zmodeltype", "accommodation");
                        database.insert("ZMODELTRAVELTAG", values);
                    }
                }
                return 1;
            }
            return -1;
        }catch(Throwable ex){
            ErrorLogger.log(ex, false);
        }
        return  -1;
    }
    /**
     * Matches the POI by any of three keys (shared id, trip id or local id). It then reaches the
     * guide through the POI's city, limited to cities whose region type has SKU 'city'. Returns
     * {poi z_pk, guide sku} from the first row, or null when no row exists or the query fails.
     */
    public static Object[] findPoiAndSku(int accommodationId,Database database){
        String sql=" SELECT zpoi.z_pk , zguide.zsku " + "FROM ZACCOMMODATION "
                + " left join zpoi on ifnull(ZACCOMMODATION.zpoiidshare,-1)>0 and zpoi.zidshare=ZACCOMMODATION.zpoiidshare "
                + " or ifnull(ZACCOMMODATION.zpoi,-1)>0 and zpoi.zidmtrip=ZACCOMMODATION.zpoi "
                + " or ifnull(ZACCOMMODATION.zpoiidlocal,'')!='' and zpoi.zidlocal=ZACCOMMODATION.zpoiidlocal "
                + " left join zregiontype on zregiontype.zsku='city' "
                + " left join zcity on zpoi.zcity=zcity.zidmtrip and zregiontype.zidmtrip=zcity.zregiontype "
                + " left join zguide on zguide.zidmtrip=zcity.zguide "
                + " where  ZACCOMMODATION.zidmtrip= "
                + accommodationId;
        try(Cursor cursor=database.rawQuery(sql, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                    return new Object[] {cursor.getInt(0),cursor.getString(1)};
            }
        }
        catch(Exception ex){
            ErrorLogger.log(ex, false);
        }
        return null;

    }
    /**
     * Returns the accommodation id from the first row for the given POI. Returns -1 when no zpoi
     * row matches or the query fails.
     */
    public static int findAccommodationIdByPoi(int poiId,Database database){
        String sql=" select ZACCOMMODATION.zidmtrip "
                +  "from zpoi "
                + "  left join ZACCOMMODATION on ZACCOMMODATION.zpoiidshare=zpoi.zidshare "
                + " where "
                + " zpoi.z_pk="
                + poiId + " limit 1 ";

        try(Cursor cursor=database.rawQuery(sql, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getInt(0);
            }
        }
        catch(Exception ex){
            ErrorLogger.log(ex, false);
        }
        return -1;
    }

}
