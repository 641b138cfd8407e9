package com.velbevik.osm.views.itinerary;

import android.graphics.drawable.Drawable;

import com.velbevik.osm.bounds.AirportPoint;

/**
 * A place of the trip's subject list on the itinerary layer, drawn with the layer's default marker
 * cached per subject. A tap shows the layer's balloon for it.
 */
final class ItineraryOverlayItem extends OsmMapView.MapItem {
	final ItineraryMarkerLayer layer;

	ItineraryOverlayItem(final ItineraryMarkerLayer layer, final AirportPoint item) {
		layer.super(item);
		this.layer = layer;
	}

	@Override
	public final Drawable a(final AirportPoint point) {
		if (layer.destroyed) {
			return null;
		}
		return layer.getCachedIcon(point.subjectId);
	}
}
