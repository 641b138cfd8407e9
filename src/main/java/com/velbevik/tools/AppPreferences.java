package com.velbevik.tools;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import androidx.fragment.app.FragmentActivity;

import com.velbevik.async.BackgroundTask;
import com.velbevik.async.TaskRunner;
import com.velbevik.database.DatabaseHelper;
import com.velbevik.database.Database;
import com.velbevik.generated.FacebookLoginHelper;
import com.velbevik.guide.DestinationQueries;
import com.velbevik.guide.GroupInfo;
import com.velbevik.guide.ItemDetails;
import com.velbevik.guide.LanguageQueries;
import com.velbevik.guide.Trip;
import com.velbevik.offline.ArgumentKeys;
import com.velbevik.offline.FileStorage;
import com.velbevik.view.BaseInAppActivity;
import com.velbevik.view.account.LoadingView;
import com.velbevik.view.fragment.riskalert.RiskAlertDialogFragment;
import com.runawaytrips.guides.alicante.R;

import java.io.File;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

/**
 * Lazily created singleton. The constructor is private, so getInstance is the only way in, and
 * every static helper goes through it.
 */
public final class AppPreferences {
    /**
     * Set by getInstance on the first call that has a non-null context; no shown code clears it
     * afterwards.
     */
    private static AppPreferences instance;
    /**
     * The obfuscator's key for texts that are not stored under a preference key.
     */
    private static final String SECRET_DATA_KEY = "secret_data";
    /**
     * Computed once, when the class is loaded, before any instance exists.
     */
    public static final int deviceType = CursorUtils.getDeviceType();
    /**
     * Pattern "#####0" prints no fraction digits, so 3.7 formats as "4". The separators come from
     * the current locale's symbols.
     */
    public DecimalFormat integerFormat;
    /**
     * Always prints two decimals: 3.5 formats as "3.50", and as "3,50" under a German locale.
     */
    public DecimalFormat twoDecimalFormat;
    /**
     * Prints up to two decimals and drops trailing zeros: 3.456 gives "3.46", 3.0 gives "3".
     */
    public DecimalFormat optionalDecimalFormat;
    /**
     * Filled once in the constructor with a fixed list of app-internal link strings; callers can
     * test a link against it.
     */
    public final ArrayList<String> internalLinks = new ArrayList<>();
    /**
     * Holds 300 only until the constructor replaces it with the measured size, which is never
     * below 300.
     */
    public int screenWidth = 300;
    public int screenHeight = 300;
    /**
     * Cached account. It is refilled in place by getAccount, replaced by saveAccount, and reset to
     * an empty ItemDetails by clearUserData.
     */
    private ItemDetails account = new ItemDetails();
    /**
     * All typed getters and setters go through this wrapper. Methods named Secure pass true as the
     * last argument, and the plain ones pass false.
     */
    private final com.android.a.a.c_2 preferences;
    /**
     * Shared by the preferences wrapper and by getSecretString/getSecretStringOrNull, so both
     * paths use the same salt and key material.
     */
    private final com.android.a.a.a_2 obfuscator;
    public final boolean isTablet;
    public final float density;
    /**
     * Mutable: replaced by the constructor, updateLanguage, setLocale and initGuideLanguage.
     */
    public Locale locale;
    public final boolean hasHardwareKeyboard;
    /**
     * Captured once at construction; it does not follow later rotations.
     */
    public int rotation;
    public final int thumbnailSize;
    /**
     * True from xhdpi (density 2) up, where the double-size ("x2") pictures are worth loading.
     */
    public final boolean highRes;
    public final String deviceInfo;

    private AppPreferences(Context context) {
        Resources res = context.getResources();
        // The third argument joins the device key, the app name twice, a fixed word, the package
        // name and the device id into one string.
        this.obfuscator = new com.android.a.a.a_2(ToastUtils.getSalt(res), context.getPackageName(), ArgumentKeys.getDeviceKey(context) + context.getString(R.string.app_name) + context.getString(R.string.app_name) + "guideapp" + context.getPackageName() + CursorUtils.getDeviceId(context), context.getString(R.string.algo));
        // Mode 0 is Context.MODE_PRIVATE, so the file is readable only by this app.
        this.preferences = new com.android.a.a.c_2(context.getSharedPreferences(context.getString(R.string.user_private_pref), 0), this.obfuscator);
        this.isTablet = CursorUtils.isTablet(res);
        // Read once here. Screen size, density and rotation are snapshots of the default display
        // at the moment of creation.
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        // Each dimension is clamped to at least 300: a reported 240-pixel width is stored as 300.
        this.screenHeight = Math.max(300, metrics.heightPixels);
        this.screenWidth = Math.max(300, metrics.widthPixels);
        this.density = metrics.density;
        // The language is read with an empty default, so on a first run parseLocale falls back to
        // the device's default locale.
        this.locale = parseLocale(getString("langKey", ""));
        initFormats(this.locale);
        // Only KEYBOARD_NOKEYS clears this flag. Any other value counts as a hardware
        // keyboard, including 0 (undefined).
        boolean hasLowPriorityKeyboard = true;
        // Only KEYBOARD_NOKEYS turns the flag off.
        if (res.getConfiguration().keyboard == Configuration.KEYBOARD_NOKEYS) {
            hasLowPriorityKeyboard = false;
        }
        this.hasHardwareKeyboard = hasLowPriorityKeyboard;
        this.rotation = display.getRotation();
        // Thumbnail edge is 150 density-independent pixels: density 1.5 gives 225 px, and density
        // 2.0 gives 300 px.
        this.thumbnailSize = (int) (metrics.density * 150.0f);
        this.highRes = metrics.density >= 2.0f;
        // One-line description of OS release, incremental build, API level, device, model and
        // product, for attaching to reports.
        this.deviceInfo = " OS Version: " + Build.VERSION.RELEASE + "(" + Build.VERSION.INCREMENTAL + ")  OS API Level: " + Build.VERSION.SDK_INT + " Device: " + Build.DEVICE + " Model (Product): " + Build.MODEL + " (" + Build.PRODUCT + ")";
        this.internalLinks.addAll(Arrays.asList("mtrip://load_guides", "mtrip://message_agency", "mtrip://guide_documents", "mtrip://agency_info", "concurmobile://", "mtrip://booking_options", "mtrip://journal", "mtrip://explore_map", "mtrip://add_voyage_items", "mtrip://about_trip", "mtrip://settings", "mtrip://share", "mtrip://share_no_social_network", "mtrip://tour_leader", "mtrip://other_travellers_overview", "mtrip://expense", "mtrip://deeplink", "mtrip://contact", "mtrip://import_trip", "mtrip://vcc", "mtrip://and_doc", "mtrip://claire_chat", "mtrip://zendesk_chat", "mtrip://zendesk_chat_account", "mtrip://share_voyage", "mtrip://certify", "mtrip://book_new_trip", "mtrip://getthere", "mtrip://atriis_sso", "mtrip://umbrella_sso", "mtrip://chatsdk"));
    }

