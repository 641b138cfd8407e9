/*
 * Stores user-suggested corrections to points of interest in the local database and reads them
 * back, together with pictures flagged for suggestion. suggestPoiCorrection maps a string resource
 * id to a column name and hands off to a private overload. That overload inserts one
 * ZSUGGESTPOICORRECTION row stamped with the current time in seconds. loadPoiCorrections turns
 * every row of that table into a JSON object, using an instance of this class to carry the nine
 * fields. queryPicturesToSuggest lists the flagged pictures, and markPictureSuggested marks them
 * one at a time so they drop out of later listings.
 */
package com.velbevik.guide;

import android.content.ContentValues;
import android.database.Cursor;

import com.velbevik.database.Database;
import com.velbevik.tools.ErrorLogger;
import com.runawaytrips.guides.alicante.R;
import com.velbevik.tools.StringUtils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * POI correction suggestions and picture suggestion queries (local DB only).
 */
public final class PoiCorrection {

    /**
     * The fields mirror one row of the loadPoiCorrections select list. The string fields are
     * filled through nullToEmpty, and an instance is only used as a carrier while building the
     * JSON.
     */
    public String pricingInfos = "";
    public String contactInfos = "";
    public String transportInfos = "";
    public String openingHours = "";
    public int poiId;
    public String iphonePoiId;
    public String type = "";
    public String info = "";
    public String citySku = "";

