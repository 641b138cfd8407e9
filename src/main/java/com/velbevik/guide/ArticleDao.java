package com.velbevik.guide;

import android.database.Cursor;

import com.velbevik.database.Database;
import com.velbevik.tools.ErrorLogger;

import java.util.ArrayList;

/**
 * Reads the guide's article tree (ZARTICLE): an article's parent (ZSUPERARTICLE), the children of
 * an article, and the articles of an article category.
 */
public final class ArticleDao {

    private ArticleDao() {
    }

    /** The parent article's id, or 0 for a top-level or unknown article. */
    public static int getParentId(int articleId, Database db) {
        try (Cursor cursor = db.rawQuery("SELECT ifnull(ZSUPERARTICLE,0) FROM ZARTICLE WHERE ZIDMTRIP=? LIMIT 1",
                new String[]{String.valueOf(articleId)})) {
            return cursor != null && cursor.moveToFirst() ? cursor.getInt(0) : 0;
        } catch (Exception e) {
            ErrorLogger.log(e, false);
        }
        return 0;
    }

    /**
     * The child articles of parentId, with their text. A top-level article's parent is its
     * category, so an article category's id lists that category's top-level articles.
     */
    public static ArrayList<InfoItem> getArticlesByParent(String parentId, Database db) {
        return InfoItem.readArticles("ZARTICLE.ZSUPERARTICLE=? OR (ifnull(ZARTICLE.ZSUPERARTICLE,0)<1 AND ZARTICLE.ZARTICLECATEGORY=?)",
                new String[]{parentId, parentId}, db);
    }

    /** Id (column 0) and title (column 1) of the child articles of parentId. */
    public static Cursor getChildrenCursor(String parentId, Database db) {
        return db.rawQuery("SELECT ZARTICLE.ZIDMTRIP AS _id, ZARTICLE.ZTITLE FROM ZARTICLE"
                + " WHERE ZARTICLE.ZSUPERARTICLE=? ORDER BY ZARTICLE.ZIDMTRIP", new String[]{parentId});
    }

    /** The articles of an article category in the selected guide; topLevelOnly leaves out child articles. */
    public static ArrayList<InfoItem> getArticles(String categoryId, boolean topLevelOnly, Database db) {
        return InfoItem.readArticles("ZGUIDE.ZISSELECTED=1 AND ZARTICLE.ZARTICLECATEGORY=?"
                + (topLevelOnly ? " AND ifnull(ZARTICLE.ZSUPERARTICLE,0)<1" : ""), new String[]{categoryId}, db);
    }
}