    /**
     * Empty input gives the device default. "nn", "nb_NO", "no" and "nb" (any case) map to
     * Locale("no", "NO"). A code equal to the device language returns the device Locale itself,
     * which keeps its country: with device en_GB, "en" gives en_GB. Any other code gets a
     * country-less Locale, e.g. "fr". Any exception falls back to "en".
     */
    private static Locale parseLocale(String languageCode) {
        try {
            if (StringUtils.isEmpty(languageCode)) {
                return Locale.getDefault();
            }
            if (!("nn".equalsIgnoreCase(languageCode) || "nb_NO".equalsIgnoreCase(languageCode) || "no".equalsIgnoreCase(languageCode) || "nb".equalsIgnoreCase(languageCode))) {
                return !languageCode.equalsIgnoreCase(Locale.getDefault().getLanguage()) ? new Locale(languageCode) : Locale.getDefault();
            }
            return new Locale("no", "NO");
        } catch (Exception unused) {
            return CursorUtils.toLocale("en");
        }
    }

    /**
     * Rebuilds all three formats from one locale so their separators stay consistent. Run it again
     * whenever the locale changes, or the formats keep the old symbols.
     */
    private void initFormats(Locale locale) {
        this.integerFormat = new DecimalFormat("#####0", DecimalFormatSymbols.getInstance(locale));
        this.twoDecimalFormat = new DecimalFormat("#####0.00", DecimalFormatSymbols.getInstance(locale));
        this.optionalDecimalFormat = new DecimalFormat("#.##", DecimalFormatSymbols.getInstance(locale));
    }

    /**
     * Plain (non-secure) string read from the wrapper.
     */
    public final String getString(String key, String defaultValue) {
        return this.preferences.b(key, defaultValue, false);
    }

    /**
     * Logged in means both the secret key and the top POI name are longer than two characters:
     * "ab" fails. Null values count as empty. Any exception, including a null instance, is logged
     * and gives false.
     */
    public static boolean isLoggedIn(Context context) {
        try {
            ItemDetails account = getInstance(context).getAccount(context);
            return StringUtils.nullToEmpty(account.getSecretKey(context)).length() > 2 && StringUtils.nullToEmpty(account.getTopPoiName(context)).length() > 2;
        } catch (Exception e) {
            ErrorLogger.log(e, false);
            return false;
        }
    }

    /**
     * Fast path returns the cached account when it already has a non-empty secret key and name.
     * Otherwise it refills that same cached object field by field from secure keys; only
     * ZIS_VALID_GROUPINFO is read as a plain boolean.
     */
    public final ItemDetails getAccount(Context context) {
        ItemDetails current = this.account;
        if (current != null && !StringUtils.isEmpty(current.getSecretKey(context)) && !StringUtils.isEmpty(this.account.name)) {
            return this.account;
        }
        this.account.setImageUrl(this.preferences.b("ZEMAIL", "", true), context);
        this.account.isValidGroupInfo = this.preferences.c("ZIS_VALID_GROUPINFO", false, false);
        this.account.name = this.preferences.b("ZNAME", "", true);
        this.account.setSecretKey(this.preferences.b("ZSECRETKEY", "", true), context);
        this.account.setIconUrl(this.preferences.b("ZPHONE", "", true), context);
        this.account.setFirstName(this.preferences.b("fmane", "", true), context);
        this.account.setLastName(this.preferences.b("lmane", "", true), context);
        this.account.setRoyalty(this.preferences.b("royalty", "", true), context);
        // The missing-key default "-1" parses to id -1. A non-numeric value is logged and leaves
        // the previous id in place.
        String shareId = this.preferences.b("ZIDSHARE", "-1", true);
        if (shareId != null) {
            try {
                if (shareId.length() > 0) {
                    this.account.id = Integer.valueOf(shareId);
                }
            } catch (Exception e) {
                ErrorLogger.log(e, false);
            }
        }
        this.account.webAppLogin = this.preferences.b("ZWEBAPPLOGIN", "", true);
        this.account.webAppPassword = this.preferences.b("ZWEBAPPPASSWORD", "", true);
        this.account.webPage = this.preferences.b("ZWEBPAGE", "", true);
        this.account.setLastName(this.preferences.b("lmane", "", true), context);
        this.account.setTopPoiName(this.preferences.b("toppoiname", "", true), context);
        this.account.setAddress(this.preferences.b("toptenpoi", "", true), context);
        // A name is derived only when none is stored. "Ann" and "Lee" give "Ann Lee", "Ann" and ""
        // give "Ann ", and with both empty the royalty value becomes the name.
        if (StringUtils.isEmpty(this.account.name)) {
            String firstName = this.account.getFirstName(context);
            String lastName = this.account.getLastName(context);
            if (StringUtils.isEmpty(firstName) && StringUtils.isEmpty(lastName)) {
                ItemDetails stored = this.account;
                stored.name = stored.getRoyalty(context);
            } else {
                this.account.name = firstName + " " + lastName;
            }
        }
        return this.account;
    }

    /**
     * With a null context before the first creation, this returns null. Callers then throw, and
     * most helpers here catch and log that.
     */
    public static AppPreferences getInstance(Context context) {
        if (instance == null && context != null) {
            instance = new AppPreferences(context);
        }
        return instance;
    }

    /**
     * The risk-alert fragment is prepared only when an activity is given, but logout runs in both
     * cases.
     */
    public static void logoutInBackground(LoadingView loadingView, final FragmentActivity activity) {
        if (activity != null) {
            activity.getApplicationContext();
            RiskAlertDialogFragment.prepare();
        }
        logout(activity, loadingView);
    }

