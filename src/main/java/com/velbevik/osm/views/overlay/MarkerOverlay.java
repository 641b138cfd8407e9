/*
 * Draws one marker with a text label centred on its drawable. Subclasses supply the label and keep
 * an item of type T. Drawing stops early when there is no marker or when marker.b() gives null.
 * updateLocation changes the marker under the object lock and may then ask the overlay controller
 * to act outside it. setItem, also reached from a(), passes null to both of the marker's setters.
 */
package com.velbevik.osm.views.overlay;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.location.Location;

import com.velbevik.osm.bounds.RegionBounds;

import org.mapsforge.android.maps.MapView;

public abstract class MarkerOverlay<T> extends UserPositionOverlay {

	final Rect textBounds = new Rect();
	protected T item;
	
	private Paint textPaint = new Paint();
	
	public MarkerOverlay(Context context, MapView mapView) {
		super(mapView, (Drawable)null, 7);
		textPaint.setFakeBoldText(true);
		textPaint.setTextSize(getTextSize(context));
		textPaint.setAntiAlias(true);
		textPaint.setColor(Color.WHITE);
	}

	/**
	 * The default size is 20 pixels whatever the screen density. Subclasses override this to size
	 * the label.
	 */
	protected float getTextSize(Context context) {
		return (float)20;
	}
	
	public abstract String getLabel();
	
	@Override
	public final synchronized void a(RegionBounds bounds,
			byte zoomLevel, Canvas canvas) {
		
		if (marker == null) {
			return;
		}
		org.mapsforge.a.a.a_2 position = marker.b();
		if (position == null) {
			return;
		}
        // calculate the position of the map view
		double mapViewPosition_leftUpper_X = bounds.minLongitude;
		double mapViewPosition_leftUpper_Y = bounds.maxLatitude; 

		final double pixelX = org.mapsforge.a.b.b_2.g(mapViewPosition_leftUpper_X, zoomLevel);
		final double pixelY = org.mapsforge.a.b.b_2.a(mapViewPosition_leftUpper_Y, zoomLevel);
		final org.mapsforge.a.a.c_2 pixelXY = new org.mapsforge.a.a.c_2(pixelX, pixelY);
		
		marker.a(zoomLevel, canvas, pixelXY);

		String label = getLabel();
		
		// The label is measured on every draw, so a changing label stays centred.
		this.textPaint.getTextBounds(label, 0, label.length(), textBounds);
		
		final Drawable drawable = marker.a();
		final int w = drawable.getIntrinsicWidth();
		final int h = drawable.getIntrinsicHeight();
		
		// id and jd offset the marker from the top-left reference using the same b_2 calls, which
		// places the label at the marker's screen position.
		int id = (int) (org.mapsforge.a.b.b_2.g(position.getLongitude(), zoomLevel) - pixelXY.a);
		int jd = (int) (org.mapsforge.a.b.b_2.a(position.getLatitude(), zoomLevel) - pixelXY.b);

		Rect boundori = drawable.copyBounds();
		final int x = id + boundori.left;
		final int y = jd + boundori.top;

		// Example: bounds (-16,-32,16,0), a 32x32 drawable and offsets (100,200) give x=84 and
		// y=168. A label 40 wide and 14 high then draws at X=84+16-20=80, Y=168+16+7=191, centring
		// the text on the drawable.
		int X = x + w/2 - textBounds.right/2;
		int Y = y + h/2 + textBounds.height()/2;
		
		
		canvas.drawText(label, X, Y, textPaint);
	}

	@Override
	public final void a() {
		super.a();
		setItem(null);
	}
	
	@Override
	public final void updateLocation(Location location, Drawable drawable, boolean animate, boolean keepCentered) {
		// Only the marker update is locked. The controller call below runs outside the lock.
		synchronized (this) {
			final org.mapsforge.a.a.a_2 geoPoint;
			geoPoint = toGeoPoint(location);
			marker.a(geoPoint);
			marker.b(drawable);
		}
		if (keepCentered) {
			this.mapView.getOverlayController().l();
		}
	}

	public final void setItem(T item) {
		this.item = item;
		if (marker != null) {
			marker.a((org.mapsforge.a.a.a_2)null);
			marker.b((Drawable)null);
		}
	}
}
