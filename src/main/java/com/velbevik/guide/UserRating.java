/*
 * Keeps the user's POI ratings in ZUSERRATING and exports them per guide. saveRating inserts or
 * updates one rating per POI. loadRatings returns, as JSON, the ratings for a guide's city that
 * are not yet flagged as suggested, and markSuggested flags that same set so a later load skips
 * them.
 */
package com.velbevik.guide;

import android.content.ContentValues;
import android.database.Cursor;

import com.velbevik.database.Database;
import com.velbevik.tools.ErrorLogger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class UserRating {
	public int poiId;
	public float rating;

	/**
	 * The SKU is embedded as an SQL literal with single quotes doubled, and a null SKU becomes the
	 * text "null". Splitting selected_columns on commas puts the rating at index 0 and the POI id
	 * at index 1. toJson writes the locale into each object under iphone_poi_id.
	 */
	public static JSONArray loadRatings(Database db, String guide_sku, String locale) {
		final String select = "ZUSERRATING.zrating",
				columns = " LEFT JOIN ZPOI ON ZUSERRATING.ZPOI=ZPOI.zidmtrip " +
						" LEFT JOIN zcity ON ZPOI.ZCITY=ZCITY.ZIDMTRIP ";

		final String selected_columns = select + ",ZPOI.zidmtrip";

		final String condition =
				"zcity.ZSKU ='" + String.valueOf(guide_sku).replace("'", "''") + "' " +
						" AND (ZUSERRATING.ZALREADYSUGGESTED=0  OR ZUSERRATING.ZALREADYSUGGESTED is null)  AND ZPOI.zidmtrip>0 ";

		JSONArray ratings = new JSONArray();

		try (Cursor collected_ratings = db.query("ZUSERRATING", columns, selected_columns.split(","), condition, null, null)) {
			while (collected_ratings != null && collected_ratings.moveToNext()) {
				try {
					UserRating user_rating = new UserRating();
					user_rating.rating = collected_ratings.getFloat(0);
					user_rating.poiId = collected_ratings.getInt(1);
					ratings.put(new JSONObject(user_rating.toJson(locale)));

				} catch (JSONException e) {
					ErrorLogger.log(e, false);
				}
			}
		} catch (Exception e) {
			ErrorLogger.log(e, false);
		}

		return ratings;
	}

	private String toJson(String iphone_poi_id) {
		JSONObject ratingBuilder = new JSONObject();

		try {
			ratingBuilder.put("value", (double)rating);
			ratingBuilder.put("poi_id", poiId);
			ratingBuilder.put("iphone_poi_id", iphone_poi_id);
			return ratingBuilder.toString();
		} catch(JSONException e) {
			ErrorLogger.log(e, false);
		}

		return null;
	}

	/**
	 * Uses the same unsuggested and SKU filter as loadRatings, so after it runs loadRatings no
	 * longer returns those rows. Returns true when at least one row changed, and false when none
	 * changed or the update failed.
	 */
	public static boolean markSuggested(Database db, String guide_sku) {
		int rows = 0;
		try {
			ContentValues update_rating_values = new ContentValues();
			update_rating_values.put("ZALREADYSUGGESTED", 1);

			String query = "(ZUSERRATING.ZALREADYSUGGESTED=0 OR ZUSERRATING.ZALREADYSUGGESTED is null)" +
					" AND ZUSERRATING.ZPOI IN " +
					" ( select ZPOI.zidmtrip " +
					" FROM ZUSERRATING " +
					" LEFT JOIN ZPOI ON ZUSERRATING.ZPOI=ZPOI.zidmtrip " +
					" LEFT JOIN zcity ON ZPOI.ZCITY=ZCITY.ZIDMTRIP " +
					" WHERE " +
					" zcity.ZSKU ='" + String.valueOf(guide_sku).replace("'", "''") + "'" + ")";

			rows = db.update("ZUSERRATING", query, update_rating_values);
		} catch(Throwable e) {
			ErrorLogger.log(e, false);
		}

		return rows > 0;
	}

	/**
	 * Returns 1 after inserting a new rating and -1 when a rating for the POI already existed,
	 * even if the update touched no row and an insert followed. Returns -9 on failure. ZCREATEDAT
	 * is stored in seconds. Only new rows set ZALREADYSUGGESTED to false, and updates leave the
	 * flag, so a rating already suggested stays flagged after a change.
	 */
	public static int saveRating(Database db, int poi_id, float rating) {
		try {
			ContentValues values = new ContentValues();

			values.put("ZRATING", rating);
			values.put("ZPOI", poi_id);

			values.put("ZCREATEDAT", System.currentTimeMillis() / 1000L);

			boolean rating_for_poi_exists = hasRating(db, poi_id);
			if (rating_for_poi_exists) {
				int rows_updated = db.update("ZUSERRATING", "ZPOI=" + poi_id, values);
				if (rows_updated <= 0) {
					db.insert("ZUSERRATING", values);
				}
				return -1;
			} else {
				values.put("ZALREADYSUGGESTED", false);
				db.insert("ZUSERRATING", values);
				return 1;
			}
		} catch(Throwable e) {
			ErrorLogger.log(e, false);
		}
		return -9;
	}

	/**
	 * True when at least one row has this POI. The id is bound as a query argument, the cursor is
	 * closed whatever the outcome, and a failure gives false.
	 */
	private static boolean hasRating(Database db, int poi_id) {
		boolean has_rating = false;

		try {
			final String query = "z_pk";
			final String condition = "ZPOI=?";
			final String[] args = { String.valueOf(poi_id) };

			Cursor cs = db.query("zuserrating", new String[] { query }, condition, args);
			if (cs != null) {
				try {
					has_rating = cs.moveToFirst();
				} finally {
					cs.close();
				}
			}
		} catch(Throwable e) {
			ErrorLogger.log(e, false);
		}


		return has_rating;
	}
}