    /**
     * Runs through TaskRunner as a BackgroundTask: onPrepare shows the loading view, compute
     * clears the user data, and onResult hides the view. The view may be null. compute
     * dereferences padteActivity, so it must not be null.
     */
    public static void logout(final FragmentActivity padteActivity, final LoadingView view) {
        TaskRunner.execute(new BackgroundTask() {
            @Override
            public final void onPrepare() {
                if (view != null) {
                    view.show();
                }
            }

            @Override
            public final void onResult(Object obj) {
                if (view != null) {
                    view.hide();
                }
            }

            @Override
            public final Object compute() throws Exception {
                return getInstance(padteActivity).clearUserData(padteActivity.getApplicationContext());
            }
        });
    }

    /**
     * Logs out of the social login, removes the user's picture files and group, destination and
     * trip data, drops the cached account, then deletes stored keys and the user directory. Always
     * returns true, so callers cannot detect a partial wipe from the result.
     */
    public final boolean clearUserData(Context context) {
        FacebookLoginHelper.logOut();
        DatabaseHelper db = DatabaseHelper.getInstance(context);
        GroupInfo.deletePictureFiles(db);
        GroupInfo.clearGroupData(db);
        DestinationQueries.clearUserData(db);
        Trip.clearCache();
        // A fresh empty account means the next getAccount misses the fast path and reloads from
        // the store, which by then holds only defaults.
        this.account = new ItemDetails();
        com.android.a.a.c_2 prefs = this.preferences;
        if (prefs != null) {
            // The two rate keys are removed as plain keys, while the account and notification keys
            // on the next line are removed as secure keys.
            prefs.a("KEY_LOCALE_RATE");
            this.preferences.a("KEY_GUIDE_RATE");
            this.preferences.a(true, "ZEMAIL", "ZIS_VALID_GROUPINFO", "ZNAME", "ZSECRETKEY", "ZTYPE", "royalty", "ZIDSHARE", "ZWEBAPPLOGIN", "ZWEBAPPPASSWORD", "ZWEBPAGE", "fmane", "lmane", "logo", "logo2x", "toppoiname", "toptenpoi", "KEY_HAS_NOTIF_SENDED", "ZPHONE", "IS_O_M", "BOOK_STAT_USER_SELEC", "first_notif");
            // The user directory is deleted only inside this branch, so a null wrapper also skips
            // the file deletion.
            FileUtils.delete(new File(FileStorage.getInstance(context).userDirectoryPath));
        }
        return true;
    }

    /**
     * Plain int read; for reads that catch exceptions, use the static getInt helpers.
     */
    public final int getInt(String key, int defaultValue) {
        return this.preferences.b(key, defaultValue, false);
    }

    /**
     * Defaults to metric unless the device country is US: "US" gives false, "GB" gives true, and
     * an empty country also gives true.
     */
    public static boolean isDistanceUnitMetric(Context context) {
        return getInstance(context).getBoolean("distance_unit_key", !Locale.getDefault().getCountry().equalsIgnoreCase(Locale.US.getCountry()));
    }

    public final boolean getBoolean(String key, boolean defaultValue) {
        return this.preferences.c(key, defaultValue, false);
    }

    /**
     * Independent flag with default false; nothing here ties it to distance_unit_key.
     */
    public static boolean isDistanceUnitOption2(Context context) {
        return getInstance(context).getBoolean("distance_unit_key2", false);
    }

    public static boolean isDistanceUnitOption3(Context context) {
        return getInstance(context).getBoolean("distance_unit_key3", false);
    }

    /**
     * Same default rule as isDistanceUnitMetric: Celsius unless the device country is US.
     */
    public static boolean isCelsius(Context context) {
        return getInstance(context).getBoolean("IS_CELSIUS_TEMPERATURE_UNIT", !Locale.getDefault().getCountry().equalsIgnoreCase(Locale.US.getCountry()));
    }

    /**
     * The key is built from the index: index = 3 reads "U_INTENSITY_3". The default is 2.5.
     */
    public static float getIntensity(int index, Context context) {
        return getFloat("U_INTENSITY_".concat(String.valueOf(index)), 2.5f, context);
    }

    /**
     * Failures, such as a missing instance, are logged and return the given default.
     */
    public static float getFloat(String key, float defaultValue, Context context) {
        try {
            return getInstance(context).getFloat(key, defaultValue);
        } catch (Exception e) {
            ErrorLogger.log(e, false);
            return defaultValue;
        }
    }

    /**
     * Plain float read; the wrapper's two-argument form takes no secure flag.
     */
    public final float getFloat(String key, float defaultValue) {
        return this.preferences.b(key, defaultValue);
    }

    /**
     * Builds the same key as getIntensity, so setIntensity(ctx, 3, v) is read back by
     * getIntensity(3, ctx).
     */
    public static boolean setIntensity(Context context, int index, float intensity) {
        return putFloat("U_INTENSITY_".concat(String.valueOf(index)), intensity, context);
    }

    /**
     * Always returns true; a failure surfaces as an exception, not as false.
     */
    public static boolean putFloat(String key, float value, Context context) {
        getInstance(context).putFloat(key, value);
        return true;
    }

    public final void putFloat(String key, float value) {
        this.preferences.a(key, value);
    }

    /**
     * Always returns true, like putFloat.
     */
    public static boolean putInt(String key, int value, Context context) {
        getInstance(context).putInt(key, value);
        return true;
    }

    public final void putInt(String key, int value) {
        this.preferences.a(key, value, false);
    }

    /**
     * Unset keys read as 0.
     */
    public static int getInt(String key, Context context) {
        return getInt(key, 0, context);
    }

    /**
     * Unlike the instance getInt, this catches failures, logs them and returns the default.
     */
    public static int getInt(String key, int defaultValue, Context context) {
        try {
            return getInstance(context).getInt(key, defaultValue);
        } catch (Exception e) {
            ErrorLogger.log(e, false);
            return defaultValue;
        }
    }

    /**
     * secondKey only picks the key and the stored value is always true. For id = 7, secondKey
     * true writes "m_user_doc_2_7" and secondKey false writes "m_user_doc_7".
     */
    public static void setUserDocumentFlag(int id, boolean secondKey, Context context) {
        getInstance(context).putBoolean((secondKey ? String.format("m_user_doc%s", "_2_") : String.format("m_user_doc%s", "_")) + id, true);
    }

