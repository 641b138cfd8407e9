package com.velbevik.guide;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.velbevik.database.Database;
import com.velbevik.database.DatabaseHelper;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.DateFormats;
import com.velbevik.tools.ErrorLogger;
import com.velbevik.tools.StringUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.HashSet;
import java.util.TimeZone;

/**
 * Stores the contextual notifications that a voyage or an item of it sends (ZNOTIFICATION, for the
 * signed-in user): each has an id (ZSKU, also the geofence id), a type, a message, the data that
 * places it (kept hidden like other stored payloads) and a validity window. The window's dates are
 * server local times, stored as GMT millis as the notification queries read them.
 */
public final class ContextualNotificationWriter {

    private ContextualNotificationWriter() {
    }

    /**
     * Replaces the stored notifications of the voyage with these; one that already fired stays
     * fired. A null array changes nothing. Returns the latest "updated_at" of the notifications (in
     * millis), or 0 without any, so that a caller can tell whether they changed since last time.
     */
    public static long write(Context context, int voyageId, JSONArray notifications) {
        if (notifications == null) {
            return 0L;
        }
        Database db = DatabaseHelper.getInstance(context);
        AppPreferences settings = AppPreferences.getInstance(context);
        String[] keyArgs = {String.valueOf(voyageId), String.valueOf(AppPreferences.getAccountShareId(context))};
        SimpleDateFormat format = DateFormats.dateTimeFormat();
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        long lastUpdate = 0L;

        db.beginTransaction();
        try {
            HashSet<String> fired = new HashSet<>();
            try (Cursor cursor = db.rawQuery("SELECT ZSKU FROM ZNOTIFICATION WHERE ZVOYAGEID=? AND ZUSERID=? AND ZFIRED=1", keyArgs)) {
                while (cursor != null && cursor.moveToNext()) {
                    fired.add(cursor.getString(0));
                }
            }
            db.delete("ZNOTIFICATION", "ZVOYAGEID=? AND ZUSERID=?", keyArgs);

            ContentValues values = new ContentValues();
            for (int i = 0; i < notifications.length(); i++) {
                JSONObject notification = notifications.optJSONObject(i);
                if (notification == null) {
                    continue;
                }
                String sku = notification.optString("id");
                JSONObject data = notification.optJSONObject("data");
                values.clear();
                values.put("ZSKU", sku);
                values.put("ZTYPE", notification.optString("type"));
                values.put("ZMESSAGE", notification.optString("message"));
                values.put("ZDATA", data != null ? settings.getSecretString(data.toString()) : null);
                values.put("ZSTARTDATEVALIDITY", parse(notification.optString("start_date"), format));
                values.put("ZENDDATEVALIDITY", parse(notification.optString("end_date"), format));
                values.put("ZFIRED", fired.contains(sku) ? 1 : 0);
                values.put("ZVOYAGEID", voyageId);
                values.put("ZUSERID", AppPreferences.getAccountShareId(context));
                db.insert("ZNOTIFICATION", values);
                lastUpdate = Math.max(lastUpdate, parse(notification.optString("updated_at"), format));
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            ErrorLogger.log(e, false);
        } finally {
            db.endTransaction();
        }
        return lastUpdate;
    }

    private static long parse(String date, SimpleDateFormat format) {
        if (StringUtils.isEmpty(date)) {
            return 0L;
        }
        try {
            return format.parse(date).getTime();
        } catch (Exception e) {
            ErrorLogger.log(e, false);
            return 0L;
        }
    }
}
