/*
 * Forwards an index chosen in a selection callback to the owning flight details fragment, which
 * shows the amenity photo at that index.
 */
package com.velbevik.view.fragment.travel;

import com.velbevik.view.selection.callback.IndexCallback;

final class IndexListener implements IndexCallback
{
	private final FlightDetailsBaseFragment owner;

	public IndexListener(FlightDetailsBaseFragment owner)
	{
		this.owner = owner;
	}

	/** {@inheritDoc} */
	@Override
	public final void onIndexSelected(int idx)
	{
		owner.showAmenityPhoto(idx);
	}
}
