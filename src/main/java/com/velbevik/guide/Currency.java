/*
 * Represents a row of the ZCURRENCY table and looks currencies up by name, by id, for the selected
 * guide's city and from the user's stored setting. Lookups by name or id fall back to the USD row,
 * and then to a blank Currency, when nothing matches or a query fails. Two results are memoized on
 * the AppSettings singleton: getCachedCurrency stores the guide city's currency, which
 * CityQueries.markMainCity clears, and getCurrentCurrency stores the currency from preferences.
 * Equality and hashing use the name(symbol) text from toString, compared without regard to case.
 */
package com.velbevik.guide;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.Locale;

import com.velbevik.database.Database;
import com.velbevik.database.PoiSqlColumns;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.CursorUtils;
import com.velbevik.tools.ErrorLogger;
import com.velbevik.tools.StringUtils;
import com.velbevik.tools.ToastUtils;

public final class Currency {

    public String name;
    public String longName;
    public String symbol;
    public double rate;
    /**
     * Stays 0 on a Currency built by getCachedCurrency, which never reads ZIDMTRIP, so isValid is
     * false for it.
     */
    public int dbId;

    public Currency() {
    }

    public Currency(int dbId) {
        this.dbId = dbId;
    }

    public static ArrayList<Currency> getAllCurrencies(Database db) {
        ArrayList<Currency> items = new ArrayList<Currency>();
        try (Cursor cursor = db.query("zcurrency", PoiSqlColumns.subjectColumns, null,
                new String[]{}, "zname")) {
            // A null cursor gives an empty list, and an exception keeps the rows read before it.
            while (cursor != null && cursor.moveToNext()) {
                Currency set = new Currency();
                set.name = Database.getString(cursor, "ZNAME");
                set.longName = Database.getString(cursor, "ZLONGNAME");
                set.symbol = Database.getString(cursor, "ZSYMBOL");
                set.rate = Database.getDouble(cursor, "ZRATE");
                set.dbId = Database.getInt(cursor, "ZIDMTRIP");
                items.add(set);
            }
        } catch (Throwable e) {
            ErrorLogger.log(e, false);
        }
        return items;
    }

    /**
     * Returns the first row whose ZNAME equals currencyName. With no match or an error it returns
     * getDefaultCurrency's result instead, so an unknown code such as "XYZ" yields USD.
     */
    private static Currency findByName(String currencyName, Database db) {
        Currency currency = new Currency();
        try (Cursor cursor = db.query("ZCURRENCY", PoiSqlColumns.subjectColumns, "ZNAME=?",
                new String[]{currencyName})) {
            if (cursor != null && cursor.moveToFirst())
                return fillFromCursor(currency, cursor);
        } catch (Throwable e) {
            ErrorLogger.log(e, false);
        }
        return getDefaultCurrency(db);
    }

    /**
     * Works like findByName but matches ZIDMTRIP, the id kept in dbId, passed to the query as a
     * string.
     */
    public static Currency findById(int currencyId, Database db) {
        Currency currency = new Currency();
        try (Cursor cursor = db.query("ZCURRENCY", PoiSqlColumns.subjectColumns, "ZIDMTRIP=?",
                new String[]{String.valueOf(currencyId)})) {
            if (cursor != null && cursor.moveToFirst())
                return fillFromCursor(currency, cursor);
        } catch (Throwable e) {
            ErrorLogger.log(e, false);
        }
        return getDefaultCurrency(db);
    }