    /** Loads all pending POI correction suggestions as a JSON array. */
    public static JSONArray loadPoiCorrections(Database database) {
        // An error, even partway through the rows, is logged and the objects added so far are
        // returned. An empty array means either no rows or a failure before the first row.
        JSONArray poi_corrections = new JSONArray();
        // The left joins keep corrections whose POI or city is missing; in that case city_sku
        // comes out empty.
        try (Cursor cursor = database.rawQuery("select "
                +" ZSUGGESTPOICORRECTION.zpricinginfos"
                +" ,ZSUGGESTPOICORRECTION.zcontactinfos"
                +",ZSUGGESTPOICORRECTION.ztransportinfos"
                +",ZSUGGESTPOICORRECTION.zidpoiiphone"
                +",ZSUGGESTPOICORRECTION.zopeninghours"
                +",ZSUGGESTPOICORRECTION.zidmtrip"
                +",ZSUGGESTPOICORRECTION.ztype"
                +",ZSUGGESTPOICORRECTION.zinfo"
                +",zcity.zsku "
                +" from "
                +" ZSUGGESTPOICORRECTION " +
                " left join zpoi on zpoi.zidmtrip=ZSUGGESTPOICORRECTION.zidmtrip  left join zcity on zcity.zidmtrip=zpoi.zcity ", null)) {
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        PoiCorrection poi_correction = new PoiCorrection();
                        poi_correction.pricingInfos = StringUtils.nullToEmpty(cursor.getString(0));
                        poi_correction.contactInfos = StringUtils.nullToEmpty(cursor.getString(1));
                        poi_correction.transportInfos = StringUtils.nullToEmpty(cursor.getString(2));
                        poi_correction.iphonePoiId = StringUtils.nullToEmpty(cursor.getString(3));
                        poi_correction.openingHours = StringUtils.nullToEmpty(cursor.getString(4));
                        // This is the ZIDMTRIP the suggestion was filed against, which
                        // suggestPoiCorrection writes from its POI id argument.
                        poi_correction.poiId = cursor.getInt(5);
                        poi_correction.type = StringUtils.nullToEmpty(cursor.getString(6));
                        poi_correction.info = StringUtils.nullToEmpty(cursor.getString(7));
                        poi_correction.citySku = StringUtils.nullToEmpty(cursor.getString(8));
                        Object null_json = JSONObject.NULL;

                        JSONObject json_poi_correction = new JSONObject();
                        json_poi_correction.put("pricing_infos", poi_correction.pricingInfos);
                        json_poi_correction.put("contact_infos", poi_correction.contactInfos);
                        json_poi_correction.put("transport_infos", poi_correction.transportInfos);
                        json_poi_correction.put("iphone_poi_id", poi_correction.iphonePoiId);
                        json_poi_correction.put("opening_hours", poi_correction.openingHours);
                        json_poi_correction.put("poi_id", poi_correction.poiId);
                        json_poi_correction.put("type", poi_correction.type);
                        json_poi_correction.put("info", poi_correction.info);
                        json_poi_correction.put("city_sku", poi_correction.citySku);

                        // The array receives a copy re-parsed from the built object's JSON text,
                        // not the object itself.
                        poi_corrections.put(new JSONObject( json_poi_correction.toString()));
                    }
                }
        } catch (Throwable e) {
            ErrorLogger.log(e, false);
        }

        return poi_corrections;
    }

    /** Returns a Cursor of pictures that need to be suggested to the server. */
    public static Cursor queryPicturesToSuggest(Database database) {
        try {
            // Selects pictures flagged ZISSUGGEST=1 that are not yet marked as suggested (0 or
            // null) and that belong to a POI with a positive id. The columns are, in order: POI
            // id, image file name, picture key and city SKU.
            String query = "select "
                    + " ZPOI.zidmtrip "
                    + " , zpicture.ZIMAGEFILENAME "
                    + " , zpicture.z_pk "
                    + " , zcity.zsku "
                    + " from zpicture "
                    + "  LEFT JOIN ZPOI ON ZPOI.ZIDMTRIP=ZPICTURE.ZPOI "
                    + "  left join zcity on zcity.zidmtrip=zpoi.zcity "
                    + " where "
                    + "  (zpicture.ZALREADYSUGGESTED=0 OR zpicture.ZALREADYSUGGESTED is null) "
                    + " AND zpicture.ZISSUGGEST=1 "
                    + "  AND zpicture.ZPOI>0 "
                    + "  AND ZPOI.zidmtrip>0 ";

            // The caller owns the returned cursor and must close it. A null result means the query
            // threw.
            return database.rawQuery(query, null);
        } catch (Throwable e) {
            ErrorLogger.log(e, false);
            return null;
        }
    }

    /** Flags a picture as already suggested to the server. */
    public static boolean markPictureSuggested(int picture_id, Database databaseManager) {
        boolean changed = false;
        ContentValues content_values = new ContentValues();
        content_values.put("ZALREADYSUGGESTED", 1);
        // Sets ZALREADYSUGGESTED=1 on the row with this z_pk, which takes it out of
        // queryPicturesToSuggest. An unknown id updates no row and returns false.
        int affected_rows = databaseManager.update("zpicture", "z_pk=?", content_values, new String[]{String.valueOf(picture_id)});

        if (affected_rows > 0) {
            changed = true;
        }
        return changed;
    }

    /**
     * id_poi must be positive. my_field is the string resource id of the corrected block (prices,
     * opening hours, transport, address and contact), which names its column; 0 or less means no
     * field, so type and info are stored instead. Errors give false.
     */
    public static boolean suggestPoiCorrection(int id_poi, String text, int my_field, String type, String info, Database databaseManager){
        // An id of 0 or less is rejected before any lookup or insert.
        if (id_poi <= 0) {
            return false;
        }

        boolean show_answer = false;
        try{
            String field = null;
            // Only these four resource ids name a column; for example, R.string.Prices puts the
            // text into ZPRICINGINFOS. Any other id leaves field null, and the overload then
            // stores type and info instead of the text.
            if (my_field == R.string.Prices)
                field = "ZPRICINGINFOS";
            else if (my_field == R.string.Opening_Hours)
                field = "ZOPENINGHOURS";
            else if (my_field == R.string.Transport)
                field = "ZTRANSPORTINFOS";
            else if (my_field == R.string.Address___Contact)
                field = "ZCONTACTINFOS";

            show_answer = suggestPoiCorrection(id_poi, text, field, type, info, databaseManager);

        } catch (Exception e) {
            ErrorLogger.log(e, false);
        }

        return show_answer;
    }

    /**
     * Builds one row keyed by the POI id. It returns true only when insert reports a positive row
     * id; exceptions are logged and give false.
     */
    private static boolean suggestPoiCorrection(int id, String text, String fieldPoi, String type, String info, Database databaseManager) {
        boolean success = false;
        try {
            String table_name = "ZSUGGESTPOICORRECTION";
            ContentValues values = new ContentValues();
            values.put("ZIDMTRIP", id);
            // a named field takes the text; otherwise the suggestion is stored as type and info
            if (!StringUtils.isEmpty(fieldPoi))
                values.put(fieldPoi, text);
            else {
                values.put("ztype", type);
                values.put("zinfo", info);
            }
            // The creation time is stored in whole seconds by integer division, so 1700000000123
            // ms becomes 1700000000.
            values.put("ZCREATEDAT", System.currentTimeMillis() / 1000);
            long id_poi_correction = databaseManager.insert(table_name, values);
            if (id_poi_correction > 0)
                success = true;
        } catch (Throwable e) {
            ErrorLogger.log(e, false);
        }
        return success;
    }
}
