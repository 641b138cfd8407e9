/*
 * Handles pull-to-refresh by stopping list scrolling, keeping the spinner visible and asking the
 * fragment's parent or activity to reload.
 */
package com.velbevik.view.fragment.travel;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

final class TripListRefreshListener implements SwipeRefreshLayout.OnRefreshListener {

	private final TripListFragment fragment;

	public TripListRefreshListener(TripListFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public final void onRefresh() {
		fragment.listView.stopScroll();
		fragment.refreshLayout.setRefreshing(true);
		fragment.requestParentReload();
	}
}
