package com.velbevik.api;

import android.app.Activity;
import android.content.Context;

import com.velbevik.config.ApiEndpoints;
import com.velbevik.database.DatabaseHelper;
import com.velbevik.net.ApiClient;
import com.velbevik.offline.LoginSync;
import com.velbevik.offline.response.ApiResponse;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.CursorUtils;
import com.velbevik.tools.ErrorLogger;
import com.velbevik.tools.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * The account calls to the app's server (ApiEndpoints.baseUrl). They run on the calling thread,
 * so they must be made off the main thread.
 */
public final class ServerApi {

    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    private ServerApi() {
    }

    /**
     * Signs in (or signs up) with whichever credentials the login type uses; empty and null
     * arguments are left out of the request, and groupId only counts when positive. On success the
     * account in the answer is applied (LoginSync) and the answer is kept as the pending login
     * response. Returns the status: an HTTP code, 505 offline, 408 timeout.
     */
    public static int login(String facebookToken, String email, String password, String firstName, String lastName,
                            String phone, String userId, String userToken, String type, String connection,
                            String code, String token, int groupId, DatabaseHelper db, Context context) {
        JSONObject body = new JSONObject();
        try {
            put(body, "type", type);
            put(body, "facebook_token", facebookToken);
            put(body, "email", email);
            put(body, "password", password);
            put(body, "first_name", firstName);
            put(body, "last_name", lastName);
            put(body, "phone", phone);
            put(body, "user_id", userId);
            put(body, "user_token", userToken);
            put(body, "connection", connection);
            put(body, "code", code);
            put(body, "token", token);
            if (groupId > 0) {
                body.put("group_id", groupId);
            }
            body.put("device_type", AppPreferences.getInstance(context).deviceInfo);
            body.put("udid", CursorUtils.getDeviceId(context));
        } catch (JSONException e) {
            ErrorLogger.log(e, false);
        }
        ApiResponse<String> response = ApiClient.execute(new Request.Builder().url(ApiEndpoints.baseUrl + "/login")
                .post(RequestBody.create(JSON, body.toString())).build());
        if (response.isSuccess() && !StringUtils.isEmpty(response.data)) {
            try {
                LoginSync.apply(new JSONObject(response.data), context instanceof Activity ? (Activity) context : null, context);
            } catch (Exception e) {
                ErrorLogger.log(e, false);
                response.code = HttpURLConnection.HTTP_INTERNAL_ERROR;
            }
        }
        LoginState.setPendingResponse(response);
        return response.code;
    }

    /**
     * Signs in with a token an outside sign-in gave for this email.
     */
    public static int loginWithToken(String email, String token, DatabaseHelper db, Context context) {
        return login("", email, "", "", "", "", "", "", "token", null, null, token, -1, db, context);
    }

    /**
     * How the account of this email signs in; the body is JSON with login_mode.
     */
    public static ApiResponse<String> checkLoginMode(String email, Context context) {
        return ApiClient.execute(new Request.Builder()
                .url(ApiEndpoints.baseUrl + "/login_mode?email=" + encode(email)).get().build());
    }

    /**
     * Asks the server to mail the account's sign-in details. Returns 200 when sent, -1 when the
     * server could not be reached, otherwise the server's status.
     */
    public static int requestPasswordReset(String email, Context context) {
        JSONObject body = new JSONObject();
        try {
            body.put("email", StringUtils.nullToEmpty(email));
        } catch (JSONException e) {
            ErrorLogger.log(e, false);
        }
        ApiResponse<String> response = ApiClient.execute(new Request.Builder().url(ApiEndpoints.baseUrl + "/password_reset")
                .post(RequestBody.create(JSON, body.toString())).build());
        return response.isNetworkError() ? -1 : response.code;
    }

    private static void put(JSONObject body, String key, String value) throws JSONException {
        if (!StringUtils.isEmpty(value)) {
            body.put(key, value);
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