    /**
     * Plain boolean write.
     */
    public final void putBoolean(String key, boolean value) {
        this.preferences.a(key, value, false);
    }

    /**
     * True only when an earlier version code was saved (above 0) and differs from the current one.
     * Stored 41 with current 42 gives true; never saved (-1) gives false. It does not write, so
     * call saveAppVersionCode afterwards or it keeps reporting an update.
     */
    public static boolean isAppUpdated(Context context) {
        int code = getInstance(context).getInt("app_version_code", -1);
        return code != CursorUtils.getVersionCode(context) && code > 0;
    }

    /**
     * Suffixed variant, so separate features can track updates on their own. A null suffix becomes
     * the text "null" in the key.
     */
    public static boolean isAppUpdated(Context context, String suffix) {
        int code = getInstance(context).getInt("app_version_code".concat(String.valueOf(suffix)), -1);
        return code != CursorUtils.getVersionCode(context) && code > 0;
    }

    /**
     * Pairs with isAppUpdated(context, suffix); both build the key the same way.
     */
    public static void saveAppVersionCode(String suffix, Context context) {
        getInstance(context).putInt("app_version_code".concat(String.valueOf(suffix)), CursorUtils.getVersionCode(context));
    }

    /**
     * Only the unsuffixed key counts; suffixed saves do not end the first launch.
     */
    public static boolean isFirstLaunch(Context context) {
        return getInstance(context).getInt("app_version_code", -1) == -1;
    }

    /**
     * Marks the current version as seen for both isAppUpdated and isFirstLaunch.
     */
    public static void saveAppVersionCode(Context context) {
        getInstance(context).putInt("app_version_code", CursorUtils.getVersionCode(context));
    }

    /**
     * Each migration has its own key and done marker (1, 10, 12, 18). Any other stored value,
     * including the missing-key -1, counts as pending until the matching set...Done call writes
     * the marker.
     */
    public static boolean needsMigration(Context context) {
        return getInstance(context).getInt("need_migration", -1) != 1;
    }

    public static boolean needsMigration2(Context context) {
        return getInstance(context).getInt("need_migration2", -1) != 10;
    }

    public static boolean needsMigration3(Context context) {
        return getInstance(context).getInt("need_migration3", -1) != 12;
    }

    /**
     * Writes 12, the value needsMigration3 checks for.
     */
    public static void setMigration3Done(Context context) {
        getInstance(context).putInt("need_migration3", 12);
    }

    public static boolean needsMigration4(Context context) {
        return getInstance(context).getInt("need_migration4", -1) != 18;
    }

    /**
     * Writes 18, the value needsMigration4 checks for.
     */
    public static void setMigration4Done(Context context) {
        getInstance(context).putInt("need_migration4", 18);
    }

    /**
     * Writes 10, the value needsMigration2 checks for.
     */
    public static void setMigration2Done(Context context) {
        getInstance(context).putInt("need_migration2", 10);
    }

    /**
     * Writes 1, the value needsMigration checks for.
     */
    public static void setMigrationDone(Context context) {
        getInstance(context).putInt("need_migration", 1);
    }

    /**
     * 105 is the only value isDatabaseDone accepts.
     */
    public static void setDatabaseDone(Context context) {
        getInstance(context).putInt("n_db_done", 105);
    }

    public static boolean isDatabaseDone(Context context) {
        return getInstance(context).getInt("n_db_done", -1) == 105;
    }

    /**
     * Secure int per suffix. Unset gives 0, and a failure gives -1 so callers can tell the two
     * apart.
     */
    public static int getMapModeWithUserPoi(String suffix, Context context) {
        try {
            return getInstance(context).getSecureInt("KY_MAP_MODE_WITH_USER_POI_ALWAYS_2".concat(String.valueOf(suffix)), 0);
        } catch (Exception e) {
            ErrorLogger.log(e, false);
            return -1;
        }
    }

    /**
     * Secure counterpart of getInt.
     */
    public final int getSecureInt(String key, int defaultValue) {
        return this.preferences.b(key, defaultValue, true);
    }

    /**
     * Writes the same secure key that getMapModeWithUserPoi reads.
     */
    public static void setMapModeWithUserPoi(String suffix, int mode, Context context) {
        getInstance(context).putSecureInt("KY_MAP_MODE_WITH_USER_POI_ALWAYS_2".concat(String.valueOf(suffix)), mode);
    }

    public final void putSecureInt(String key, int value) {
        this.preferences.a(key, value, true);
    }

    /**
     * Stored as a secure string and parsed here. Only "1" gives true; the default "-1" gives
     * false, and non-numeric text throws NumberFormatException, which is logged and gives false.
     */
    public static boolean isAlwaysShowAccommodation(String suffix, Context context) {
        try {
            if (Integer.parseInt(getInstance(context).getSecureString("KY_MAP_MODE_ALWAYS_SHOW_ACCOMODATION".concat(String.valueOf(suffix)), "-1")) == 1) {
                return true;
            }
        } catch (Exception e) {
            ErrorLogger.log(e, false);
        }
        return false;
    }

    /**
     * Secure counterpart of getString.
     */
    public final String getSecureString(String key, String defaultValue) {
        return this.preferences.b(key, defaultValue, true);
    }

    /**
     * Secure counterpart of putString.
     */
    public final void putSecureString(String key, String value) {
        this.preferences.a(key, value, true);
    }

    /**
     * Same scheme as isAlwaysShowAccommodation, but the value that means true is 2.
     */
    public static boolean isLocatePrivatePoi(String suffix, Context context) {
        try {
            if (Integer.valueOf(getInstance(context).getSecureString("KY_MAP_MODE_LOCATE_PRIVATE_POI".concat(String.valueOf(suffix)), "-1")).intValue() == 2) {
                return true;
            }
        } catch (Exception e) {
            ErrorLogger.log(e, false);
        }
        return false;
    }

    /**
     * Same scheme again, with 3 as the value that means true.
     */
    public static boolean isListPoiAroundMe(String suffix, Context context) {
        try {
            if (Integer.valueOf(getInstance(context).getSecureString("KY_LIST_POI_AROUND_ME".concat(String.valueOf(suffix)), "-1")).intValue() == 3) {
                return true;
            }
        } catch (Exception e) {
            ErrorLogger.log(e, false);
        }
        return false;
    }

