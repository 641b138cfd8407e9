/*
 * Draws the device location on the map as three layers. The first is built from a translucent blue
 * fill and stroke, the second from an orientation drawable, and the third from the given icon.
 * Each layer is painted relative to the top-left corner of the visible bounds. Nothing is drawn
 * until enable sets the enabled flag. The event callbacks always return false. Equality with any
 * overlay of the same interface depends only on the id returned by c, fixed at 16.
 */
package com.velbevik.osm.views.overlay;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.view.MotionEvent;

import com.velbevik.osm.bounds.RegionBounds;
import com.velbevik.tools.CursorUtils;
import com.runawaytrips.guides.alicante.R;

import org.mapsforge.android.maps.MapView;

/**
 * An overlay that draws the current device location.
 */
public final class MyLocationOverlay implements org.mapsforge.android.maps.c.d_2 {

	/**
	 * Every paint is anti-aliased blue. The fill gets alpha 48 of 255, and the stroke gets alpha
	 * 128 with a 2 dp width.
	 */
	private static Paint createPaint(final Style style, final int alpha) {
		final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setStyle(style);
		paint.setColor(Color.BLUE);
		paint.setAlpha(alpha);
		return paint;
	}

	private static Paint createStrokePaint() {
		Paint stroke = createPaint(Style.STROKE, 128);
		stroke.setStrokeWidth(CursorUtils.dpToPx(2));
		return stroke;
	}

	public final DrawableMarker arrowLayer;
	public final org.mapsforge.android.maps.c.a_2 circleLayer;

	public final MapView mapView;

	public final org.mapsforge.android.maps.c.c_2 iconLayer;

	public Location location;

	public boolean enabled;
	public boolean waitingForFix;
	private final int overlayId;

	public MyLocationOverlay(Context context, MapView mapView, Drawable drawable) {
		this(context, mapView, drawable, createPaint(Style.FILL, 48), createStrokePaint());
	}

	private MyLocationOverlay(Context context, MapView mapView, Drawable drawable,
			final Paint fill, final Paint stroke) {
		this.mapView = mapView;
		this.iconLayer = new org.mapsforge.android.maps.c.c_2(drawable);
		this.circleLayer = new org.mapsforge.android.maps.c.a_2(fill, stroke);
		Drawable d = context.getResources().getDrawable(R.drawable.orientation_gps_new);

		final int w = d.getIntrinsicWidth();
		final int h = d.getIntrinsicHeight();
		// These bounds put the drawable's bottom centre at its origin. For example, a 40x60 image
		// gets (-20,-60,20,0).
		d.setBounds(-w / 2, -h, w / 2, 0);

		this.arrowLayer = new DrawableMarker(d);

		this.overlayId = 16;
	}

	@Override
	public final synchronized void a(RegionBounds bounds,
			byte zoomLevel, Canvas canvas) {
		if (!this.enabled) {
			return;
		}
		// The west longitude and north latitude of the bounds form the top-left reference. They
		// are passed through b_2.g and b_2.a with the zoom level, and the resulting pair goes to
		// every layer.
		double mapViewPosition_leftUpper_X = bounds.minLongitude;
		double mapViewPosition_leftUpper_Y = bounds.maxLatitude; 

		final double pixelX = org.mapsforge.a.b.b_2.g(mapViewPosition_leftUpper_X, zoomLevel);
		final double pixelY = org.mapsforge.a.b.b_2.a(mapViewPosition_leftUpper_Y, zoomLevel);
		final org.mapsforge.a.a.c_2 pixelXY = new org.mapsforge.a.a.c_2(pixelX, pixelY);
		// The layers draw in this order onto one canvas, so the icon ends up over the arrow, and
		// the arrow over the first layer.
		this.circleLayer.a(zoomLevel, canvas, pixelXY);
		this.arrowLayer.a(zoomLevel, canvas, pixelXY);
		this.iconLayer.a(zoomLevel, canvas, pixelXY);
	}

	@Override
	public final void a() {
		return;
	}

	@Override
	public final boolean a(MotionEvent event, MapView mapView) {
		return false;
	}

	@Override
	public final int b() {
		return Integer.MAX_VALUE - 1;
	}

	@Override
	public final int c() {
		return this.overlayId;
	}

	/**
	 * Enables drawing of the location.
	 */

	public final synchronized boolean enable() {
		// Enabling also clears waitingForFix, and the method always reports success.
		this.enabled = true;
		this.waitingForFix = false;
		return true;
	}

	/**
	 * Returns the last known location of the user or null.
	 *
	 * @return the last known location of the user or null.
	 */

	public final synchronized Location getLocation() {
		return this.location;
	}

	@Override
	public final boolean equals(Object arg0) {
		if (! (arg0 instanceof org.mapsforge.android.maps.c.d_2)) {
			return false;
		}
		// Any overlay whose c() matches this id counts as equal, whatever its class.
		return ((org.mapsforge.android.maps.c.d_2) arg0).c() == this.overlayId;
	}

	@Override
	public final int hashCode() {
		return this.overlayId;
	}

	@Override
	public final boolean a(MapView mapView) {
		return false;
	}
}
