package com.velbevik.api;

import android.content.Context;

import com.google.firebase.auth.FirebaseAuth;
import com.velbevik.config.ApiEndpoints;

import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * Firebase sign-in for the chat: the app's server issues a custom token for the signed-in account.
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
}
