/*
 * A click listener whose onClick does nothing; the map fragment puts the shared INSTANCE on its
 * balloon so taps on the balloon have no effect.
 */
package com.velbevik.view.fragment.map.filter;

import android.view.View;

final class MapNoOpClickListener implements View.OnClickListener
{
	public static final MapNoOpClickListener INSTANCE = new MapNoOpClickListener();
	
	public MapNoOpClickListener()
	{
	}

	@Override
	public final void onClick(final android.view.View v)
	{
		// nada
	}
}
