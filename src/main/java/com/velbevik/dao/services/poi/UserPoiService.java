package com.velbevik.dao.services.poi;

import android.content.ContentValues;

import com.velbevik.dao.services.SyncControl;
import com.velbevik.database.Database;
import com.velbevik.tools.ErrorLogger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Writes the places users created (user POIs) that a sync brings, into ZPOI under their share id
 * (ZIDSHARE): an existing row is updated, a new one inserted. A user POI is active and private.
 */
public final class UserPoiService {

    private UserPoiService() {
    }

    /**
     * One progress step per POI after the given step, out of steps; stops when the control stops.
     * A POI that fails is logged and skipped.
     */
    public static void importUserPois(JSONArray userPois, int steps, int step, SyncControl syncControl, Database database) {
        if (userPois == null) {
            return;
        }
        ContentValues values = new ContentValues();
        for (int i = 0; i < userPois.length(); i++) {
            if (syncControl != null && !syncControl.isRunning()) {
                return;
            }
            JSONObject poi = userPois.optJSONObject(i);
            int shareId = poi == null ? 0 : poi.optInt("id");
            if (shareId > 0) {
                try {
                    values.clear();
                    values.put("ZIDSHARE", shareId);
                    values.put("ZIDLOCAL", poi.optString("id_local"));
                    values.put("ZNAME", poi.optString("name"));
                    values.put("ZLATITUDE", poi.optDouble("latitude", 0));
                    values.put("ZLONGITUDE", poi.optDouble("longitude", 0));
                    values.put("ZADDRESS", poi.optString("address"));
                    values.put("ZMUNICIPALITY", poi.optString("municipality"));
                    values.put("ZPHONE", poi.optString("phone"));
                    values.put("ZEMAIL", poi.optString("email"));
                    values.put("ZHOMEPAGE", poi.optString("website"));
                    values.put("ZCATEGORY", poi.optInt("category_id"));
                    values.put("ZSUBJECT", poi.optInt("subject_id"));
                    values.put("ZCITY", poi.optInt("city_id"));
                    values.put("ZUSERID", poi.optInt("user_id"));
                    values.put("ZISACTIVE", 1);
                    values.put("ZISPRIVATE", 1);
                    values.put("ZHIDDEN", 0);
                    if (database.update("ZPOI", "ZIDSHARE=?", values, new String[]{String.valueOf(shareId)}) == 0) {
                        database.insert("ZPOI", values);
                    }
                } catch (Exception e) {
                    ErrorLogger.log(e, false);
                }
            }
            if (syncControl != null) {
                syncControl.updateProgress(new double[]{steps, step + i + 1}, null, null);
            }
        }
    }
}
