package com.velbevik.api;

import android.content.Context;

import com.google.firebase.auth.FirebaseAuth;
import com.velbevik.config.ApiEndpoints;

import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.StringUtils;

import org.json.JSONObject;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Firebase sign-in for the chat: the app's server issues a custom token for the signed-in account;
 * and the device's push token (setting UFT_WEROIGER), sent for the signed-in account with its language.
 */
public final class FirebaseTokenApi {

    private static final OkHttpClient CLIENT = new OkHttpClient();

    private FirebaseTokenApi() {
    }

    public static boolean isSignedIn() {
        return FirebaseAuth.getInstance().getCurrentUser() != null;
    }

    /**
     * Asks for the custom token in the background; the callback gets the answer, whose body is the
     * token.
     */
    public static void requestCustomToken(Callback callback, Context context) {
        CLIENT.newCall(new Request.Builder()
                .url(ApiEndpoints.baseUrl + "/v1/travelers/firebase_token")
                .header("Authorization", AuthHeader.create(context))
                .get().build()).enqueue(callback);
    }

    /**
     * Sends the push token with the user's language once for the signed-in account: KEY_HAS_NOTIF_SENDED,
     * which a new token, a language change and a sign-out clear, is set when the server has it.
     */
    public static void sendPushToken(final Context context) {
        final AppPreferences settings = AppPreferences.getInstance(context);
        String token = settings.getString("UFT_WEROIGER", "");
        if (StringUtils.isEmpty(token) || settings.getBoolean("KEY_HAS_NOTIF_SENDED", false) || !AppPreferences.isLoggedIn(context)) {
            return;
        }
        try {
            String body = new JSONObject().put("token", token).put("platform", "android")
                    .put("language", AppPreferences.getLanguageCode(context)).toString();
            CLIENT.newCall(new Request.Builder()
                    .url(ApiEndpoints.baseUrl + "/v1/travelers/push_tokens")
                    .header("Authorization", AuthHeader.create(context))
                    .post(RequestBody.create(MediaType.parse("application/json; charset=utf-8"), body)).build()).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                }

                @Override
                public void onResponse(Call call, Response response) {
                    if (response.isSuccessful()) {
                        settings.putBoolean("KEY_HAS_NOTIF_SENDED", true);
                    }
                    response.close();
                }
            });
        } catch (Exception e) {
            com.velbevik.tools.ErrorLogger.log(e, false);
        }
    }
}
