package com.velbevik.view.fragment.map.googlemap;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;

/**
 * Forwards the Google map ready event to the owning MarkerMapFragment.
 */
final class MapReadyListener
	implements OnMapReadyCallback
{
	private final MarkerMapFragment owner;

	public MapReadyListener(MarkerMapFragment owner)
	{
		this.owner = owner;
	}

	@Override
	public final void onMapReady(GoogleMap map)
	{
		owner.onGoogleMapReady(map);
	}
}
