package com.velbevik.offline;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;

import com.velbevik.dao.services.sync.ContentSync;
import com.velbevik.database.DatabaseHelper;
import com.velbevik.guide.ItemDetails;
import com.velbevik.guide.Journal;
import com.velbevik.tools.AppPreferences;

import org.json.JSONObject;

/**
 * Applies the server's login answer: the account ("user", or the answer itself) goes into the
 * settings, the account's journals (ContentSync.syncTripData) and the voyages it lists into the database.
 */
public final class LoginSync {

    private LoginSync() {
    }

    /**
     * Fields the answer leaves out keep their stored values. activity may be null; when it
     * finishes, the voyage import stops early.
     */
    public static void apply(JSONObject json, Activity activity, Context context) {
        JSONObject user = json.optJSONObject("user");
        if (user == null) {
            user = json;
        }
        AppPreferences settings = AppPreferences.getInstance(context);
        ItemDetails account = settings.getAccount(context);
        account.id = user.optInt("id", account.id);
        account.name = text(user, "name", account.name);
        account.setImageUrl(text(user, "email", account.getImageUrl(context)), context);
        account.setFirstName(text(user, "first_name", account.getFirstName(context)), context);
        account.setLastName(text(user, "last_name", account.getLastName(context)), context);
        account.setIconUrl(text(user, "phone", account.getIconUrl(context)), context);
        account.setSecretKey(text(user, "authentication_token", account.getSecretKey(context)), context);
        account.setTopPoiName(text(user, "login", account.getTopPoiName(context)), context);
        account.setRoyalty(text(user, "display_name", account.getRoyalty(context)), context);
        account.setAddress(text(user, "picture_url", account.getAddress(context)), context);
        account.webAppLogin = text(user, "web_app_login", account.webAppLogin);
        account.webAppPassword = text(user, "web_app_password", account.webAppPassword);
        account.webPage = text(user, "web_page", account.webPage);
        account.isValidGroupInfo = user.optBoolean("is_valid_group_info", account.isValidGroupInfo);
        settings.saveAccount(account, context);
        DatabaseHelper db = DatabaseHelper.getInstance(context);
        // a journal written before signing in is the account's
        Journal.assignUserToJournals(account.id, db);
        // the account's journals come down before the voyages
        ContentSync.syncTripData(context);

        if (json.has("voyages")) {
            VoyageSync.syncVoyages(json, activity, context);
        }
        // the journals' sync leaves none main: the journal list's first one is, until a voyage picks its own
        try (Cursor journals = Journal.queryJournalSummaries(db)) {
            if (Journal.findMainIdLocal(db) == null && journals.moveToFirst()) {
                Journal.setMainJournal(journals.getString(0), db);
            }
        }
    }

    private static String text(JSONObject json, String key, String current) {
        return json.isNull(key) ? current : json.optString(key, current);
    }
}
