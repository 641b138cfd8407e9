/*
 * Loads the terms and privacy documents linked to the app guide for the current language, falling
 * back to English, and gives each one a title, a sort key and a separator based on its model type.
 */
package com.velbevik.guide;

import android.content.res.Resources;
import android.database.Cursor;
import android.database.DatabaseUtils;

import com.velbevik.database.Database;
import com.velbevik.dao.model.LegalEntry;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.ErrorLogger;
import com.runawaytrips.guides.alicante.R;

import java.util.ArrayList;

public final class LegalDocument extends LegalEntry {
    /**
     * Private, so instances come only from rows built by queryLegalDocuments.
     */
    private LegalDocument(int guideId, String language, String modelType, String link) {
        super(guideId, language, modelType, link);
    }

    /**
     * The app language is quoted as an SQL literal before use. A second query with 'en' runs only
     * when the first finds nothing and the language is not already English, so de with no German
     * documents returns the English ones.
     */
    public static ArrayList<LegalDocument> listLegalDocuments(Database db) {
        String appLanguage = AppPreferences.getLanguageCode(db.context);
        ArrayList<LegalDocument> list = queryLegalDocuments(DatabaseUtils.sqlEscapeString(String.valueOf(appLanguage)), db);
        if (list.isEmpty() && !"en".equalsIgnoreCase(appLanguage)) {
            list = queryLegalDocuments("'en'", db);
        }
        return list;
    }

    /**
     * languageExpression is inserted into the SQL verbatim, so it must already be a quoted
     * literal. Only rows with a zlegal match of type terms_conditions or privacy_policy in that
     * language survive. Grouping by link leaves one row per distinct link, and privacy policy rows
     * are ordered ahead of terms. No columns of the LANGUAGE join are read.
     */
    private static ArrayList<LegalDocument> queryLegalDocuments(String languageExpression, Database db) {
        ArrayList<LegalDocument> documents = new ArrayList<>();
        try (Cursor cursor = db.rawQuery(
                "select zguide.zidmtrip,zlegal.zlanguage ,zlegal.zmodeltype ,zlegal.zlink from zguide  left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON ZLANGUAGECONFITEM.ZIDMTRIP not null and LANGUAGEDEFAULT.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  or  ZLANGUAGECONFITEM.ZLANGUAGE is null  and  LANGUAGEDEFAULT.ZIDMTRIP = (  select ZLANGUAGECONFITEM.ZLANGUAGE  from ZLANGUAGECONFITEM  where ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  and ZLANGUAGECONFITEM.ZLANGUAGECONF= ( select ZGUIDE.ZLANGUAGECONF  from zguide  where  zguide.zguidetype = 'app'  limit 1  )  limit 1 )  left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1  then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end  left join zlegal on zguide.zidmtrip=zlegal.zmodelid  and "
                        + languageExpression
                        + "=zlegal.zlanguage  and ( zlegal.zmodeltype='terms_conditions'  or zlegal.zmodeltype='privacy_policy'  )  where  zguide.zguidetype='app'  and zlegal.z_pk not null  group by zlegal.zlink  order by  case when zlegal.zmodeltype='terms_conditions'  then 1 else 0 end ",
                null)) {
            while (cursor != null && cursor.moveToNext()) {
                // The column order is guide id, language, model type and link, matching the
                // constructor.
                documents.add(new LegalDocument(cursor.getInt(0), cursor.getString(1), cursor.getString(2), cursor.getString(3)));
            }
        } catch (Throwable t) {
            ErrorLogger.log(t, false);
        }
        return documents;
    }

    /**
     * Terms get -1002 and every other type gets -1000, so terms come first under ascending order.
     */
    public final int getSortKey() {
        return "terms_conditions".equalsIgnoreCase(modelType) ? -1002 : -1000;
    }

    /**
     * Any type other than terms_conditions gets the privacy policy title.
     */
    public final String getTitle(Resources res) {
        return "terms_conditions".equalsIgnoreCase(modelType)
                ? res.getString(R.string.Terms_of_use)
                : res.getString(R.string.Privacy_policy);
    }

    /**
     * Returns one of two fixed strings: one for privacy_policy and the other for every other type.
     */
    public final String getSeparator() {
        return "privacy_policy".equalsIgnoreCase(modelType) ? " đ " : " r ";
    }
}
