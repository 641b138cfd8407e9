package com.velbevik.api;

import android.content.Context;

import com.velbevik.offline.response.ApiResponse;

/**
 * The token that opens the Claire chat page for the signed-in traveller. Runs on the calling
 * thread; a successful answer carries the token in data.
 */
public final class ClaireApi {

    private ClaireApi() {
    }

    public static ApiResponse<String> requestClaireToken(Context context) {
        return TravelerApi.requestField("/v1/travelers/claire_token", "token", context);
    }
}
