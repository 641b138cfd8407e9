package com.velbevik.view.fragment.map.googlemap;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;

/**
 * Forwards the Google map ready event to the owning GuideMapFragment.
 */
final class MapReadyListener
	implements OnMapReadyCallback
{
	private final GuideMapFragment owner;

	public MapReadyListener(GuideMapFragment owner)
	{
		this.owner = owner;
	}

	@Override
	public final void onMapReady(GoogleMap map)
	{
		owner.handleMapReady();
	}
}
