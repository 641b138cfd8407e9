/*
 * Handles taps on the balloon's direction view. It opens navigation to the shown point through
 * Navigator.navigateToPoi, passing the point's id and title, the fragment's activity and child
 * fragment manager, and whether the database has a first trip point id above zero.
 */
package com.velbevik.view.fragment.map.filter;

import android.view.View;

import com.velbevik.Navigator;
import com.velbevik.database.DatabaseHelper;
import com.velbevik.guide.GeoPoint;
import com.velbevik.guide.Trip;
import com.velbevik.view.BaseMtripActivity;

final class DirectionClickListener implements View.OnClickListener
{
	private final MapWithBalloonFragment fragment;
	private final GeoPoint poi;
	
	public DirectionClickListener(final MapWithBalloonFragment fragment, final GeoPoint poi)
	{
		this.fragment = fragment;
		this.poi = poi;
	}

	@Override
	public final void onClick(final View v)
	{
		// A null point makes the click do nothing. The host activity must be a BaseMtripActivity,
		// or the cast below throws.
		if(poi != null)
		{
			((BaseMtripActivity) fragment.getActivity()).getApplicationContext();
			Navigator.navigateToPoi(
				poi.poiId,
				-1,
				poi.title,
				fragment.getActivity(),
				Trip.findFirstPoiId(DatabaseHelper.getInstance(fragment.getContext())) > 0,
				false,
				543,
				fragment.getChildFragmentManager());
		}
	}
}
