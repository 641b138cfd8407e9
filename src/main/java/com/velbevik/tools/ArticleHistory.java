package com.velbevik.tools;

import android.content.Context;
import android.os.Bundle;

/**
 * Records that a guide article was opened, as a "view_item" event of the article category.
 */
public final class ArticleHistory {

    private ArticleHistory() {
    }

    public static void record(String title, int articleId, Context context) {
        Bundle params = new AnalyticsParams()
                .put("item_id", articleId)
                .put("item_category", "article")
                .put("item_name", title)
                .bundle;
        EventAnalytics.logEvent(context, "view_item", params);
    }
}
