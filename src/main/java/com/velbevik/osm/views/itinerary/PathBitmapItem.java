package com.velbevik.osm.views.itinerary;

import android.graphics.Bitmap;

import com.velbevik.osm.bounds.AirportPoint;

/**
 * The place shown on a path layer with a picture; a tap shows the balloon holding the picture.
 */
final class PathBitmapItem extends OsmMapView.MapItem {
	final PathLayer layer;
	final Bitmap bitmap;

	PathBitmapItem(final PathLayer layer, final AirportPoint item, final Bitmap bitmap) {
		layer.super(item);
		this.layer = layer;
		this.bitmap = bitmap;
	}

	@Override
	public final boolean d() {
		if (layer.balloonEventHandler != null && d != null && !layer.destroyed) {
			layer.balloonEventHandler.onBalloonShown(this, d, layer.createBitmapBalloon(d, bitmap));
		}
		return true;
	}
}
