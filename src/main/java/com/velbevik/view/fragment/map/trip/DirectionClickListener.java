/*
 * Keeps one map fragment and one airport point, and on any click passes both to MapFragment's
 * static openDirections; the clicked view plays no part.
 */
package com.velbevik.view.fragment.map.trip;

import android.view.View;

import com.velbevik.osm.bounds.AirportPoint;

/**
 * The balloon's direction label: opens directions to its point.
 */
final class DirectionClickListener implements View.OnClickListener {

	private final MapFragment fragment;
	private final AirportPoint point;

	DirectionClickListener(MapFragment fragment, AirportPoint point) {
		this.fragment = fragment;
		this.point = point;
	}

	@Override
	public final void onClick(View v) {
		MapFragment.openDirections(fragment, point);
	}
}
