package com.velbevik.api;

import android.content.Context;

import com.velbevik.offline.response.ApiResponse;
import com.velbevik.tools.ErrorLogger;
import com.velbevik.tools.StringUtils;

import org.json.JSONObject;

/**
 * The first step of an email login: how the account of the typed email signs in.
 */
public final class SessionService {

    /** The account signs in with its password. */
    private static final int PASSWORD = 218;
    /** The account signs in through an outside sign-in. */
    private static final int EXTERNAL = 215;

    private SessionService() {
    }

    /**
     * Status 218 for a password account, 215 for an outside sign-in; a failed lookup keeps its own
     * status, and an answer that can't be read gives 203.
     */
    public static ApiResponse<String> lookupEmail(String email, Context context) {
        ApiResponse<String> response = ServerApi.checkLoginMode(email, context);
        if (response.isSuccess()) {
            try {
                String mode = new JSONObject(StringUtils.nullToEmpty(response.data)).optString("login_mode");
                response.code = StringUtils.isEmpty(mode) || "password".equalsIgnoreCase(mode) ? PASSWORD : EXTERNAL;
            } catch (Exception e) {
                ErrorLogger.log(e, false);
                response.code = 203;
            }
        }
        return response;
    }
}
