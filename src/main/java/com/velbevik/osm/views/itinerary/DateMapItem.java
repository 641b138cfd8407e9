package com.velbevik.osm.views.itinerary;

import android.graphics.drawable.Drawable;

import com.velbevik.osm.bounds.AirportPoint;

/**
 * A journal entry on the date layer: its marker takes the entry's type, color and label, and a tap
 * shows the layer's balloon for it.
 */
final class DateMapItem extends OsmMapView.MapItem {
	final DateLayer layer;

	DateMapItem(final DateLayer layer, final AirportPoint item) {
		layer.super(item);
		this.layer = layer;
	}

	@Override
	public final Drawable a(final AirportPoint point) {
		return layer.getMarkerDrawable(point.sourceType, point.flags, point.status);
	}

	@Override
	public final boolean d() {
		if (layer.balloonEventHandler != null && d != null && !layer.destroyed) {
			layer.balloonEventHandler.onBalloonShown(this, d, layer.createBalloonOverlay(d));
		}
		return true;
	}
}
