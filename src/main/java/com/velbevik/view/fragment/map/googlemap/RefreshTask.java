/*
 * Restarts the owner fragment's data loading each time it runs, after onMapUpdate's one-second
 * delay.
 */
package com.velbevik.view.fragment.map.googlemap;

final class RefreshTask implements Runnable

{
	private final MarkerMapFragment owner;

	public RefreshTask(MarkerMapFragment owner)
	{
		this.owner = owner;
	}

	@Override
	public final void run()
	{
		owner.startLoading();
	}
}
