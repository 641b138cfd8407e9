package com.velbevik.net;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.velbevik.config.ApiEndpoints;
import com.velbevik.database.DatabaseHelper;
import com.velbevik.database.PictureStore;
import com.velbevik.guide.PoiCorrection;
import com.velbevik.guide.UserRating;
import com.velbevik.offline.FileStorage;
import com.velbevik.offline.LoginSync;
import com.velbevik.offline.response.ApiResponse;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.ErrorLogger;
import com.velbevik.tools.FileUtils;
import com.velbevik.tools.StringUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * One round of content sync with the app's server. Each sync fetches its part and keeps it: the
 * user's settings go into the account, the global configuration and each city's POI, hangover and
 * feed data into the cache (FileStorage.cacheFile); a city's POI sync first sends the user's
 * pending corrections, ratings, photos and reviews of its places. Without forceUpdate, a part fetched less than a
 * day ago is not fetched again. Every call runs on the calling thread and returns true when the
 * part is up to date.
 */
public class SyncState {

    private static final long MAX_AGE_MS = 24L * 60L * 60L * 1000L;

    public boolean forceUpdate;

    private final Context context;

    public SyncState(DatabaseHelper db, Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * The signed-in user's account settings; true with nothing to do when nobody is signed in.
     */
    public boolean syncUserSettings() {
        if (!AppPreferences.isLoggedIn(context)) {
            return true;
        }
        String token = AppPreferences.getInstance(context).getAccount(context).getSecretKey(context);
        ApiResponse<String> response = ApiClient.execute(new Request.Builder()
                .url(ApiEndpoints.baseUrl + "/user_settings?authentication_token=" + encode(token)).get().build());
        if (!response.isSuccess() || StringUtils.isEmpty(response.data)) {
            return false;
        }
        try {
            LoginSync.apply(new JSONObject(response.data), null, context);
            return true;
        } catch (Exception e) {
            ErrorLogger.log(e, false);
            return false;
        }
    }

    public boolean syncGlobalConfig() {
        return fetch("/global_config", "global_config.json");
    }

    public boolean syncPoi(String sku) {
        sendUserContent(sku);
        return fetch("/guides/" + encode(sku) + "/pois", sku + "_pois.json");
    }

    /**
     * The user's corrections, ratings, suggested pictures and reviews of the sku's places go to the
     * server before its places are fetched; what the server took is marked sent (corrections are
     * removed, ratings and pictures flagged, reviews keep the id the server gave).
     */
    private void sendUserContent(String sku) {
        DatabaseHelper db = DatabaseHelper.getInstance(context);
        String guide = ApiEndpoints.baseUrl + "/guides/" + encode(sku);
        try {
            JSONArray all = PoiCorrection.loadPoiCorrections(db);
            JSONArray corrections = new JSONArray();
            for (int i = 0; i < all.length(); i++) {
                if (sku.equals(all.getJSONObject(i).optString("city_sku"))) {
                    corrections.put(all.getJSONObject(i));
                }
            }
            if (corrections.length() > 0 && postJson(guide + "/poi_corrections", new JSONObject().put("poi_corrections", corrections)) != null) {
                db.delete("ZSUGGESTPOICORRECTION", "ZIDMTRIP IN (SELECT ZPOI.ZIDMTRIP FROM ZPOI JOIN ZCITY ON ZCITY.ZIDMTRIP=ZPOI.ZCITY WHERE ZCITY.ZSKU=?)",
                        new String[]{sku});
            }
            JSONArray ratings = UserRating.loadRatings(db, sku, AppPreferences.getLanguageCode(context));
            if (ratings.length() > 0 && postJson(guide + "/ratings", new JSONObject().put("ratings", ratings)) != null) {
                UserRating.markSuggested(db, sku);
            }
            try (Cursor pictures = PoiCorrection.queryPicturesToSuggest(db)) {
                while (pictures != null && pictures.moveToNext()) {
                    File file = new File(PictureStore.getPath(pictures.getString(1), context));
                    if (sku.equals(pictures.getString(3)) && file.exists() && ApiClient.execute(new Request.Builder().url(guide + "/suggested_pictures")
                            .post(new MultipartBody.Builder().setType(MultipartBody.FORM).addFormDataPart("poi_id", pictures.getString(0))
                                    .addFormDataPart("file", file.getName(), RequestBody.create(MediaType.parse("image/jpeg"), file)).build())
                            .build()).isSuccess()) {
                        PoiCorrection.markPictureSuggested(pictures.getInt(2), db);
                    }
                }
            }
            try (Cursor reviews = db.rawQuery("SELECT ZREVIEW.Z_PK, ZREVIEW.ZPOIIDSHARE, ZREVIEW.ZRATING, ZREVIEW.ZTEXT, ZREVIEW.ZCREATEDAT FROM ZREVIEW"
                    + " JOIN ZPOI ON ZPOI.ZIDSHARE=ZREVIEW.ZPOIIDSHARE JOIN ZCITY ON ZCITY.ZIDMTRIP=ZPOI.ZCITY"
                    + " WHERE ifnull(ZREVIEW.ZIDSHARE,0)<=0 AND ZCITY.ZSKU=?", new String[]{sku})) {
                while (reviews != null && reviews.moveToNext()) {
                    JSONObject sent = postJson(guide + "/reviews", new JSONObject().put("poi_id", reviews.getInt(1))
                            .put("rating", reviews.getDouble(2)).put("text", reviews.getString(3)).put("created_at", reviews.getLong(4)));
                    if (sent != null) {
                        ContentValues values = new ContentValues();
                        values.put("ZIDSHARE", sent.optInt("id"));
                        db.update("ZREVIEW", "Z_PK=?", values, new String[]{reviews.getString(0)});
                    }
                }
            }
        } catch (Exception e) {
            ErrorLogger.log(e, false);
        }
    }

    /** The server's answer to the posted JSON, or null when it did not take it. */
    private static JSONObject postJson(String url, JSONObject body) throws JSONException {
        ApiResponse<String> response = ApiClient.execute(new Request.Builder().url(url)
                .post(RequestBody.create(MediaType.parse("application/json; charset=utf-8"), body.toString())).build());
        return response.isSuccess() && !StringUtils.isEmpty(response.data) ? new JSONObject(response.data) : null;
    }

    public boolean syncHangover(String sku) {
        return fetch("/guides/" + encode(sku) + "/hangover", sku + "_hangover.json");
    }

    public boolean syncFeed(String sku) {
        return fetch("/guides/" + encode(sku) + "/feed", sku + "_feed.json");
    }

    private boolean fetch(String path, String cacheKey) {
        File file = new File(FileStorage.getInstance(context).cacheFile(cacheKey));
        if (!forceUpdate && file.exists() && System.currentTimeMillis() - file.lastModified() < MAX_AGE_MS) {
            return true;
        }
        ApiResponse<String> response = ApiClient.execute(new Request.Builder().url(ApiEndpoints.baseUrl + path).get().build());
        if (!response.isSuccess() || response.data == null) {
            return false;
        }
        try {
            file.getParentFile().mkdirs();
            FileUtils.writeFile(file.getPath(), response.data);
            return true;
        } catch (IOException e) {
            ErrorLogger.log(e, false);
            return false;
        }
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(StringUtils.nullToEmpty(value), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return StringUtils.nullToEmpty(value);
        }
    }
}