    /**
     * Changing the end point first removes KEY_ROUTE_MODIFY_BY_USER, so a route flagged as
     * user-edited is reset. The key gets the guide id appended, so each guide keeps its own end
     * point.
     */
    public static void setEndPoiId(int poiId, Context context) {
        try {
            getInstance(context).remove("KEY_ROUTE_MODIFY_BY_USER");
            AppPreferences settings = getInstance(context);
            // AppSession.init runs before guideId is read, so getter and setter build the same
            // per-session key.
            AppSession.init(context);
            settings.putInt("end_poi_id" + AppSession.guideId, poiId);
        } catch (Exception e) {
            ErrorLogger.log(e, false);
        }
    }

    /**
     * Plain single-key removal; use removeSecureKeys for keys written with the secure flag.
     */
    public final void remove(String key) {
        this.preferences.a(key);
    }

    /**
     * Unset gives 0, and a failure gives -1.
     */
    public static int getEndPoiId(Context context) {
        try {
            AppPreferences settings = getInstance(context);
            AppSession.init(context);
            return settings.getInt("end_poi_id" + AppSession.guideId, 0);
        } catch (Exception e) {
            ErrorLogger.log(e, false);
            return -1;
        }
    }

    /**
     * Same pattern as setEndPoiId: clears the route-modified flag, then writes a per-guide start
     * point.
     */
    public static void setStartPoiId(int poiId, Context context) {
        try {
            getInstance(context).remove("KEY_ROUTE_MODIFY_BY_USER");
            AppPreferences settings = getInstance(context);
            AppSession.init(context);
            settings.putInt("start_poi_id" + AppSession.guideId, poiId);
        } catch (Exception e) {
            ErrorLogger.log(e, false);
        }
    }

    /**
     * Unset gives 0, and a failure gives -1.
     */
    public static int getStartPoiId(Context context) {
        try {
            AppPreferences settings = getInstance(context);
            AppSession.init(context);
            return settings.getInt("start_poi_id" + AppSession.guideId, 0);
        } catch (Exception e) {
            ErrorLogger.log(e, false);
            return -1;
        }
    }

    /**
     * Per-guide flag; each guide keeps its own geolocation choice.
     */
    public static void setGeoLocation(boolean enabled, Context context) {
        try {
            AppPreferences settings = getInstance(context);
            AppSession.init(context);
            settings.putBoolean("IS_GEO_LOC" + AppSession.guideId, enabled);
        } catch (Exception e) {
            ErrorLogger.log(e, false);
        }
    }

    /**
     * Unset and failure both give false.
     */
    public static boolean isGeoLocation(Context context) {
        try {
            AppPreferences settings = getInstance(context);
            AppSession.init(context);
            return settings.getBoolean("IS_GEO_LOC" + AppSession.guideId, false);
        } catch (Exception e) {
            ErrorLogger.log(e, false);
            return false;
        }
    }

    /**
     * Per-guide value, read back by getStreetUserEntry.
     */
    public static void setStreetUserEntry(int entryId, Context context) {
        try {
            AppPreferences settings = getInstance(context);
            AppSession.init(context);
            settings.putInt("street_user_entry" + AppSession.guideId, entryId);
        } catch (Exception e) {
            ErrorLogger.log(e, false);
        }
    }

    /**
     * Unset gives 0, and a failure gives -1.
     */
    public static int getStreetUserEntry(Context context) {
        try {
            AppPreferences settings = getInstance(context);
            AppSession.init(context);
            return settings.getInt("street_user_entry" + AppSession.guideId, 0);
        } catch (Exception e) {
            ErrorLogger.log(e, false);
            return -1;
        }
    }

    /**
     * Per-guide flag, read back by isSecondButtonChecked.
     */
    public static void setSecondButtonChecked(boolean checked, Context context) {
        try {
            AppPreferences settings = getInstance(context);
            AppSession.init(context);
            settings.putBoolean("is_second_btn_checked" + AppSession.guideId, checked);
        } catch (Exception e) {
            ErrorLogger.log(e, false);
        }
    }

    public static boolean isSecondButtonChecked(Context context) {
        try {
            AppPreferences settings = getInstance(context);
            AppSession.init(context);
            return settings.getBoolean("is_second_btn_checked" + AppSession.guideId, false);
        } catch (Exception e) {
            ErrorLogger.log(e, false);
            return false;
        }
    }

    /**
     * Global flag, not per guide: one value for the whole app.
     */
    public static boolean isResetGoogleMap(Context context) {
        try {
            return getInstance(context).getBoolean("RESET_GMAP", false);
        } catch (Exception e) {
            ErrorLogger.log(e, false);
            return false;
        }
    }

    public static void setResetGoogleMap(boolean reset, Context context) {
        try {
            getInstance(context).putBoolean("RESET_GMAP", reset);
        } catch (Exception e) {
            ErrorLogger.log(e, false);
        }
    }

    /**
     * Per-guide key: with guide id 7 it becomes "com.velbevik.map.mode27".
     */
    public static void setMapMode(int modeId, Context context) {
        try {
            AppPreferences settings = getInstance(context);
            AppSession.init(context);
            settings.putInt("com.velbevik.map.mode2" + AppSession.guideId, modeId);
        } catch (Exception e) {
            ErrorLogger.log(e, false);
        }
    }

    /**
     * The caller's default is returned both when unset and on failure.
     */
    public static int getMapMode(int defaultModeId, Context context) {
        try {
            AppPreferences settings = getInstance(context);
            AppSession.init(context);
            return settings.getInt("com.velbevik.map.mode2" + AppSession.guideId, defaultModeId);
        } catch (Exception e) {
            ErrorLogger.log(e, false);
            return defaultModeId;
        }
    }

    /**
     * Per-guide value; no range is checked.
     */
    public static void setCurrentDirection(int direction, Context context) {
        try {
            AppPreferences settings = getInstance(context);
            AppSession.init(context);
            settings.putInt("current_direction" + AppSession.guideId, direction);
        } catch (Exception e) {
            ErrorLogger.log(e, false);
        }
    }

