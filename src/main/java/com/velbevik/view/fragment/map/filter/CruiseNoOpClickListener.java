/*
 * A click listener whose onClick does nothing; the cruise map puts the shared INSTANCE on its
 * balloon so taps on the balloon have no effect.
 */
package com.velbevik.view.fragment.map.filter;

import android.view.View;

final class CruiseNoOpClickListener implements View.OnClickListener
{
	public static final CruiseNoOpClickListener INSTANCE = new CruiseNoOpClickListener();
	
	public CruiseNoOpClickListener()
	{
	}

	@Override
	public final void onClick(final android.view.View v)
	{
		// nada
	}
}
