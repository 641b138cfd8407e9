/*
 * Map item for ItineraryMarkerLayer that draws a labelled marker for each marker id and caches it
 * in the layer's drawableCache2. Showing its balloon is reported to the layer's handler together
 * with an ItineraryMarkerTapAction.
 */
package com.velbevik.osm.views.itinerary;

import android.graphics.drawable.Drawable;

import com.velbevik.osm.bounds.AirportPoint;

final class ItineraryMarkerItem extends OsmMapView.MapItem {
	final ItineraryMarkerLayer layer;

	ItineraryMarkerItem(final ItineraryMarkerLayer layer, final AirportPoint item) {
		// MapItem is an inner class of OsmMapView, so the superclass constructor is called through
		// the layer instance to bind it.
		layer.super(item);
		this.layer = layer;
	}

	@Override
	public final Drawable a(final AirportPoint point) {
		final ItineraryMarkerLayer owner = layer;
		final int markerId = point.markerId;
		final String name = point.name;
		// Non-positive ids, or a destroyed layer, give null. Otherwise the drawable is built once
		// per id and reused on later calls.
		if (markerId > 0 && !owner.destroyed) {
			Drawable drawable = owner.drawableCache2.get(markerId);
			if (drawable == null) {
				// markers 900000 and 900002 are special; 900002 shows "!" instead of its name
				if (markerId != 900000 && markerId != 900002) {
					drawable = ItineraryMarkerLayer.createMarkerDrawable(name, owner.getContext());
				} else {
					drawable = ItineraryMarkerLayer.createMarkerDrawable(markerId == 900002 ? "!" : name, owner.getContext());
				}
				owner.drawableCache2.put(markerId, drawable);
			}
			return drawable;
		}
		return null;
	}

	@Override
	public final boolean d() {
		// The callback runs only when a handler exists and d is non-null. True is returned in all
		// cases.
		if (layer.balloonEventHandler != null && d != null) {
			layer.balloonEventHandler.onBalloonShown(this, d, new ItineraryMarkerTapAction(this, d));
		}
		return true;
	}
}
