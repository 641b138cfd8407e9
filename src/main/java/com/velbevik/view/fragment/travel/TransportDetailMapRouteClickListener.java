/*
 * Each tap starts the fragment's location task with request code 305; when the location arrives,
 * onLocationFound opens directions to the departure point.
 */
package com.velbevik.view.fragment.travel;

import android.view.View;

final class TransportDetailMapRouteClickListener implements View.OnClickListener
{
	private final TransportDetailFragment fragment;

	public TransportDetailMapRouteClickListener(TransportDetailFragment fragment)
	{
		this.fragment = fragment;
	}

	@Override
	public final void onClick(View v)
	{
		// 305 must match the request code that onLocationFound checks.
		fragment.startTaskInternal(305, true, false, true);
	}
}
