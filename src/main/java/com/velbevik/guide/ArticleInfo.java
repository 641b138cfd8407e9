package com.velbevik.guide;

import android.database.Cursor;

import com.velbevik.database.Database;
import com.velbevik.database.SqlFilters;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.ErrorLogger;

/**
 * A guide article as shown in the HTML dialog: its title, its text (ZDESCRIPTION.ZTEXTHTML in the
 * user's language) and the external link of that description.
 */
public class ArticleInfo {
    /** Article category of the About text. */
    public static final int ABOUT_CATEGORY = 6;

    public int id;
    public String title;
    public String content;
    public String webAddress;

    private static ArticleInfo read(String where, String[] args, Database db) {
        String language = AppPreferences.getInstance(db.context).locale.getLanguage();
        try (Cursor cursor = db.rawQuery("SELECT ZARTICLE.ZIDMTRIP, ZARTICLE.ZTITLE, ZDESCRIPTION.ZTEXTHTML, ZDESCRIPTION.ZEXTERNALLINK"
                + " FROM ZARTICLE"
                + SqlFilters.languageFilter(language)
                + " WHERE " + where + " LIMIT 1", args)) {
            if (cursor != null && cursor.moveToFirst()) {
                ArticleInfo info = new ArticleInfo();
                info.id = cursor.getInt(0);
                info.title = cursor.getString(1);
                info.content = cursor.getString(2);
                info.webAddress = cursor.getString(3);
                return info;
            }
        } catch (Exception e) {
            ErrorLogger.log(e, false);
        }
        return null;
    }

    /** The article whose ZIDMTRIP is articleId, or null. */
    public static ArticleInfo findById(int articleId, Database db) {
        return read("ZARTICLE.ZIDMTRIP=?", new String[]{String.valueOf(articleId)}, db);
    }

    /** The article whose Z_PK is pk, or null. */
    public static ArticleInfo load(int pk, Database db) {
        return read("ZARTICLE.Z_PK=?", new String[]{String.valueOf(pk)}, db);
    }

    /** Whether the article has a text of its own. */
    public static boolean exists(int articleId, Database db) {
        return db.hasRows("ZDESCRIPTION", "ZARTICLE=? AND ifnull(ZTEXTHTML,'')!=''",
                new String[]{String.valueOf(articleId)});
    }

    /** The text of the selected guide's article in a category (About 6, FAQ 11), or null. */
    public static String getArticleHtml(int categoryId, Database db) {
        ArticleInfo info = read("ZARTICLE.ZARTICLECATEGORY=? AND ZARTICLE.ZGUIDE=(SELECT ZIDMTRIP FROM ZGUIDE WHERE ZISSELECTED=1 LIMIT 1)",
                new String[]{String.valueOf(categoryId)}, db);
        return info != null ? info.content : null;
    }

    public static String getAboutHtml(Database db) {
        return getArticleHtml(ABOUT_CATEGORY, db);
    }
}
