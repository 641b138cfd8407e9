/*
 * Hands the swipe refresh gesture to the fragment, which checks the connection and login before
 * loading.
 */
package com.velbevik.view.fragment.journal.list;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

final class JournalRefreshListener implements SwipeRefreshLayout.OnRefreshListener {

    private final JournalListFragment fragment;

    public JournalRefreshListener(JournalListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onRefresh() {
        fragment.refreshFromSwipe();
    }
}
