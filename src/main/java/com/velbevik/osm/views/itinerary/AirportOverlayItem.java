/*
 * Gate marker item that takes its scale and icon from the owning AirportOverlay, so every gate
 * shares one icon and size. The scale passed to the constructor is never returned, because a() is
 * overridden.
 */
package com.velbevik.osm.views.itinerary;

import android.graphics.drawable.Drawable;

import com.velbevik.osm.bounds.AirportPoint;

public final class AirportOverlayItem extends AirportOverlay.MarkerItem {
	final AirportOverlay airportOverlay;

	public AirportOverlayItem(AirportOverlay airportOverlay, AirportPoint point, float scale) {
		super(point, scale);
		this.airportOverlay = airportOverlay;
	}

	@Override
	public final float a() {
		return airportOverlay.numberTextSize;
	}

	@Override
	public final Drawable a(AirportPoint tile) {
		return airportOverlay.gateIcon;
	}
}
