package com.velbevik.osm.views.itinerary;

import android.content.Context;
import android.location.Location;

import com.velbevik.database.Database;
import com.velbevik.guide.Poi;
import com.velbevik.osm.bounds.AirportPoint;
import com.velbevik.tools.ErrorLogger;

import java.util.List;

/**
 * A map view with no extra overlays beyond its base, used to show a single place.
 */
public class PositionOverlay extends OsmMapView {

	public PositionOverlay(Context context, Database database) {
		super(null, context, database);
	}

	/**
	 * Adds the place as the focused item, shows its balloon and centers on it. Returns false for a
	 * null or unlocated place, or on any exception.
	 */
	@Override
	public final boolean showPlace(Poi model) {
		if (model != null && model.h()) {
			try {
				AirportPoint point = new AirportPoint(model);
				MapItem overlayItem = new MapItem(point);
				List items = routeOverlay.e();

				items.remove(overlayItem);
				items.add(overlayItem);
				routeOverlay.a(overlayItem);

				if (balloonEventHandler != null) {
					balloonEventHandler.onBalloonShown(overlayItem, point, createCouponBalloon(point));
				}
				getMapViewPosition().b(model);
			} catch (Exception ex) {
				ErrorLogger.log(ex, false);
				return false;
			}
			return true;
		}
		return false;
	}

	/**
	 * Puts the marker for markerId (in color, with markerText) at the location under the label
	 * markerTitle. main animates the move.
	 */
	public void updateLocation(Location location, String markerTitle, int markerId, int color, String markerText, boolean main) {
		showLabel(markerTitle).updateLocation(location, getMarkerDrawable(markerId, color, markerText), main, false);
	}

	/**
	 * Empties the overlays, so that the next load fills them afresh.
	 */
	public void reset() {
		clearOverlays(true);
	}

	/**
	 * Tapping a balloon here opens nothing.
	 */
	@Override
	protected org.mapsforge.android.maps.c.g onBalloonTap(AirportPoint model) {
		return null;
	}
}
