package com.velbevik.osm.views.itinerary;

import android.graphics.drawable.Drawable;

import com.velbevik.osm.bounds.AirportPoint;
import com.velbevik.osm.views.marker.MarkerViewFactory;
import com.velbevik.osm.views.overlay.BalloonItem;

/**
 * The balloon shown when an itinerary marker is tapped: the place's standard balloon. A tap on it
 * goes to the layer's balloon handler.
 */
final class ItineraryMarkerTapAction extends BalloonItem<AirportPoint> {
	final ItineraryMarkerItem marker;

	ItineraryMarkerTapAction(final ItineraryMarkerItem marker, final AirportPoint item) {
		super(item);
		this.marker = marker;
	}

	@Override
	public final Drawable a(final org.mapsforge.a.a.a_2 position) {
		final ItineraryMarkerLayer layer = marker.layer;
		return MarkerViewFactory.createDefaultBalloon((AirportPoint) position, layer.getProjection(), layer.getContext());
	}

	@Override
	public final boolean c() {
		final ItineraryMarkerLayer layer = marker.layer;
		if (layer.balloonEventHandler != null && d != null) {
			layer.balloonEventHandler.onBalloonTap(d);
		}
		return true;
	}
}
