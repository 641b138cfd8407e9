package com.velbevik.tools;

import android.content.Context;
import android.database.Cursor;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.velbevik.database.Database;
import com.velbevik.database.DatabaseHelper;
import com.velbevik.guide.Currency;
import com.velbevik.guide.LanguageQueries;
import com.velbevik.guide.SubjectSettings;
import com.velbevik.map.SKMapSurfaceViewIMap;
import com.velbevik.osm.bounds.RegionBounds;

import java.text.NumberFormat;
import java.util.HashMap;

/**
 * Settings of the selected guide, read from its ZGUIDE row and the rows it points to, plus the
 * caches that depend on the selection (region bounds, currency, per-subject settings). One
 * instance per process; refresh reloads it after the selected guide changes and reset drops the
 * caches.
 */
public final class AppSettings {
    private static AppSettings instance;

    private final Context context;

    /**
     * ZGUIDE.ZHASCITYAREAFILTER: the guide's city is split into city areas that the user filters
     * by (city area overlay, city area selector, main city area).
     */
    public boolean cityAreaEnabled;
    /**
     * Rows name the municipality before the city area; true when the guide has no city areas.
     */
    public boolean municipalityFirst = true;
    /**
     * ZGUIDE.ZHASGENIUS: the trip planner and its ordering options are offered.
     */
    public boolean enabled;
    /**
     * The guide's period types include an accommodation (ZPERIODTYPE.ZISACCOMMODATION), so trips
     * can hold a stay and "near my accommodation" applies.
     */
    public boolean accommodationEnabled;
    /**
     * ZIDMTRIP of the main city (ZCITY.ZISMAIN = 1), -1 when there is none.
     */
    public int cityId = -1;
    /**
     * The map runs from the offline package rather than online.
     */
    public boolean offline;
    /**
     * In-memory copy of the distance unit, so open screens follow a change at once.
     */
    public boolean metricUnits;

    public RegionBounds currentRegionCache;
    public Currency cachedCurrency;
    public Currency cachedCurrentCurrency;
    public NumberFormat formatCache;
    public Double rateCache;
    public final HashMap<Integer, SubjectSettings> subjects = new HashMap<>();

    private AppSettings(Context context) {
        this.context = context;
        refresh(context);
    }

    /**
     * Built on first use from the application context and the database selection at that moment.
     */
    public static synchronized AppSettings getInstance(Context context) {
        if (instance == null) {
            instance = new AppSettings(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * The instance built so far, null before the first getInstance.
     */
    public static AppSettings get() {
        return instance;
    }

    /**
     * Reloads the guide's settings and drops the caches that depend on the selection. A failed
     * query is logged and leaves the previous values.
     */
    public final void refresh(Context context) {
        clearCaches();
        this.metricUnits = AppPreferences.isDistanceUnitMetric(context);
        Database db = DatabaseHelper.getInstance(context);
        try (Cursor c = db.rawQuery("SELECT ZGUIDE.ZHASCITYAREAFILTER, ZGUIDE.ZHASGENIUS, "
                + "(SELECT count(*) FROM ZPERIODTYPECONFITEM LEFT JOIN ZPERIODTYPE ON ZPERIODTYPE.ZIDMTRIP = ZPERIODTYPECONFITEM.ZPERIODTYPE "
                + "WHERE ZPERIODTYPECONFITEM.ZPERIODTYPECONF = ZGUIDE.ZPERIODTYPECONF AND ZPERIODTYPE.ZISACCOMMODATION = 1), "
                + "(SELECT ZCITY.ZIDMTRIP FROM ZCITY WHERE ZCITY.ZISMAIN = 1 LIMIT 1), "
                + "(SELECT ZVOYAGE.ZISOFFLINE FROM ZVOYAGE WHERE ZVOYAGE.ZISMAIN = 1 LIMIT 1) "
                + "FROM ZGUIDE WHERE ZGUIDE.ZISSELECTED = 1 LIMIT 1", null)) {
            if (c != null && c.moveToFirst()) {
                this.cityAreaEnabled = c.getInt(0) == 1;
                this.municipalityFirst = !this.cityAreaEnabled;
                this.enabled = c.getInt(1) == 1;
                this.accommodationEnabled = c.getInt(2) > 0;
                this.cityId = c.isNull(3) ? -1 : c.getInt(3);
                this.offline = c.getInt(4) == 1;
            }
        } catch (Exception e) {
            ErrorLogger.log(e, false);
        }
    }

    private void clearCaches() {
        currentRegionCache = null;
        cachedCurrency = null;
        cachedCurrentCurrency = null;
        formatCache = null;
        rateCache = null;
        subjects.clear();
    }

    /**
     * Drops the caches of the instance built so far; the next reads query again.
     */
    public static void reset() {
        AppSettings current = instance;
        if (current != null) {
            current.clearCaches();
        }
    }

    /**
     * Keeps a subject's settings under its id and returns them.
     */
    public final SubjectSettings store(SubjectSettings settings) {
        subjects.put(settings.id, settings);
        return settings;
    }

    /**
     * Purchase check for the session guide (AppSession.isPremium); false before any instance
     * exists.
     */
    public static boolean isPremium() {
        AppSettings current = instance;
        return current != null && AppSession.isPremium(current.context);
    }

    /**
     * Sets the offline mode of the instance built so far; false when there is none yet.
     */
    public static boolean setOfflineMode(boolean offline) {
        AppSettings current = instance;
        if (current == null) {
            return false;
        }
        current.offline = offline;
        return true;
    }

    /**
     * Applies the session's map choice to the settings a Skobbler map runs with: the online
     * (OSRM) map turns the offline mode off; otherwise the guide's offline flag stays.
     */
    public static void apply(SKMapSurfaceViewIMap map, boolean onlineMap) {
        AppSettings settings = getInstance(map.getContext());
        if (onlineMap) {
            settings.offline = false;
        }
    }

    /**
     * The offline map needs the guide's map package: a missing package switches to online.
     */
    public static void updateStatus(boolean mapPackageMissing) {
        AppSettings current = instance;
        if (current != null) {
            current.offline &= !mapPackageMissing;
        }
    }

    /**
     * ZIDMTRIP of the main voyage, -1 when there is none or no instance yet.
     */
    public static int getVoyageId() {
        AppSettings current = instance;
        if (current == null) {
            return -1;
        }
        try (Cursor c = DatabaseHelper.getInstance(current.context).rawQuery("SELECT ZIDMTRIP FROM ZVOYAGE WHERE ZISMAIN = 1 LIMIT 1", null)) {
            if (c != null && c.moveToFirst()) {
                return c.getInt(0);
            }
        } catch (Exception e) {
            ErrorLogger.log(e, false);
        }
        return -1;
    }

    /**
     * Google Play services are present and usable on this device; false before any instance
     * exists.
     */
    public static boolean useGooglePlayServices() {
        AppSettings current = instance;
        return current != null
                && GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(current.context) == ConnectionResult.SUCCESS;
    }

    /**
     * The language that descriptions are shown in: the app language when the guide offers it,
     * else the guide's fallback (LanguageQueries.resolveLanguageCode).
     */
    public static String getDescriptionLanguage(Context context) {
        return LanguageQueries.resolveLanguageCode(AppPreferences.getLanguageCode(context), DatabaseHelper.getInstance(context));
    }
}
