/*
 * Passes each swipe-to-refresh gesture from a SwipeRefreshLayout to the held LoadTripActivity by
 * calling its onClickTopButtonRefresh method.
 */
package com.velbevik.view.trip;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

final class RefreshListener implements SwipeRefreshLayout.OnRefreshListener {

    private final LoadTripActivity activity;

    public RefreshListener(LoadTripActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onRefresh() {
        activity.onClickTopButtonRefresh();
    }
}
