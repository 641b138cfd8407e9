package com.velbevik.api;

import android.content.Context;

import com.velbevik.offline.response.ApiResponse;

/**
 * The answer of the last login call, kept until a login screen takes it.
 */
public final class LoginState {

    private static ApiResponse<String> pendingResponse;

    private LoginState() {
    }

    static synchronized void setPendingResponse(ApiResponse<String> response) {
        pendingResponse = response;
    }

    /**
     * Hands the pending response over once: later calls return null until the next login.
     */
    public static synchronized ApiResponse<String> getPendingResponse(Context context) {
        ApiResponse<String> response = pendingResponse;
        pendingResponse = null;
        return response;
    }
}
