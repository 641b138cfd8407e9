package com.velbevik.tools;

import android.content.Context;
import android.database.Cursor;

import com.velbevik.database.Database;
import com.velbevik.database.DatabaseHelper;
import com.velbevik.guide.GuideQueries;

/**
 * The guide session: the sku of the guide the user is in, the trip or voyage id it was opened
 * with, and whether it shows the online map. The values live in AppPreferences' store; init
 * copies the sku into the static guideId, which callers read right after it (many per-guide
 * preference keys end with it).
 */
public final class AppSession {
    private static final String SKU_KEY = "KY_SESSION_SKU";
    private static final String INT_KEY = "KY_SESSION_INT";
    // Secure, like the other account-bound flags that clearUserData removes.
    private static final String ONLINE_MAP_KEY = "IS_O_M";

    /**
     * Sku of the session's guide as of the last init; "" when none was stored.
     */
    public static String guideId = "";

    private AppSession() {
    }

    /**
     * Reloads guideId from the stored session. Failures keep the previous value.
     */
    public static void init(Context context) {
        try {
            guideId = StringUtils.nullToEmpty(AppPreferences.getInstance(context).getString(SKU_KEY, ""));
        } catch (Exception e) {
            ErrorLogger.log(e, false);
        }
    }

    /**
     * Stores the sku of the guide the session moves to and mirrors it in guideId at once.
     */
    public static void setSessionKey(String sku, Context context) {
        try {
            String value = StringUtils.nullToEmpty(sku);
            AppPreferences.getInstance(context).putString(SKU_KEY, value);
            guideId = value;
        } catch (Exception e) {
            ErrorLogger.log(e, false);
        }
    }

    /**
     * The trip or voyage id the session was opened with; -1 for none.
     */
    public static void setSessionInt(int id, Context context) {
        try {
            AppPreferences.getInstance(context).putInt(INT_KEY, id);
        } catch (Exception e) {
            ErrorLogger.log(e, false);
        }
    }

    public static int getTripId(Context context) {
        try {
            return AppPreferences.getInstance(context).getInt(INT_KEY, -1);
        } catch (Exception e) {
            ErrorLogger.log(e, false);
            return -1;
        }
    }

    /**
     * Whether the session shows the online map instead of the downloaded one (the "IS_O_M" flag).
     */
    public static void setSessionFlag(boolean onlineMap, Context context) {
        try {
            AppPreferences.getInstance(context).putSecureBoolean(ONLINE_MAP_KEY, onlineMap);
        } catch (Exception e) {
            ErrorLogger.log(e, false);
        }
    }

    public static boolean isOsrmMap(Context context) {
        try {
            return AppPreferences.getInstance(context).getSecureBoolean(ONLINE_MAP_KEY);
        } catch (Exception e) {
            ErrorLogger.log(e, false);
            return false;
        }
    }

    /**
     * Drops the stored sku, id and map flag; guideId becomes "".
     */
    public static void clearSession(Context context) {
        try {
            AppPreferences settings = AppPreferences.getInstance(context);
            settings.removeKeys(SKU_KEY, INT_KEY);
            settings.removeSecureKeys(ONLINE_MAP_KEY);
            guideId = "";
        } catch (Exception e) {
            ErrorLogger.log(e, false);
        }
    }

    /**
     * True while the session is on a real guide (not blank and not the ghost city).
     */
    public static boolean isActive(Context context) {
        init(context);
        return !GuideQueries.isNoGuideSelected(guideId);
    }

    public static boolean isGhostCity(Context context) {
        init(context);
        return GuideQueries.isGhostCity(guideId);
    }

    /**
     * The session guide's sku, loaded first; used as the suffix of per-guide map keys.
     */
    public static String getGuideKey(Context context) {
        init(context);
        return guideId;
    }

    /**
     * ZGUIDE.ZIDMTRIP of the session guide; -1 when it is not in the database.
     */
    public static int getGuidePk(Context context) {
        init(context);
        Database db = DatabaseHelper.getInstance(context);
        try (Cursor c = db.rawQuery("SELECT zidmtrip FROM zguide WHERE zsku = ? LIMIT 1", new String[]{guideId})) {
            if (c != null && c.moveToFirst()) {
                return c.getInt(0);
            }
        } catch (Exception e) {
            ErrorLogger.log(e, false);
        }
        return -1;
    }

    /**
     * Purchase check for the session guide: answers from the stored purchase state, which only a
     * completed store purchase sets (AppPreferences.isPurchased).
     */
    public static boolean isPremium(Context context) {
        init(context);
        return !StringUtils.isEmpty(guideId) && AppPreferences.isPurchased(guideId, context);
    }

    /**
     * The store product id of a guide, which is its sku; a blank sku means the guide selected in
     * the database.
     */
    public static String resolveSku(String sku, Context context) {
        if (!StringUtils.isBlank(sku)) {
            return sku;
        }
        return GuideQueries.getSelectedSku(DatabaseHelper.getInstance(context));
    }

    /**
     * The text shown for a guide's upgrade: its localized name, or the sku when the database does
     * not know it.
     */
    public static String getMessage(String sku, Context context) {
        String name = GuideQueries.getGuideNameBySku(sku, DatabaseHelper.getInstance(context));
        return StringUtils.isEmpty(name) ? StringUtils.nullToEmpty(sku) : name;
    }

    /**
     * Secure flag set once a guide's data is installed.
     */
    public static String installedKey(String sku) {
        return "KY_INSTALLED_" + sku;
    }

    /**
     * Secure flag asking the map to center on the guide's region once; the map clears it after.
     */
    public static String accountKey(String sku) {
        return "KY_CENTER_MAP_" + sku;
    }
}
