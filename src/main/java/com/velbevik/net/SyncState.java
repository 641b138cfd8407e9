package com.velbevik.net;

import android.content.Context;

import com.velbevik.config.ApiEndpoints;
import com.velbevik.database.DatabaseHelper;
import com.velbevik.offline.FileStorage;
import com.velbevik.offline.LoginSync;
import com.velbevik.offline.response.ApiResponse;
import com.velbevik.tools.AppSettings2;
import com.velbevik.tools.ErrorLogger;
import com.velbevik.tools.FileUtils;
import com.velbevik.tools.StringUtils;

import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import okhttp3.Request;

/**
 * One round of content sync with the app's server. Each sync fetches its part and keeps it: the
 * user's settings go into the account, the global configuration and each city's POI, hangover and
 * feed data into the cache (FileStorage.cacheFile). Without forceUpdate, a part fetched less than a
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
        if (!AppSettings2.isLoggedIn(context)) {
            return true;
        }
        String token = AppSettings2.getInstance(context).getAccount(context).getSecretKey(context);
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
        return fetch("/guides/" + encode(sku) + "/pois", sku + "_pois.json");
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
