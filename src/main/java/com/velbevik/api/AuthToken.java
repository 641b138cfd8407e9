package com.velbevik.api;

import android.content.Context;

import com.velbevik.guide.ItemDetails;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.StringUtils;

/**
 * The signed-in account's token, as the sync payloads carry it ("authentication_token").
 */
public final class AuthToken {

    private AuthToken() {
    }

    /** The token, or "" when no one is signed in. */
    public static String getToken(Context context) {
        ItemDetails account = AppPreferences.getInstance(context).getAccount(context);
        return StringUtils.nullToEmpty(account != null ? account.getSecretKey(context) : null);
    }
}
