package com.velbevik.guide;

import android.database.Cursor;

import com.velbevik.database.Database;
import com.velbevik.database.SqlFilters;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.CursorUtils;
import com.velbevik.tools.ErrorLogger;

import java.util.ArrayList;

/**
 * One row of an info list: a More-panel entry (id, title, icon glyph in subtitle, text or link in
 * description) or a guide article (ZARTICLE.ZIDMTRIP as id, Z_PK as rowId, its text as description).
 */
public class InfoItem {
    /** Article category of the help articles, the id of the More panel's Help row. */
    public static final int HELP_CATEGORY = 22;

    public int id;
    public long rowId;
    public String title;
    public String subtitle;
    public String description;

    public InfoItem(int id, String title, String subtitle) {
        this(id, title, subtitle, null);
    }

    public InfoItem(int id, String title, String subtitle, String description) {
        this.id = id;
        this.title = title;
        this.subtitle = subtitle;
        this.description = description;
    }

    private static String language(Database db) {
        return AppPreferences.getInstance(db.context).locale.getLanguage();
    }

    static ArrayList<InfoItem> readArticles(String where, String[] args, Database db) {
        ArrayList<InfoItem> items = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT ZARTICLE.Z_PK, ZARTICLE.ZIDMTRIP, ZARTICLE.ZTITLE, ZDESCRIPTION.ZTEXTHTML"
                    + " FROM ZARTICLE"
                    + " LEFT JOIN ZGUIDE ON ZGUIDE.ZIDMTRIP=ZARTICLE.ZGUIDE"
                    + SqlFilters.languageFilter(language(db))
                    + " WHERE " + where
                    + " ORDER BY ZARTICLE.ZIDMTRIP", args);
            while (cursor != null && cursor.moveToNext()) {
                InfoItem item = new InfoItem(cursor.getInt(1), cursor.getString(2), null, cursor.getString(3));
                item.rowId = cursor.getLong(0);
                items.add(item);
            }
        } catch (Exception e) {
            ErrorLogger.log(e, false);
        } finally {
            CursorUtils.close(cursor);
        }
        return items;
    }

    /** The articles of a category in the selected guide; with parentId, only that article's children. */
    public static ArrayList<InfoItem> getItems(int categoryId, String parentId, Database db) {
        if (parentId == null) {
            return readArticles("ZGUIDE.ZISSELECTED=1 AND ZARTICLE.ZARTICLECATEGORY=?",
                    new String[]{String.valueOf(categoryId)}, db);
        }
        return readArticles("ZGUIDE.ZISSELECTED=1 AND ZARTICLE.ZARTICLECATEGORY=? AND ZARTICLE.ZSUPERARTICLE=?",
                new String[]{String.valueOf(categoryId), parentId}, db);
    }

    /** The articles of a category in the guide whose sku is key, e.g. the ground transport (41) of "CDG_airport". */
    public static ArrayList<InfoItem> queryByTypeAndKey(int categoryId, String key, Database db) {
        return readArticles("ZGUIDE.ZSKU=? AND ZARTICLE.ZARTICLECATEGORY=?",
                new String[]{key.toLowerCase(), String.valueOf(categoryId)}, db);
    }

    /** Number of help articles in the selected guide. */
    public static int countArticles(Database db) {
        try (Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM ZARTICLE"
                + " LEFT JOIN ZGUIDE ON ZGUIDE.ZIDMTRIP=ZARTICLE.ZGUIDE"
                + " WHERE ZGUIDE.ZISSELECTED=1 AND ZARTICLE.ZARTICLECATEGORY=?",
                new String[]{String.valueOf(HELP_CATEGORY)})) {
            return cursor != null && cursor.moveToFirst() ? cursor.getInt(0) : 0;
        } catch (Exception e) {
            ErrorLogger.log(e, false);
        }
        return 0;
    }

    /** Whether the article has child articles. */
    public static boolean hasEntries(String articleId, Database db) {
        return db.hasRows("ZARTICLE", "ZSUPERARTICLE=?", new String[]{articleId});
    }

    /** Id (column 0) and title (column 1) of the general info articles of a subject (key), top level only. */
    public static Cursor getInfoCursor(String key, Database db) {
        return db.rawQuery("SELECT ZARTICLE.ZIDMTRIP AS _id, ZARTICLE.ZTITLE FROM ZARTICLE"
                + " WHERE ZARTICLE.ZSUBJECT=? AND ifnull(ZARTICLE.ZSUPERARTICLE,0)<1"
                + " ORDER BY ZARTICLE.ZTITLE", new String[]{key});
    }

    /**
     * The subject's name in the user's language: its translation whose language is languageColumn
     * (read through the LANGUAGE alias, the ZLANGUAGE row of the user's language), else its own name.
     */
    public static String getStringValue(int subjectId, String languageColumn, Database db) {
        try (Cursor cursor = db.rawQuery("SELECT coalesce(SUBJECTTRANSLATION.ZNAME, ZSUBJECT.ZNAME) FROM ZSUBJECT"
                + " LEFT JOIN ZLANGUAGE LANGUAGE ON LANGUAGE.ZCODE=?"
                + " LEFT JOIN ZTRANSLATION SUBJECTTRANSLATION ON SUBJECTTRANSLATION.ZMODELTYPE='subject'"
                + " AND SUBJECTTRANSLATION.ZMODELID=ZSUBJECT.ZIDMTRIP AND SUBJECTTRANSLATION.ZLANGUAGE=" + languageColumn
                + " WHERE ZSUBJECT.ZIDMTRIP=? LIMIT 1",
                new String[]{language(db), String.valueOf(subjectId)})) {
            return cursor != null && cursor.moveToFirst() ? cursor.getString(0) : null;
        } catch (Exception e) {
            ErrorLogger.log(e, false);
        }
        return null;
    }
}
