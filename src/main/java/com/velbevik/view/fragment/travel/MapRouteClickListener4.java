package com.velbevik.view.fragment.travel;

import android.view.View;

final class MapRouteClickListener4 implements View.OnClickListener
{
	private final TransportDetailFragment fragment;

	public MapRouteClickListener4(TransportDetailFragment fragment)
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