    /**
     * Unset gives 0, and a failure gives -1.
     */
    public static int getCurrentDirection(Context context) {
        try {
            AppPreferences settings = getInstance(context);
            AppSession.init(context);
            return settings.getInt("current_direction" + AppSession.guideId, 0);
        } catch (Exception e) {
            ErrorLogger.log(e, false);
            return -1;
        }
    }

    /**
     * Clears the route-modified flag, like the start and end POI setters, then stores a per-guide
     * float.
     */
    public static void setStartLatitude(float latitude, Context context) {
        try {
            getInstance(context).remove("KEY_ROUTE_MODIFY_BY_USER");
            AppPreferences settings = getInstance(context);
            AppSession.init(context);
            settings.putFloat("start_lat" + AppSession.guideId, latitude);
        } catch (Exception e) {
            ErrorLogger.log(e, false);
        }
    }

    /**
     * Removes start latitude and longitude together in one removeKeys call. AppSession.init runs
     * before each guideId read, so both keys use the current guide.
     */
    public static void clearStartLocation(Context context) {
        try {
            AppPreferences settings = getInstance(context);
            String[] keys = new String[2];
            AppSession.init(context);
            keys[0] = "start_lat" + AppSession.guideId;
            AppSession.init(context);
            keys[1] = "start_lon" + AppSession.guideId;
            settings.removeKeys(keys);
        } catch (Exception e) {
            ErrorLogger.log(e, false);
        }
    }

    /**
     * Same as removeKeys: plain, non-secure removal.
     */
    public final void removeAll(String... keys) {
        removeKeys(keys);
    }

    /**
     * Passes false, so this targets keys written by the plain setters.
     */
    public final void removeKeys(String... keys) {
        this.preferences.a(false, keys);
    }

    /**
     * -500 marks an unset value, since it lies outside the latitude range; a failure returns -1.
     */
    public static float getStartLatitude(Context context) {
        try {
            AppPreferences settings = getInstance(context);
            AppSession.init(context);
            return settings.getFloat("start_lat" + AppSession.guideId, -500.0f);
        } catch (Exception e) {
            ErrorLogger.log(e, false);
            return -1.0f;
        }
    }

    /**
     * Mirrors setStartLatitude, including clearing the route-modified flag.
     */
    public static void setStartLongitude(float longitude, Context context) {
        try {
            getInstance(context).remove("KEY_ROUTE_MODIFY_BY_USER");
            AppPreferences settings = getInstance(context);
            AppSession.init(context);
            settings.putFloat("start_lon" + AppSession.guideId, longitude);
        } catch (Exception e) {
            ErrorLogger.log(e, false);
        }
    }

    /**
     * Same sentinels as getStartLatitude: -500 unset, -1 on failure.
     */
    public static float getStartLongitude(Context context) {
        try {
            AppPreferences settings = getInstance(context);
            AppSession.init(context);
            return settings.getFloat("start_lon" + AppSession.guideId, -500.0f);
        } catch (Exception e) {
            ErrorLogger.log(e, false);
            return -1.0f;
        }
    }

    /**
     * The key joins the map index and the guide id: index 2 with guide 7 gives
     * "com.velbevik.osm.views.latitude27". The double is narrowed to float, so 38.3452123 is kept
     * to about seven significant digits.
     */
    public static void setMapLatitude(double latitude, int mapIndex, Context context) {
        try {
            AppPreferences settings = getInstance(context);
            AppSession.init(context);
            settings.putFloat("com.velbevik.osm.views.latitude" + mapIndex + AppSession.guideId, (float) latitude);
        } catch (Exception e) {
            ErrorLogger.log(e, false);
        }
    }

    /**
     * Reads the key built by setMapLatitude. Unset gives -500, and a failure gives -1.
     */
    public static float getMapLatitude(int mapIndex, Context context) {
        try {
            AppPreferences settings = getInstance(context);
            AppSession.init(context);
            return settings.getFloat("com.velbevik.osm.views.latitude" + mapIndex + AppSession.guideId, -500.0f);
        } catch (Exception e) {
            ErrorLogger.log(e, false);
            return -1.0f;
        }
    }

    /**
     * Same key scheme and float narrowing as setMapLatitude.
     */
    public static void setMapLongitude(double longitude, int mapIndex, Context context) {
        try {
            AppPreferences settings = getInstance(context);
            AppSession.init(context);
            settings.putFloat("com.velbevik.osm.views.longitude" + mapIndex + AppSession.guideId, (float) longitude);
        } catch (Exception e) {
            ErrorLogger.log(e, false);
        }
    }

    /**
     * Reads the key built by setMapLongitude. Unset gives -500, and a failure gives -1.
     */
    public static float getMapLongitude(int mapIndex, Context context) {
        try {
            AppPreferences settings = getInstance(context);
            AppSession.init(context);
            return settings.getFloat("com.velbevik.osm.views.longitude" + mapIndex + AppSession.guideId, -500.0f);
        } catch (Exception e) {
            ErrorLogger.log(e, false);
            return -1.0f;
        }
    }

    /**
     * Writes -1 to the zoom key for map index 2. getMapZoom(2, …) builds the same
     * "com.velbevik.osm.views.zoom22" key.
     */
    public static void resetMapZoom(Context context) {
        try {
            AppPreferences settings = getInstance(context);
            AppSession.init(context);
            // After this, getMapZoom(2, …) reads -1 rather than the 0 of a zoom that was never
            // set.
            settings.putInt("com.velbevik.osm.views.zoom22" + AppSession.guideId, -1);
        } catch (Exception e) {
            ErrorLogger.log(e, false);
        }
    }

    /**
     * The key is "zoom2" plus the index: mapIndex = 2 gives "com.velbevik.osm.views.zoom22". Unset
     * returns 0 and a failure returns -1.
     */
    public static int getMapZoom(int mapIndex, Context context) {
        try {
            AppPreferences settings = getInstance(context);
            AppSession.init(context);
            return settings.getInt("com.velbevik.osm.views.zoom2" + mapIndex + AppSession.guideId, 0);
        } catch (Exception e) {
            ErrorLogger.log(e, false);
            return -1;
        }
    }

