/*
 * Map view that shows one place, with its own main and route overlays. showPlace accepts only
 * places whose h() is true. It adds a plain MapItem to the route overlay's list, sets a coupon
 * balloon for it and moves the map position to the place. Exceptions are logged and reported as
 * false.
 */
package com.velbevik.osm.views.itinerary;

import android.content.Context;

import com.velbevik.database.Database;
import com.velbevik.guide.Poi;
import com.velbevik.osm.bounds.AirportPoint;
import com.velbevik.osm.views.overlay.ItemizedOverlay;
import com.velbevik.tools.ErrorLogger;

import java.util.List;

public final class RouteLayer extends OsmMapView {
	
	@Override
	protected ItemizedOverlay createMainOverlay() {
		return new ItemizedOverlay<>(getDefaultZoomMinLevel(), true, 3);
	}
	
	@Override
	protected ItemizedOverlay createRouteOverlay() {
		return new ItemizedOverlay<>(-1, true, 4);
	}

	public RouteLayer(final Context context, final Database database) {
		super(null, context, database);
		
	}
	
	@Override
	protected org.mapsforge.android.maps.c.g onBalloonTap(final AirportPoint item) {
		return null;
	}

	@Override
	public boolean showPlace(final Poi place) {
		// A null place, or one whose h() returns false, gives false and leaves the map unchanged.
		if (place == null || !place.h())
			return false;

		try {
			AirportPoint start = new AirportPoint(place);

			OsmMapView.MapItem marker = new OsmMapView.MapItem(start);
			List items = routeOverlay.e();
			
			// Removing before adding keeps an equal item from appearing twice and puts the new
			// marker at the end of the list.
			items.remove(marker);
			items.add(marker);
			routeOverlay.a(marker);
			
			setBubbleListener(createCouponBalloon(start));
			
			getMapViewPosition().b(place);

			return true;

		} catch (Exception e) {
			ErrorLogger.log(e, false);
		}

		return false;
	}

}
