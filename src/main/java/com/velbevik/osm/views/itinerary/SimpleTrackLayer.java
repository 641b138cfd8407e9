/*
 * Map view that cannot be clicked and only draws a street-view path and fits itself to track
 * bounds. Clicks and built-in zoom controls are switched off in the constructor. Marker refresh,
 * accommodation loading and balloon taps do nothing.
 */
package com.velbevik.osm.views.itinerary;

import android.content.Context;

import com.velbevik.database.Database;
import com.velbevik.osm.bounds.AirportPoint;
import com.velbevik.osm.bounds.RegionBounds;

import java.util.ArrayList;

public final class SimpleTrackLayer extends OsmMapView {

	public SimpleTrackLayer(final Context context, final Database database, final String mapCache) {
		// Unlike the other layers here, it passes a map cache name to the superclass.
		super(mapCache, context, database);

		this.setClickable(false);
		setBuiltInZoomControls(false);

	}

	@Override
	public void refreshMarkers(boolean centerMarker, boolean isRouting) {
	}

	@Override
	protected void loadAccommodations() {
	}

	@Override
	protected org.mapsforge.android.maps.c.g onBalloonTap(final AirportPoint item) {
		return null;
	}

	@Override
	public void setStreetViewPath(final ArrayList<ArrayList<org.mapsforge.a.a.a_2>> path) {

		super.showStreetViewPath(path, true);

	}

	@Override
	public void a(final RegionBounds track, final boolean moveToTrack, final boolean centerStreet) {
		// Unlike AccommodationLayer, it never changes zoom or centre. It stores the bounds, sets
		// them and calls l(); a null track only clears mapTileDef.
		mapTileDef = track;

		if (mapTileDef != null) {


			setBounds(track.maxLatitude, track.minLatitude, track.maxLongitude, track.minLongitude);

			this.getMapZoomControls().a((byte) 6);

			getOverlayController().l();
		}
	}
}
