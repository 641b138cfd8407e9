/*
 * Writes tag-travel records from a JSON array into ZTAGTRAVEL and ztranslation, and builds one
 * delimited string of tag names for a set of tag travels. syncTagTravel reuses the caller's
 * ContentValues and clears it before each row, so after the call it holds the last row written.
 * getTagNamesJoined collects the product SKUs from the array and queries the matching tags with a
 * translation join for the app's language. It then joins the names with a fixed separator.
 */
package com.velbevik.guide;

import android.content.ContentValues;
import android.database.Cursor;

import com.velbevik.database.Database;
import com.velbevik.database.PoiSqlColumns;
import com.velbevik.database.SqlFilters;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.CursorUtils;
import com.velbevik.tools.ErrorLogger;
import com.velbevik.tools.StringUtils;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Tag travel sync and tag name query helpers.
 */
public final class TagTravelSync {

    /** Inserts tag travel rows and their translations from a product JSON array. */
    public static void syncTagTravel(Database database, JSONArray tag_travels, ContentValues ins) {
        // A null or empty array writes nothing.
        if (tag_travels != null && tag_travels.length() > 0) {
            int count_tag_travels = tag_travels.length();
            for (int i = 0; i < tag_travels.length(); i++) {
                ins.clear();

                JSONObject tag_travel_js = tag_travels.optJSONObject(i);
                ins.put("zname", tag_travel_js.optString("name"));
                ins.put("ZSKU", tag_travel_js.optString("product_sku"));
                // A type of "prod", in any case, stores the id as zidmtrip. Every other type,
                // including a missing one, stores it as zidshare.
                if ("prod".equalsIgnoreCase(tag_travel_js.optString("type")))
                    ins.put("zidmtrip", tag_travel_js.optInt("id"));
                else
                    ins.put("zidshare", tag_travel_js.optInt("id"));

                database.insert("ZTAGTRAVEL", ins);

                if (tag_travel_js.has("translations")) {

                    JSONObject translationsTagTravel = tag_travel_js.optJSONObject("translations");

                    // Each key of the translations object becomes the ZLANGUAGE of one
                    // ztranslation row, and its value becomes that row's zname.
                    if (translationsTagTravel.length() > 0) {

                        Iterator<String> keys = translationsTagTravel.keys();
                        while (keys != null && keys.hasNext()) {
                            ins.clear();

                            String sub_key = keys.next();

                            ins.put("ZMODELTYPE", "tag_travel");

                            // The side not used by this record is set to -1, so each translation
                            // row carries exactly one of ZMODELID and ZMODELIDSHARE.
                            if ("prod".equalsIgnoreCase(tag_travel_js.optString("type"))) {
                                ins.put("ZMODELID", tag_travel_js.optInt("id"));
                                ins.put("ZMODELIDSHARE", -1);
                            } else {
                                ins.put("ZMODELIDSHARE", tag_travel_js.optInt("id"));
                                ins.put("ZMODELID", -1);
                            }

                            ins.put("ZLANGUAGE", sub_key);

                            ins.put("zname", translationsTagTravel.optString(sub_key));

                                database.insert("ztranslation", ins);
                        }
                    }
                }
            }
        }
    }

    /** Returns a joined string of tag names for the given tag travel JSON array. */
    public static String getTagNamesJoined(JSONArray tag_travels, Database database) {
        // A null array gives an empty string, and so does an array with no non-empty product_sku.
        // A failure gives null.
        String return_string = "";
        if (tag_travels == null)
            return return_string;

        Cursor cursor = null;
        try {
            StringBuilder ids_in_wheref_builder = new StringBuilder();

            for (int i = 0; i < tag_travels.length(); i++) {
                JSONObject tag_travel = tag_travels.optJSONObject(i);

                String sku = tag_travel.optString("product_sku");

                if (!StringUtils.isEmpty(sku)) {
                    if (ids_in_wheref_builder.length() > 0)
                        ids_in_wheref_builder.append(",");
                    // Each SKU is quoted with its inner quotes doubled, so ab'c becomes 'ab''c'.
                    // The quoted SKUs are joined by commas to build the IN list.
                    ids_in_wheref_builder.append("'").append(sku.replace("'", "''")).append("'");
                }
            }
            if (StringUtils.isEmpty(ids_in_wheref_builder.toString()))
                return "";

            String my_join_translation = "";
            // The translation join is built for the language stored in app preferences and is
            // keyed on ztagtravel.zidshare. coalesceTwo gets the translated name first and the
            // stored name second.
            my_join_translation = SqlFilters.joinTagTravelTranslation("ztagtravel.zidshare", AppPreferences.getLanguageCode(database.context));

            String ids_in_wheref = ids_in_wheref_builder.toString();

            String query = " SELECT "
                    + PoiSqlColumns.coalesceTwo("tagtranslation.zname", "ztagtravel.zname")
                    + " AS ztag_zname " +
                    " FROM ztagtravel " +
                    " left join zguide on zguide.zisselected=1 " +
                    my_join_translation +
                    " WHERE  ztagtravel.ZSKU IN (" + ids_in_wheref + ") AND ztag_zname not null ";

            cursor = database.rawQuery(query, null);
            StringBuilder string_builder = new StringBuilder();
            // Rows with a null name are filtered out in SQL. The separator goes after every row
            // but the last, so tags A, B and C give A---###---B---###---C.
            while (cursor != null && cursor.moveToNext()) {
                String tag_name = cursor.getString(0);

                string_builder.append(tag_name);

                if (cursor.getPosition() != cursor.getCount() - 1)
                    string_builder.append("---###---");

            }

            return_string = string_builder.toString();

        } catch (Throwable t) {
            ErrorLogger.log(t, false);
            // A failure returns null, which is different from the empty string returned when there
            // are no tags.
            return_string = null;
        } finally {
            CursorUtils.close(cursor);
        }
        return return_string;
    }
}
