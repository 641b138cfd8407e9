/*
 * Forwards each tap on a row to GuideTreeArticleListActivity.onArticleClicked, along with the
 * activity and background flag fixed at construction.
 */
package com.velbevik.view;

import android.view.View;
import android.widget.AdapterView;

/**
 * Row tap in the article tree: opens the article or lists its children.
 */
final class ArticleClickListener implements AdapterView.OnItemClickListener {
    private final GuideTreeArticleListActivity activity;
    /**
     * Set once here and passed unchanged with every tap.
     */
    private final boolean showArticleBackground;

    ArticleClickListener(GuideTreeArticleListActivity activity, boolean showArticleBackground) {
        this.activity = activity;
        this.showArticleBackground = showArticleBackground;
    }

    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Only the list and position go on; the tapped view and row id are dropped.
        GuideTreeArticleListActivity.onArticleClicked(activity, showArticleBackground, parent, position);
    }
}
