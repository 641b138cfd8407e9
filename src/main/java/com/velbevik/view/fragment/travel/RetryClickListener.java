/*
 * Click listener that asks the owning flight details fragment to request the device location again
 * on each tap.
 */
package com.velbevik.view.fragment.travel;

import android.view.View;

final class RetryClickListener implements View.OnClickListener
{
	private final FlightDetailsBaseFragment owner;

	public RetryClickListener(FlightDetailsBaseFragment owner)
	{
		this.owner = owner;
	}

	/** {@inheritDoc} */
	@Override
	public final void onClick(View v)
	{
		owner.requestLocation();
	}
}
