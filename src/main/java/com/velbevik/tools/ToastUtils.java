package com.velbevik.tools;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.view.ViewGroup;
import android.widget.Toast;

import com.google.android.material.snackbar.Snackbar;
import com.runawaytrips.guides.alicante.R;
import com.velbevik.database.Database;
import com.velbevik.guide.CityQueries;
import com.velbevik.guide.Currency;
import com.velbevik.guide.GuideQueries;
import com.velbevik.guide.Trip;
import com.velbevik.offline.FileStorage;

import org.json.JSONArray;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Toasts, labels, currencies, sorting and the checks of what the offline guide has installed.
 */
public final class ToastUtils {

    private ToastUtils() {
    }

    // ---- toasts

    public static void show(int messageId, Context context) {
        if (context != null) {
            show(context.getString(messageId), context);
        }
    }

    public static void show(CharSequence message, Context context) {
        if (context != null && message != null) {
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * A message at the bottom of the given screen; duration is a Toast length. The icon is drawn
     * with the icon font, which this build does not ship, so only the text is shown.
     */
    public static void show(int messageId, String icon, int duration, ViewGroup parent, Context context) {
        if (context == null) {
            return;
        }
        if (parent == null) {
            Toast.makeText(context, messageId, duration).show();
            return;
        }
        Snackbar.make(parent, messageId, duration == Toast.LENGTH_LONG ? Snackbar.LENGTH_LONG : Snackbar.LENGTH_SHORT).show();
    }

    // ---- hidden strings

    /**
     * The key joined from three string resources. The keys are not part of this build, so this
     * is always the empty string the app gets when no key is configured.
     */
    public static String getApiKey(int first, int middle, int last, Context context) {
        return "";
    }

    /**
     * The salt of the settings obfuscator. Not part of this build: empty, as with no key
     * configured.
     */
    public static byte[] getSalt(Resources resources) {
        return new byte[0];
    }

    // ---- labels and icons

    /**
     * The icon of an item or transport type ("accommodation", "Train"...). The icon font is not
     * shipped with this build, so the type's initial stands in for its glyph.
     */
    public static String translateKey(String type) {
        if (type == null || type.trim().isEmpty()) {
            return "";
        }
        return type.trim().substring(0, 1).toUpperCase(Locale.ROOT);
    }

    /**
     * The header picture of a transport type.
     */
    public static int getTransportImage(String type) {
        return R.drawable.default_destination_bkg;
    }

    /**
     * Put before a terminal name: the transport's icon and a space.
     */
    public static String getTransportPrefix(String type, Context context) {
        String icon = translateKey(type);
        return icon.isEmpty() ? "" : icon + " ";
    }

    public static int getMyTripLabel() {
        return R.string.My_Trip_Journal;
    }

    public static int getLoginButtonText() {
        return R.string.Log_in;
    }

    public static int getImportLabel() {
        return R.string.Load_an_itinerary;
    }

    public static int getDetailLabelRes() {
        return R.string.Details;
    }

    public static String buildLabel(Database db) {
        return db.context.getString(R.string.Update_Content___Sync);
    }

    /**
     * When the current guide's content was last updated, null when it never was.
     */
    public static String getSyncDate(Database db) {
        long updatedAt = GuideQueries.getUpdateTimestamp(db, AppSession.guideId);
        if (updatedAt <= 0) {
            return null;
        }
        return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(new Date(updatedAt));
    }

    // ---- currencies and urls

    public static java.util.Currency getCurrency(Locale locale) {
        try {
            return java.util.Currency.getInstance(locale);
        } catch (IllegalArgumentException e) {
            return java.util.Currency.getInstance("USD");
        }
    }

    public static java.util.Currency toCurrency(String code) {
        try {
            return java.util.Currency.getInstance(code);
        } catch (Exception e) {
            return getCurrency(Locale.getDefault());
        }
    }

    /**
     * True when the currency is better named by its code: no symbol, or a symbol that is the code.
     */
    public static boolean useCurrencyCode(Currency currency) {
        return currency == null || StringUtils.isBlank(currency.symbol) || currency.symbol.equalsIgnoreCase(currency.name);
    }

    /**
     * Whole amounts in the currency, in the user's locale.
     */
    public static NumberFormat createNumberFormat(String currencyCode, Locale locale) {
        NumberFormat format = NumberFormat.getCurrencyInstance(locale);
        format.setCurrency(toCurrency(currencyCode));
        format.setMaximumFractionDigits(0);
        return format;
    }

    /**
     * Fills the ---currency---, ---language--- and ---group--- placeholders of a partner URL.
     */
    public static String buildUrlWithParams(String url, String currency, String group, Context context) {
        if (url == null) {
            return null;
        }
        return url.replace("---currency---", encode(currency))
                .replace("---language---", AppPreferences.getInstance(context).locale.getLanguage())
                .replace("---group---", encode(group));
    }

    private static String encode(String value) {
        return android.net.Uri.encode(value == null ? "" : value);
    }

    /**
     * SQL expression of a place's closeness to a point: the cosine of the angle between them, from
     * the place's stored sines and cosines, so that the callers' descending order lists the nearest
     * first. The numbers come from the device position, never from text input.
     */
    public static String distanceExpression(double latitude, double longitude) {
        double lat = Math.toRadians(latitude), lon = Math.toRadians(longitude);
        return String.format(Locale.ROOT,
                "(ZPOI.ZSINLAT*%1$.15f+ZPOI.ZCOSLAT*%2$.15f*(ZPOI.ZCOSLON*%3$.15f+ZPOI.ZSINLON*%4$.15f))",
                Math.sin(lat), Math.cos(lat), Math.cos(lon), Math.sin(lon));
    }

    public static JSONArray readJson(File file, Context context) {
        try {
            return new JSONArray(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        } catch (Exception e) {
            ErrorLogger.log(e, false);
            return new JSONArray();
        }
    }

    // ---- sorting

    /**
     * By trip dates when both the trip and the subject have dates, else the fallback.
     */
    public static String getSorting(boolean tripHasDates, boolean subjectHasTripDates) {
        return tripHasDates && subjectHasTripDates ? "trip_dates" : getFallbackSorting();
    }

    public static String getFallbackSorting() {
        return "name";
    }

    /**
     * The trip's filter when it has one, else the subject's, else the fallback sorting.
     */
    public static String defaultFilter(String tripFilter, String subjectFilter) {
        if (!StringUtils.isEmpty(tripFilter)) {
            return tripFilter;
        }
        return StringUtils.isEmpty(subjectFilter) ? getFallbackSorting() : subjectFilter;
    }

    /**
     * Stored start and end (-1 when unset), each defaulting to the trip's.
     */
    public static Date[] getDateRange(long start, long end, Trip trip) {
        long from = start > 0 ? start : trip != null && trip.startDate > 0 ? trip.startDate : -1;
        long to = end > 0 ? end : trip != null && trip.endDate > 0 ? trip.endDate : -1;
        return new Date[]{from > 0 ? new Date(from) : null, to > 0 ? new Date(to) : null};
    }

    // ---- offline guide state

    public static boolean isGuideDownloaded(String guideId, Context context) {
        return AppPreferences.getInstance(context).getSecureBoolean(AppSession.installedKey(guideId));
    }

    public static boolean hasCachedGuide(String guideId, Context context) {
        return new File(FileStorage.getInstance(context).cacheFile(guideId)).exists();
    }

    public static boolean hasBundledGuide(String guideId, Context context) {
        return CursorUtils.assetSize(context, "data/" + FileStorage.databaseName(context)) > 0;
    }

    public static boolean isMapInstalled(String guideId, Context context) {
        String[] files = new File(FileStorage.getInstance(context).mapDir()).list();
        return files != null && files.length > 0;
    }

    /**
     * Every real city has a map; a ghost city has none.
     */
    public static boolean hasMap(String destination) {
        return !StringUtils.isBlank(destination) && !GuideQueries.isGhostCity(destination);
    }

    public static boolean isTripDataReady(String guideId, Context context) {
        return new File(FileStorage.getInstance(context).databaseDir, FileStorage.databaseName(context)).exists();
    }

    public static boolean needsPictures(String guideId, Context context) {
        return !GuideQueries.isGhostCity(guideId) && CursorUtils.assetSize(context, "data/pictures") > 0;
    }

    public static boolean saveMetroRoutes(String citySku, Context context) {
        AppPreferences.getInstance(context).putSecureBoolean("metro_routes_" + citySku, true);
        return true;
    }

    public static boolean saveStreetRoutes(String citySku, Context context) {
        AppPreferences.getInstance(context).putSecureBoolean("street_routes_" + citySku, true);
        return true;
    }

    /**
     * Index 0: street routes installed for every city of the guide; index 1: metro routes.
     */
    public static boolean[] getRouteStatus(String guideId, Database db) {
        boolean street = true;
        boolean metro = true;
        AppPreferences settings = AppPreferences.getInstance(db.context);
        try (Cursor cursor = CityQueries.queryCitySkus(db, guideId)) {
            while (cursor != null && cursor.moveToNext()) {
                String sku = cursor.getString(0);
                street &= settings.getSecureBoolean("street_routes_" + sku);
                metro &= settings.getSecureBoolean("metro_routes_" + sku);
            }
        }
        return new boolean[]{street, metro};
    }

    public static boolean isMetroAvailable(Database db) {
        return getRouteStatus(AppSession.guideId, db)[1];
    }
}
