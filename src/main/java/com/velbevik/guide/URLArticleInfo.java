package com.velbevik.guide;

import android.database.Cursor;

import com.velbevik.database.Database;
import com.velbevik.tools.ErrorLogger;

/**
 * The article an "mtrip://article/<id>" link points to: its title, and whether it is a list of
 * child articles rather than a text.
 */
public final class URLArticleInfo {
    public int id;
    public String name;
    public boolean isList;

    /**
     * articleId is the part of the link after "mtrip://article/". Returns null when it is not a
     * number or no such article exists.
     */
    public static URLArticleInfo fromUrl(String articleId, Database db) {
        try {
            ArticleInfo article = ArticleInfo.findById(Integer.parseInt(articleId.trim()), db);
            if (article == null) {
                return null;
            }
            URLArticleInfo info = new URLArticleInfo();
            info.id = article.id;
            info.name = article.title;
            try (Cursor children = ArticleDao.getChildrenCursor(String.valueOf(article.id), db)) {
                info.isList = children != null && children.getCount() > 0;
            }
            return info;
        } catch (Exception e) {
            ErrorLogger.log(e, false);
        }
        return null;
    }
}
