package com.velbevik.guide;

import android.database.Cursor;

import com.velbevik.database.Database;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.ErrorLogger;

/**
 * The text pages of a guide: the HTML description a subject without places shows.
 */
public final class GuideTextQueries {

    private GuideTextQueries() {
    }

    /**
     * The subject's HTML text, in the app's language when there is one, else in any language;
     * null when the subject has no text or on error.
     */
    public static String getText(int subjectId, Database db) {
        try (Cursor cursor = db.rawQuery("SELECT ZTEXTHTML FROM ZDESCRIPTION WHERE ZSUBJECT=? AND ifnull(ZTEXTHTML,'')!=''"
                        + " ORDER BY CASE WHEN ZLANGUAGE=? THEN 0 ELSE 1 END LIMIT 1",
                new String[]{String.valueOf(subjectId), AppPreferences.getLanguageCode(db.context)})) {
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(0);
            }
        } catch (Exception e) {
            ErrorLogger.log(e, false);
        }
        return null;
    }
}
