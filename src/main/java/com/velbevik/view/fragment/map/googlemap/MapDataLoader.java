/*
 * Loads the current region bounds from the app database and applies them to the owner fragment's
 * Google map. compute first calls the owner's isMapInitialized and prepareOverlays, then queries.
 * onResult shows the region, moves the camera to the start and enables my-location, or calls
 * checkPlayServices when there is no map view.
 */
package com.velbevik.view.fragment.map.googlemap;

import com.velbevik.database.Database;
import com.velbevik.database.DatabaseHelper;
import com.velbevik.map.google.GoogleMtripMap;
import com.velbevik.osm.bounds.RegionBounds;
import com.velbevik.async.BackgroundTask;

final class MapDataLoader
	extends BackgroundTask
{
	final MarkerMapFragment owner;

	MapDataLoader(final MarkerMapFragment owner)
	{
		this.owner = owner;
	}

	@Override
	public final void onResult(final Object result)
	{
		// The cast matches the RegionBounds that compute returns from loadCurrent.
		final RegionBounds mapData = (RegionBounds) result;

		// If the owner's activity is gone, the map is left untouched.
		if (owner.isActivityGone())
		{
			return;
		}

		if (owner.mapView != null)
		{
			owner.setupMap();
			((GoogleMtripMap) owner.mapView).showRegion(mapData, false, false);
			owner.moveCameraToStart();
			owner.onMapLoaded();
			((GoogleMtripMap) owner.mapView).setEnableMyLocation(true);
		}
		else
		{
			if (owner.mapView == null)
			{
				owner.checkPlayServices();
			}
		}
	}

	@Override
	public final void onPrepare()
	{
	}

	@Override
	public final Object compute()
		throws Exception
	{
		owner.isMapInitialized();
		owner.prepareOverlays();
		final Database database = DatabaseHelper.getInstance(owner.getContext());
		return RegionBounds.loadCurrent(database);
	}
}
