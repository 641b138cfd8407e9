package com.velbevik.api;

import android.content.Context;

import com.velbevik.guide.ItemDetails;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.StringUtils;

/**
 * The Authorization header value of the app's server calls: the signed-in account's token.
 */
public final class AuthHeader {

    private AuthHeader() {
    }

    public static String create(Context context) {
        ItemDetails account = AppPreferences.getInstance(context).getAccount(context);
        return "Bearer " + StringUtils.nullToEmpty(account != null ? account.getSecretKey(context) : null);
    }
}
