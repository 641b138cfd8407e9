/*
 * Picks and records which content language the guide uses, through SQL over ZLANGUAGE, the
 * language configuration items and ZGUIDE. collectLanguageCodes builds an ordered candidate list.
 * resolveLanguageCode and getDefaultLanguageCode each walk a coalesce chain of fallbacks that ends
 * in en. setUserLanguage moves the ZUSERLANGUAGE flag that both chains check first or second.
 * Every method logs failures instead of throwing them.
 */
package com.velbevik.guide;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;

import com.velbevik.database.Database;
import com.velbevik.tools.ErrorLogger;
import com.velbevik.tools.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class LanguageQueries {

    /**
     * Requested codes come first in their own order and are kept even if repeated. Query codes
     * (the guide's default, every configured default and the user's language) are appended only
     * when not yet present, so requested {de} with query results en and de gives [de, en]. If the
     * query itself fails, nothing has been added yet and an empty array is returned.
     */
    public static String[] collectLanguageCodes(String[] requestedLanguages, String guideSku, Database db) {
        List<String> languages = new ArrayList<>();
        try (Cursor cursor = db.rawQuery(
                " SELECT LANGUAGEDEFAULT.zcode FROM zguide  LEFT JOIN ZLANGUAGECONFITEM ON ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF AND ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON LANGUAGEDEFAULT.ZIDMTRIP=ZLANGUAGECONFITEM.ZLANGUAGE  WHERE  zguide.zsku= ? union  SELECT LANGUAGEDEFAULT.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON LANGUAGEDEFAULT.ZIDMTRIP=ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  union  select languageuserdefault.zcode from ZLANGUAGE  languageuserdefault WHERE languageuserdefault.zuserlanguage=1 ",
                new String[]{guideSku})) {
            if (requestedLanguages != null) {
                for (int i = 0; i < requestedLanguages.length; i++) {
                    languages.add(requestedLanguages[i]);
                }
            }
            while (cursor != null && cursor.moveToNext()) {
                String languageCode = cursor.getString(0);
                if (!languages.contains(languageCode)) {
                    languages.add(languageCode);
                }
            }
        } catch (Exception e) {
            ErrorLogger.log(e, false);
        }
        return languages.toArray(new String[0]);
    }

    public static boolean setUserLanguage(String languageCode, Database db) {
        try {
            ContentValues values = new ContentValues();
            values.clear();
            // Clearing every flagged row first means that after the second update only rows with
            // the new code are flagged. When the code matches no row, the flag ends up cleared
            // everywhere and false is returned.
            values.put("ZUSERLANGUAGE", 0);
            db.update("ZLANGUAGE", "ZUSERLANGUAGE=1", values);

            // put replaces the 0 stored under the same key, so the same values object serves both
            // updates.
            values.put("ZUSERLANGUAGE", 1);
            return db.update("ZLANGUAGE", "ZCODE=" + DatabaseUtils.sqlEscapeString(String.valueOf(languageCode)), values) > 0;
        } catch (Throwable t) {
            ErrorLogger.log(t, false);
        }
        return false;
    }

    public static String resolveLanguageCode(String preferredLanguage, Database db) {
        // The first non-null value wins: the preferred code if the app guide's configuration
        // offers it, then the flagged user language, then the configured default, then en. For
        // example, preferred fr not offered with de flagged gives de. An empty result or any error
        // also yields en.
        try (Cursor cursor = db.rawQuery(
                " SELECT coalesce (( select zlanguage.zcode  from zguide  left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF   left join ZLANGUAGE   on ZLANGUAGE.ZIDMTRIP=ZLANGUAGECONFITEM.ZLANGUAGE  where  zguide.zguidetype='app'  and zlanguage.zcode= ? "
                        + " limit 1 ) , (select zcode FROM ZLANGUAGE WHERE ZLANGUAGE.ZUSERLANGUAGE=1 LIMIT 1) ,(select LANGUAGEDEFAULT.zcode from zguide  left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF AND ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  left join ZLANGUAGE LANGUAGEDEFAULT on LANGUAGEDEFAULT.ZIDMTRIP=ZLANGUAGECONFITEM.ZLANGUAGE ) ,'en' ) ",
                new String[]{String.valueOf(preferredLanguage)})) {
            if (cursor != null && cursor.moveToFirst()) {
                String languageCode = cursor.getString(0);
                if (!StringUtils.isEmpty(languageCode)) {
                    return languageCode;
                }
            }
        } catch (Exception e) {
            ErrorLogger.log(e, false);
        }
        return "en";
    }

    public static String getDefaultLanguageCode(Database db) {
        // The chain runs: user flag, device language if offered, configured default, Spanish for
        // devices in Spain only, then en. So a ca_ES device gets Spanish only when Catalan is not
        // offered and no default is configured.
        String spanishFallback = "es".equalsIgnoreCase(Locale.getDefault().getCountry())
                ? " , ( select zlanguage.zcode  from zguide  left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF   left join ZLANGUAGE   on ZLANGUAGE.ZIDMTRIP=ZLANGUAGECONFITEM.ZLANGUAGE  where  zguide.zguidetype='app'  and zlanguage.zcode='es'  limit 1 )"
                : "";
        try (Cursor cursor = db.rawQuery(
                " SELECT coalesce (   (select zcode FROM ZLANGUAGE WHERE ZLANGUAGE.ZUSERLANGUAGE=1 LIMIT 1)  , ( select zlanguage.zcode  from zguide  left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF   left join ZLANGUAGE   on ZLANGUAGE.ZIDMTRIP=ZLANGUAGECONFITEM.ZLANGUAGE  where  zguide.zguidetype='app'  and zlanguage.zcode='"
                        + Locale.getDefault().getLanguage()
                        + "'  limit 1 ),(select LANGUAGEDEFAULT.zcode from zguide  left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF AND ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  left join ZLANGUAGE LANGUAGEDEFAULT on LANGUAGEDEFAULT.ZIDMTRIP=ZLANGUAGECONFITEM.ZLANGUAGE )"
                        + spanishFallback
                        + " , 'en' ) ",
                null)) {
            if (cursor != null && cursor.moveToFirst()) {
                String languageCode = cursor.getString(0);
                if (!StringUtils.isEmpty(languageCode)) {
                    return languageCode;
                }
            }
        } catch (Exception e) {
            ErrorLogger.log(e, false);
        }
        return "en";
    }
}