    /**
     * Clears zoom, latitude and longitude for map index 2 of the current guide only; other map
     * indices keep their positions.
     */
    public static void clearMapPosition(Context context) {
        try {
            AppPreferences settings = getInstance(context);
            String[] keys = new String[3];
            AppSession.init(context);
            keys[0] = "com.velbevik.osm.views.zoom22" + AppSession.guideId;
            AppSession.init(context);
            keys[1] = "com.velbevik.osm.views.latitude2" + AppSession.guideId;
            AppSession.init(context);
            keys[2] = "com.velbevik.osm.views.longitude2" + AppSession.guideId;
            settings.removeAll(keys);
        } catch (Exception e) {
            ErrorLogger.log(e, false);
        }
    }

    /**
     * Defaults to true when unset, but a failure gives false.
     */
    public static boolean isAutoSyncJournal(Context context) {
        try {
            return getInstance(context).getBoolean("PREF_AUTO_SYNC_JN", true);
        } catch (Exception e) {
            ErrorLogger.log(e, false);
            return false;
        }
    }

    public static void setAutoSyncJournal(boolean enabled, Context context) {
        try {
            getInstance(context).putBoolean("PREF_AUTO_SYNC_JN", enabled);
        } catch (Exception e) {
            ErrorLogger.log(e, false);
        }
    }

    /**
     * Global flag, not per guide.
     */
    public static boolean isFreeGuide(Context context) {
        try {
            return getInstance(context).getBoolean("IS_FREE_GUIDE_V4", false);
        } catch (Exception e) {
            ErrorLogger.log(e, false);
            return false;
        }
    }

    public static void setFreeGuide(boolean z, Context context) {
        try {
            getInstance(context).putBoolean("IS_FREE_GUIDE_V4", z);
        } catch (Exception e) {
            ErrorLogger.log(e, false);
        }
    }

    /**
     * Empty codes are ignored. The stored language and formats are updated first, then the locale
     * is applied to both the given context's resources and the application's resources.
     */
    static void setLanguage(String languageCode, Context context) {
        try {
            if (!StringUtils.isEmpty(languageCode)) {
                getInstance(context).updateLanguage(languageCode, context);
                BaseInAppActivity.applyLocale(CursorUtils.toLocale(languageCode), context.getResources(), context.getApplicationContext().getResources(), false);
            }
        } catch (Exception e) {
            ErrorLogger.log(e, false);
        }
    }

    /**
     * Stores the code under both language keys and rebuilds the locale. It then records the
     * locale's language in the database, clears AppSettings' currency, rate and format caches so
     * they are rebuilt, and recreates the number formats. The database receives the normalized
     * language: "nb" becomes locale no_NO, so "no" is stored.
     */
    public final void updateLanguage(String languageCode, Context context) {
        putString("UFT_WEROIGER2", languageCode);
        putString("langKey", languageCode);
        this.locale = parseLocale(languageCode);
        AppSettings cache = AppSettings.getInstance(context);
        LanguageQueries.setUserLanguage(this.locale.getLanguage(), DatabaseHelper.getInstance(context));
        cache.cachedCurrentCurrency = null;
        cache.rateCache = null;
        cache.formatCache = null;
        initFormats(this.locale);
    }

    /**
     * Plain string write.
     */
    public final void putString(String key, String value) {
        this.preferences.a(key, value, false);
    }

    /**
     * Falls back to "en" when the locale has an empty language.
     */
    public static String getLanguageCode(Context context) {
        return StringUtils.defaultIfEmpty(getLocale(context).getLanguage(), "en");
    }

    /**
     * Returns the instance locale, or an "en" locale when the instance or its locale is missing.
     */
    public static Locale getLocale(Context context) {
        try {
            Locale current = getInstance(context).locale;
            if (current != null) {
                return current;
            }
        } catch (Exception e) {
            ErrorLogger.log(e, false);
        }
        if (!StringUtils.isEmpty("en")) {
            return CursorUtils.toLocale("en");
        }
        return CursorUtils.toLocale("en");
    }

    /**
     * Loads the account, changes the name and saves every account field back; always returns true.
     */
    public static boolean setAccountName(String name, Context context) {
        ItemDetails item = getInstance(context).getAccount(context);
        item.name = name;
        getInstance(context).saveAccount(item, context);
        return true;
    }

    /**
     * Replaces the cached account and writes every field. ZIS_VALID_GROUPINFO is stored plain; all
     * others are secure. The id is written as text, so -1 becomes "-1", which getAccount parses
     * back. The result comes from getAccount, which returns this same object, refilled from the
     * store when its secret key or name is empty.
     */
    public final ItemDetails saveAccount(ItemDetails item, Context context) {
        this.account = item;
        this.preferences.a("ZEMAIL", item.getImageUrl(context), true);
        this.preferences.a("ZIS_VALID_GROUPINFO", item.isValidGroupInfo, false);
        this.preferences.a("ZNAME", item.name, true);
        this.preferences.a("ZSECRETKEY", item.getSecretKey(context), true);
        this.preferences.a("ZPHONE", item.getIconUrl(context), true);
        this.preferences.a("ZIDSHARE", "" + item.id, true);
        // A null webAppLogin or webPage is written as the text "null", because it is concatenated
        // to "".
        this.preferences.a("ZWEBAPPLOGIN", "" + item.webAppLogin, true);
        this.preferences.a("ZWEBAPPPASSWORD", item.getWebAppPassword(context), true);
        this.preferences.a("ZWEBPAGE", "" + item.webPage, true);
        this.preferences.a("fmane", item.getFirstName(context), true);
        this.preferences.a("lmane", item.getLastName(context), true);
        this.preferences.a("royalty", item.getRoyalty(context), true);
        this.preferences.a("toppoiname", item.getTopPoiName(context), true);
        this.preferences.a("toptenpoi", item.getAddress(context), true);
        return getAccount(context);
    }

    /**
     * The value is saved as the account's address, under the "toptenpoi" key.
     */
    public static boolean setTopTenPoi(String topTenPoi, Context context) {
        ItemDetails item = getInstance(context).getAccount(context);
        item.setAddress(topTenPoi, context);
        getInstance(context).saveAccount(item, context);
        return true;
    }

    /**
     * Returns -1 only if getAccount gives null; an account without a stored id also yields -1 from
     * getAccount's default.
     */
    public static int getAccountShareId(Context context) {
        ItemDetails item = getInstance(context).getAccount(context);
        if (item != null) {
            return item.id;
        }
        return -1;
    }

