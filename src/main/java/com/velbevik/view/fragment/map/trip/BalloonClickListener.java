package com.velbevik.view.fragment.map.trip;

import android.view.View;

import com.velbevik.osm.bounds.AirportPoint;

/**
 * A tap on the balloon is handled as a balloon tap on its point.
 */
final class BalloonClickListener implements View.OnClickListener {

	private final MapFragment fragment;
	private final AirportPoint point;

	BalloonClickListener(MapFragment fragment, AirportPoint point) {
		this.fragment = fragment;
		this.point = point;
	}

	@Override
	public final void onClick(View v) {
		fragment.onBalloonTap(point);
	}
}
