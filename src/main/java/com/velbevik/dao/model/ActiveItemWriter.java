package com.velbevik.dao.model;

import android.content.ContentValues;

import com.velbevik.database.DaoFactory;
import com.velbevik.database.Database;
import com.velbevik.tools.ErrorLogger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stores the items a voyage switches on in its guides (ZACTIVEITEM): an ancillary, a subject or an
 * article category ("Ancillary", "Subject", "ArticleCategory"), with the affiliate ids of an
 * ancillary. GuideActivation turns them on for the main voyage.
 */
public final class ActiveItemWriter {

    private ActiveItemWriter() {
    }

    /**
     * Replaces the voyage's active items with these, in one transaction.
     */
    public static void write(DaoFactory factory, JSONArray items, int voyageId) {
        if (items == null) {
            return;
        }
        Database db = factory.getBaseDao();
        db.beginTransaction();
        try {
            db.delete("ZACTIVEITEM", "ZVOYAGEID=?", new String[]{String.valueOf(voyageId)});
            ContentValues values = new ContentValues();
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.optJSONObject(i);
                if (item == null) {
                    continue;
                }
                values.clear();
                values.put("ZVOYAGEID", voyageId);
                values.put("ZIDMTRIP", item.optInt("item_id"));
                values.put("ZACTIVEITEMTYPE", item.optString("item_type"));
                values.put("ZISACTIVE", item.optBoolean("is_active", true) ? 1 : 0);
                values.put("ZAFFILIATEID", item.optString("affiliate_id", null));
                values.put("ZAFFILIATESUBID", item.optString("affiliate_sub_id", null));
                JSONObject data = item.optJSONObject("data");
                values.put("ZDATA", data != null ? data.toString() : null);
                db.insert("ZACTIVEITEM", values);
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            ErrorLogger.log(e, false);
        } finally {
            db.endTransaction();
        }
    }
}