    /**
     * Normalizes the current locale's language, for example "nb" to "no", and asks LanguageQueries
     * which language the guide supports. A null guide, an exception or an empty answer falls back
     * to "en". The result becomes the instance locale and is stored under both language keys.
     */
    public static void initGuideLanguage(Database guide, Context context) {
        String language = null;
        if (guide != null) {
            try {
                language = LanguageQueries.resolveLanguageCode(normalizeLanguage(getLocale(context).getLanguage()), guide);
            } catch (Exception e) {
                ErrorLogger.log(e, false);
            }
        }
        if (StringUtils.isEmpty(language)) {
            language = "en";
        }
        AppPreferences settings = getInstance(context);
        settings.locale = parseLocale(language);
        settings.putString("langKey", language);
        settings.putString("UFT_WEROIGER2", language);
    }

    /**
     * Null or empty gives "en". The four Norwegian variants give "no", and any other code is
     * returned unchanged.
     */
    public static String normalizeLanguage(String languageCode) {
        if (languageCode != null && languageCode.length() > 0) {
            if ("nn".equalsIgnoreCase(languageCode) || "nb_NO".equalsIgnoreCase(languageCode) || "no".equalsIgnoreCase(languageCode) || "nb".equalsIgnoreCase(languageCode)) {
                return "no";
            }
            return languageCode;
        }
        return "en";
    }

    /**
     * One-argument plain read; its result when the key is missing depends on the wrapper.
     */
    public final String getStringValue(String key) {
        return this.preferences.b(key);
    }

    /**
     * Secure counterpart of getStringValue.
     */
    public final String getSecureStringValue(String key) {
        return this.preferences.c(key);
    }

    /**
     * Both keys are always written. The current Locale object is kept when its language matches
     * the code in any case, so en_GB stays en_GB for "EN". Otherwise parseLocale builds a new one.
     */
    public final Locale setLocale(String languageCode) {
        putString("UFT_WEROIGER2", languageCode);
        putString("langKey", languageCode);
        Locale current = this.locale;
        if (current != null && current.getLanguage().equalsIgnoreCase(languageCode)) {
            return this.locale;
        }
        return this.locale = parseLocale(languageCode);
    }

    /**
     * Secure boolean write; read back with getSecureBoolean.
     */
    public final void putSecureBoolean(String str, boolean z) {
        this.preferences.a(str, z, true);
    }

    /**
     * A missing key reads as false.
     */
    public final boolean getSecureBoolean(String str) {
        return this.preferences.c(str, false, true);
    }

    /**
     * Tests the key exactly as given.
     */
    public final boolean contains(String key) {
        return this.preferences.a.contains(key);
    }

    /**
     * Long values use the wrapper's two-argument form, with no secure flag.
     */
    public final void putLong(String key, long value) {
        this.preferences.a(key, value);
    }

    /**
     * Reads a value written by putLong; the default covers a missing key.
     */
    public final long getLong(String key, long defaultValue) {
        return this.preferences.b(key, defaultValue);
    }

    /**
     * Secure counterpart of removeKeys.
     */
    public final void removeSecureKeys(String... keys) {
        this.preferences.a(true, keys);
    }

    /**
     * If the wrapper has no editor yet, one is opened from the preferences first, so apply always
     * has an editor. apply writes asynchronously and does not report failure.
     */
    public final void applyChanges() {
        com.android.a.a.c_2 prefs = this.preferences;
        if (prefs.b == null) {
            prefs.b = prefs.a.edit();
        }
        prefs.b.apply();
    }

    /**
     * Hides a text (a JSON payload kept in a file or an intent) with the preference obfuscator, in
     * the same form that getSecretStringOrNull reads back. A null text stays null.
     */
    public final String getSecretString(String text) {
        if (text == null) {
            return null;
        }
        return this.obfuscator.a(text, SECRET_DATA_KEY);
    }

    /**
     * Reads a text hidden by getSecretString. Null or unreadable input gives null.
     */
    public final String getSecretStringOrNull(String text) {
        if (StringUtils.isEmpty(text)) {
            return null;
        }
        try {
            return this.obfuscator.b(text, SECRET_DATA_KEY);
        } catch (Exception e) {
            ErrorLogger.log(e, false);
            return null;
        }
    }

    /**
     * Purchase check: answers from the stored purchase state of the guide. Only a completed store
     * purchase records it, so a guide never bought reads false.
     */
    public static boolean isPurchased(String path, Context context) {
        try {
            // The path is appended as text: "KY_PURCHASED_" plus the path, with a null path giving
            // "KY_PURCHASED_null".
            return getInstance(context).getSecureBoolean("KY_PURCHASED_".concat(String.valueOf(path)));
        } catch (Exception e) {
            ErrorLogger.log(e, false);
            return false;
        }
    }

    /**
     * Unlock check: answers from the stored unlock state of the guide (an unlock granted by the
     * store, such as a restored purchase). Nothing unlocked reads false.
     */
    public static boolean isUnlocked(String path, Context context) {
        try {
            // Same key scheme as isPurchased, with the "KY_UNLOCKED_" prefix.
            return getInstance(context).getSecureBoolean("KY_UNLOCKED_".concat(String.valueOf(path)));
        } catch (Exception e) {
            ErrorLogger.log(e, false);
            return false;
        }
    }

    /**
     * A guide counts as downloaded once its install set the secure AppSession.installedKey flag.
     */
    public static boolean isDownloaded(String path, Context context) {
        try {
            return getInstance(context).getSecureBoolean(AppSession.installedKey(path));
        } catch (Exception e) {
            ErrorLogger.log(e, false);
            return false;
        }
    }

    /**
     * Stores the POI count of the guide's full version under "nb_pois_full_version_" plus the
     * guide name.
     */
    public static void setPoiCount(String name, int count, Context context) {
        try {
            getInstance(context).putInt("nb_pois_full_version_".concat(String.valueOf(name)), count);
        } catch (Exception e) {
            ErrorLogger.log(e, false);
        }
    }

    /**
     * Fixed grid column count for phones; the tablet count is 4.
     */
    public static int getPhoneColumnCount() {
        return 3;
    }

    public static int getTabletColumnCount() {
        return 4;
    }

    public static String getSupportEmail() {
        return "support@mail.example";
    }
}
