package com.velbevik.osm.views.itinerary;

import com.velbevik.osm.bounds.AirportPoint;

/**
 * The place shown on a path layer; a tap shows the same balloon as the one the layer opens for it.
 */
final class PathMarkerItem extends OsmMapView.MapItem {
	final PathLayer layer;

	PathMarkerItem(final PathLayer layer, final AirportPoint item) {
		layer.super(item);
		this.layer = layer;
	}

	@Override
	public final boolean d() {
		if (layer.balloonEventHandler != null && d != null && !layer.destroyed) {
			layer.balloonEventHandler.onBalloonShown(this, d, layer.createBalloonOverlay(d));
		}
		return true;
	}
}