    /**
     * Looks up the USD row. If that row is missing or the query throws, it returns a blank
     * Currency with null fields and dbId 0, which isValid rejects.
     */
    public static Currency getDefaultCurrency(Database db) {
        Currency currency = new Currency();
        try {
            Cursor cursor = db.query("ZCURRENCY", PoiSqlColumns.subjectColumns, "ZNAME=?",
                    new String[]{"USD"});
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst())
                        return fillFromCursor(currency, cursor);
                } finally {
                    cursor.close();
                }
            }
        } catch (Throwable e) {
            ErrorLogger.log(e, false);
        }
        return currency;
    }

    /**
     * Get the currency of the selected guide's city, cached after the first lookup.
     *
     * @param db Database instance
     * @return Currency instance with name, longName, symbol and rate, or null
     */
    public static Currency getCachedCurrency(Database db) {
        // A null cache counts as empty, so when the query finds no currency it runs again on every
        // call.
        if (AppSettings.getInstance(db.context).cachedCurrency != null)
            return AppSettings.getInstance(db.context).cachedCurrency;

        Currency result = null;
        try {
            // The LEFT JOINs keep the selected guide's row even without a city or currency, so the
            // returned name can be null. LIMIT 1 means at most one row is examined.
            String query = " SELECT  zcurrency.zname,"
                    + "zcurrency.zlongname,"
                    + "zcurrency.zsymbol,"
                    + "zcurrency.zrate "
                    + "FROM zguide "
                    + "LEFT JOIN zregiontype ON zregiontype.zsku='city' "
                    + "LEFT JOIN zcity ON zcity.zguide=zguide.zidmtrip AND zregiontype.zidmtrip=zcity.zregiontype "
                    + "LEFT JOIN zcurrency ON zcurrency.zidmtrip=zcity.zcurrency "
                    + "WHERE  zguide.zisselected=1 LIMIT 1 ";

            Cursor cursor = db.rawQuery(query, null);
            if (cursor != null) {
                try {
                    while (cursor.moveToNext()) {
                        String currencyName = cursor.getString(0);
                        // A row with an empty name is skipped, which leaves result null.
                        if (!StringUtils.isEmpty(currencyName)) {
                            result = new Currency();
                            result.name = currencyName;
                            result.longName = cursor.getString(1);
                            result.symbol = cursor.getString(2);
                            result.rate = cursor.getDouble(3);
                            break;
                        }
                    }
                } finally {
                    cursor.close();
                }
            }
        } catch (Throwable e) {
            ErrorLogger.log(e, false);
        }

        // The result is stored even when it is null.
        AppSettings.getInstance(db.context).cachedCurrency = result;
        return result;
    }

    /**
     * Get the current user-facing currency, cached after the first lookup.
     *
     * @param db Database instance
     * @return Currency instance or null
     */
    public static Currency getCurrentCurrency(Database db) {
        try {
            // Unlike getCachedCurrency, this cache is filled from the stored preference, not from
            // the selected guide.
            if (AppSettings.getInstance(db.context).cachedCurrentCurrency != null) {
                return AppSettings.getInstance(db.context).cachedCurrentCurrency;
            }

            Currency currency = loadCurrencyFromPrefs(db);

            // The loaded value may be the USD fallback or a blank Currency. Either is cached and
            // returned on later calls until cachedCurrentCurrency is cleared.
            AppSettings.getInstance(db.context).cachedCurrentCurrency = currency;

            return currency;
        } catch (Exception e) {
            ErrorLogger.log(e, false);
            return null;
        }
    }

    /**
     * Loads the currency stored in the settings, storing the default locale's currency first if none is set.
     */
    public static Currency loadCurrencyFromPrefs(Database db) {
        try {
            AppPreferences prefs = AppPreferences.getInstance(db.context);
            String currencyKey = prefs.getString("currencyKey", "");

            // On first use, the key comes from ToastUtils.getCurrency for the default locale and
            // is written back, so later calls read the stored key.
            if (StringUtils.isEmpty(currencyKey)) {
                currencyKey = ToastUtils.getCurrency(Locale.getDefault()).getCurrencyCode();
                prefs.putString("currencyKey", currencyKey);
            }

            return Currency.findByName(currencyKey, db);
        } catch (Exception e) {
            ErrorLogger.log(e, false);
            // Falls back to the USD lookup, or to null when there is no database.
            return db != null ? Currency.getDefaultCurrency(db) : null;
        }
    }

    public static Currency fromSerialized(String stringToSerialize) {
        // Expects five fields joined by "---###---" in the order name, longName, symbol, rate,
        // dbId, for example "EUR---###---Euro---###---€---###---1.1---###---3". Fewer fields throw
        // ArrayIndexOutOfBoundsException, and bad numbers throw NumberFormatException. An empty
        // string returns null.
        if (!StringUtils.isEmpty((CharSequence) stringToSerialize)) {
            String[] items = stringToSerialize.split("---###---");

            Currency currency = new Currency();
            currency.name = items[0];
            currency.longName = items[1];
            currency.symbol = items[2];
            currency.rate = Double.parseDouble(items[3]);
            currency.dbId = Integer.parseInt(items[4]);
            return currency;
        }

        return null;
    }

    /**
     * Compares the string representations of both objects, ignoring case.
     */
    @Override
    final public boolean equals(Object object) {
        // Any object whose toString matches counts as equal, not just a Currency. For example,
        // EUR(€) equals eur(€), and it also equals the String "EUR(€)".
        return object != null && toString().equalsIgnoreCase(object.toString());
    }

    /**
     * Hashes the string representation, ignoring case, to stay consistent with equals.
     */
    @Override
    final public int hashCode() {
        String text = toString();
        int hash = 0;
        for (int i = 0; i < text.length(); i++) {
            // Passing each char through upper and then lower case matches how equalsIgnoreCase
            // compares chars, so strings that compare equal get the same hash.
            hash = 31 * hash + Character.toLowerCase(Character.toUpperCase(text.charAt(i)));
        }
        return hash;
    }

    /**
     * Returns a string representation of the object in the format name(symbol), e.g. EUR(€).
     *
     * @return returns a string representation of the object.
     */
    @Override
    final public String toString() {
        // A null name or symbol prints as "null", so a blank Currency gives null(null).
        return name + "(" + symbol + ")";
    }

    final public boolean isValid() {
        // Requires a positive database id and a non-empty name. Currencies from getCachedCurrency
        // and the blank fallback fail this because their dbId stays 0.
        return dbId > 0 && !StringUtils.isEmpty(name);
    }

    /**
     * Copies the five columns, read by name, into the given object and returns it, so callers can
     * return the result directly.
     */
    private static Currency fillFromCursor(Currency currency, Cursor cursor) {
        String name = Database.getString(cursor, "ZNAME");
        String longName = Database.getString(cursor, "ZLONGNAME");
        String symbol = Database.getString(cursor, "ZSYMBOL");
        currency.name = name;
        currency.longName = longName;
        currency.symbol = symbol;
        currency.rate = Database.getDouble(cursor, "ZRATE");
        currency.dbId = Database.getInt(cursor, "ZIDMTRIP");
        return currency;
    }
}
