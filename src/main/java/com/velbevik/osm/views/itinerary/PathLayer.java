/*
 * Map view that shows a single place. showPlace and showBitmapPlace wrap the Poi in an
 * AirportPoint and put a path item at the end of the route overlay's list. They then set a balloon
 * for it and move the map position to the place. Marker refresh, accommodation loading and balloon
 * taps do nothing.
 */
package com.velbevik.osm.views.itinerary;

import android.content.Context;
import android.graphics.Bitmap;

import com.velbevik.database.Database;
import com.velbevik.guide.Poi;
import com.velbevik.osm.bounds.AirportPoint;
import com.velbevik.tools.ErrorLogger;

import java.util.List;

public final class PathLayer extends OsmMapView {

	public PathLayer(final Context context, final Database database) {
		super(null, context, database);
		
		super.setAccommodation(database);
		
	}

	@Override
	protected void loadAccommodations() {
		
	}

	@Override
	public void refreshMarkers(boolean centerMarker, boolean isRouting) {
		
	}

	@Override
	protected org.mapsforge.android.maps.c.g onBalloonTap(final AirportPoint item) {
		return null;
	}
	
	
	@Override
	public boolean showPlace(final Poi place) {
		if (place == null)
			return false;

		// A null place returns false before anything changes. Any exception during item creation
		// or map movement is logged through ErrorLogger and gives false.
		try {
			AirportPoint start = new AirportPoint(place);

			PathMarkerItem marker = new PathMarkerItem(this, start);
			List items = routeOverlay.e();
			
			// Removing first means an item equal to marker under its equals is not listed twice.
			// The new item then sits at the end of the list and is also passed to routeOverlay.a.
			items.remove(marker);
			items.add(marker);
			routeOverlay.a(marker);
			
			setBubbleListener(createBalloonOverlay(start));
			
			getMapViewPosition().b(place);

			return true;

		} catch (Exception e) {
			ErrorLogger.log(e, false);
		}

		return false;
	}
	
	@Override
	public boolean showBitmapPlace(final Poi place, Bitmap bitmap) {
		if (place == null)
			return false;

		try {
			AirportPoint start = new AirportPoint(place);

			// Same steps as showPlace, but the item and its balloon carry the given bitmap.
			PathBitmapItem marker = new PathBitmapItem(this, start, bitmap);
			List items = routeOverlay.e();
			
			items.remove(marker);
			items.add(marker);
			routeOverlay.a(marker);
			
			setBubbleListener(createBitmapBalloon(start, bitmap));
			
			getMapViewPosition().b(place);

			return true;

		} catch (Exception e) {
			ErrorLogger.log(e, false);
		}

		return false;
	}

}
