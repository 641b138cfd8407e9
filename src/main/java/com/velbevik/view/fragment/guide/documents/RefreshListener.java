/*
 * Swipe-to-refresh listener bound to a documents list fragment; each swipe refresh calls its
 * onRefreshRequested.
 */
package com.velbevik.view.fragment.guide.documents;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

/**
 * Reloads the documents list on a swipe.
 */
final class RefreshListener implements SwipeRefreshLayout.OnRefreshListener {
    private final DocumentListFragment fragment;

    RefreshListener(DocumentListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onRefresh() {
        fragment.onRefreshRequested();
    }
}
