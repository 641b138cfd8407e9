/*
 * Map view for journal markers. Each refresh empties the item list taken from routeOverlay and
 * refills it through JournalQueries. Balloon items draw their marker with MarkerViewFactory and
 * pass taps to balloonEventHandler, and map items are created as DateMapItem.
 */
package com.velbevik.osm.views.itinerary;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.velbevik.database.Database;
import com.velbevik.guide.JournalQueries;
import com.velbevik.osm.bounds.AirportPoint;
import com.velbevik.osm.views.marker.MarkerViewFactory;
import com.velbevik.osm.views.overlay.BalloonItem;

import java.util.List;

public final class DateLayer extends OsmMapView {

	public DateLayer(final Context context, final Database database) {
		super(null, context, database);
	}

	@Override
	public void refreshMarkers(final boolean centerMarker, final boolean isRouting) {

		// The list is cleared in place before refilling, so markers from an earlier refresh do not
		// remain. l() on the overlay controller is called only when isRouting is true.
		final List pois = routeOverlay.e();
		pois.clear();

		JournalQueries.fillMapMarkers(pois, this, database);

		if (isRouting)
			getOverlayController().l();

	}

	@Override
	protected BalloonItem<AirportPoint> createBalloonOverlay(
			final AirportPoint item) {

		return new BalloonItem(item) {

			@Override
			public Drawable a(org.mapsforge.a.a.a_2 detailedItem) {

				return MarkerViewFactory.createMarkerDrawable((AirportPoint) detailedItem,
						getProjection(), getContext());
			}

			@Override
			public boolean c() {

				// The tap is passed on only when a handler is set and d is non-null. True is
				// returned either way.
				if (balloonEventHandler != null && this.d != null) {
					balloonEventHandler.onBalloonTap((AirportPoint) this.d);
				}

				return true;
			}

		};
	}

	@Override
	protected org.mapsforge.android.maps.c.g onBalloonTap(final AirportPoint item) {
		return null;
	}


	@Override
	public MapItem createMapItem(final AirportPoint item) {
		return new DateMapItem(this, item);
	}
	
	/**
	 * Refreshes with isRouting true, so the overlay controller's l() is also called.
	 */
	public void setCurrentDate(final long newDate){
		refreshMarkers(false, true);
	}

}
