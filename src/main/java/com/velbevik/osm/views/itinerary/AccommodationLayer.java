/*
 * Map view that registers the accommodation database at construction but adds no markers itself:
 * marker refreshes, accommodation loading and balloon taps do nothing. What it keeps is drawing a
 * street-view path and handling track bounds in a(...). That method stores the bounds and limits
 * the view to them. Only in offline mode, and only when asked to move, it also zooms to fit the
 * bounds and centres on them.
 */
package com.velbevik.osm.views.itinerary;

import android.content.Context;

import com.velbevik.database.Database;
import com.velbevik.osm.bounds.AirportPoint;
import com.velbevik.osm.bounds.RegionBounds;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.MapUtils;

import java.util.ArrayList;

public final class AccommodationLayer extends OsmMapView{

	
	/**
	 * No map cache name is passed, so the superclass receives null, and the database is registered
	 * through setAccommodation right after construction.
	 */
	public AccommodationLayer(final Context context, final Database database) {
		super(null, context, database);
		super.setAccommodation(database);
	}
	
	@Override
	public void refreshMarkers(final boolean centerMarker, final boolean isRouting) {
		
	}
	
	@Override
	public void setStreetViewPath(final ArrayList<ArrayList<org.mapsforge.a.a.a_2>> path) {

		super.showStreetViewPath(path, true);

	}
	
	@Override
	public void a(final RegionBounds track, final boolean moveToTrack, final boolean centerStreet) {
		mapTileDef = track;

		if (mapTileDef != null) {

			org.mapsforge.a.a.a_2 center = track.getCenter();
			setBounds(track.maxLatitude, track.minLatitude, track.maxLongitude, track.minLongitude);

			this.getMapZoomControls().a((byte) 6);

			// The zoom level is the first element of the array MapUtils computes for the bounds,
			// cast to byte. Zoom and centre change only when both moveToTrack and the offline
			// setting are true.
			if (moveToTrack && AppSettings.getInstance(getApplicationContext()).offline) {
				final double[] zoom = MapUtils.getZoomForBounds(track.minLatitude, track.maxLatitude, track.minLongitude,
						track.maxLongitude, false, this);

				getMapViewPosition().a((byte) zoom[0]);

				getMapViewPosition().b(center.getLatitude(), center.getLongitude());
			}

			getOverlayController().l();
		}
	}

	@Override
	protected void loadAccommodations() {
	}

	@Override
	protected org.mapsforge.android.maps.c.g onBalloonTap(final AirportPoint item) {
		return null;
	}

	
}
