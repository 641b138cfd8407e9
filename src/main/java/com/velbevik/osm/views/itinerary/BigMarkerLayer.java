/*
 * Position overlay that draws the current location with large itinerary markers, each rendered
 * from a layout into a bitmap. The constructor renders one marker in the unselected subject
 * colour, and every item built in onBalloonTap returns it. updateLocation renders a coloured,
 * labelled marker for each marker id and keeps it in markerCache until reset. loadAccommodations
 * moves the start and end items to the tail of the route points list.
 */
package com.velbevik.osm.views.itinerary;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.velbevik.database.Database;
import com.velbevik.osm.bounds.AirportPoint;
import com.velbevik.osm.views.MarkerItineraryVector;
import com.velbevik.osm.views.overlay.ItemizedOverlay;
import com.velbevik.osm.views.overlay.MarkerOverlay;
import com.velbevik.tools.CursorUtils;
import com.runawaytrips.guides.alicante.R;

import java.util.List;

public final class BigMarkerLayer extends PositionOverlay {

	/**
	 * Marker drawables keyed by marker id. They are filled lazily by updateLocation and emptied by
	 * reset.
	 */
	private final SparseArray<Drawable> markerCache = new SparseArray<Drawable>();
	/**
	 * Shared drawable returned by every balloon-tap item. It is null after reset.
	 */
	Drawable bigMarker;

	public BigMarkerLayer(final Context context, final Database database) {
		super(context, database);

		// The layout is inflated without a parent, then measured, laid out and captured through
		// its drawing cache. Bitmap.createBitmap copies that cache, so the drawable stays usable
		// after the drawing cache is turned off again.
		View markerView = LayoutInflater.from(getContext()).inflate(R.layout.marker_itinerary_big_layout,
				null);
		CursorUtils.applyFonts(markerView);

		final MarkerItineraryVector begin = (MarkerItineraryVector) markerView
				.findViewById(R.id.markerVector1);

		begin.setSubjectMarkert(ContextCompat.getColor(context, R.color.gh_subject_un_selected_center));

		markerView.measure(
				MeasureSpec.getSize(markerView.getMeasuredWidth()),
				MeasureSpec.getSize(markerView.getMeasuredHeight()));
		markerView.layout(0, 0, markerView.getMeasuredWidth(),
				markerView.getMeasuredHeight());
		markerView.setDrawingCacheEnabled(true);

		Drawable temp = new BitmapDrawable(getResources(),
				Bitmap.createBitmap(markerView.getDrawingCache()));
		markerView.setDrawingCacheEnabled(false);

		bigMarker = org.mapsforge.android.maps.c.c_2.a(temp);
		
	}

	@Override
	public void loadCityAreas() {
		// do nothing
	}

	@Override
	protected synchronized void loadAccommodations() { // bring start and end markers to front

		// Removing and re-adding an item moves it to the tail of the list returned by e(). A null
		// start or end is skipped, and an item that is not in the list is simply appended.
		List items = routePointsOverlay.e();

		if (startItem != null) {
			items.remove(startItem);
			items.add(startItem);
		}
		if (endItem != null) {
			items.remove(endItem);
			items.add(endItem);
		}

		getOverlayController().l();
	}

	@Override
	protected ItemizedOverlay createMainOverlay() {
		return new ItemizedOverlay<>(17, 6);
	}

	@Override
	public void reset() {
		super.reset();
		// After the superclass reset, the settings reference and both marker sources are dropped,
		// so a later updateLocation renders its marker again.
		settings = null;
		this.markerCache.clear();
		bigMarker = null;
	}

	@Override
	public void updateLocation(Location mlocation, String markerTitle,
			int markerId, int color, String markerText, boolean main) {
		
		MarkerOverlay overlay = showLabel(markerTitle);

		Drawable marker = null;
		// The lookup is by key through indexOfKey. On a miss, the marker is rendered with the
		// given colour and text and stored under markerId. Example: two calls with markerId 5
		// inflate the layout only once, and the second call reuses the colour and text of the
		// first.
		if (this.markerCache.indexOfKey(markerId) >= 0){
			marker = this.markerCache.get(markerId);
		}else{
			
			final View markerView = LayoutInflater.from(getContext()).inflate(R.layout.marker_itinerary_big_layout, null);
			CursorUtils.applyFonts(markerView);

			final MarkerItineraryVector begin = (MarkerItineraryVector) markerView
					.findViewById(R.id.markerVector1);

			begin.setColorAndText(color, markerText);

			markerView.measure(
					MeasureSpec.getSize(markerView.getMeasuredWidth()),
					MeasureSpec.getSize(markerView.getMeasuredHeight()));
			markerView.layout(0, 0, markerView.getMeasuredWidth(),
					markerView.getMeasuredHeight());
			markerView.setDrawingCacheEnabled(true);

			Drawable temp = new BitmapDrawable(getResources(),
					Bitmap.createBitmap(markerView.getDrawingCache()));
			markerView.setDrawingCacheEnabled(false);

			this.markerCache.put(markerId, org.mapsforge.android.maps.c.c_2.a(temp));

			// The first call hands on the plain bitmap drawable, while the cache stores the value
			// c_2.a returns for it.
			marker = temp;

		}
		overlay.updateLocation(mlocation, marker, true, true);
		

	}

	@Override
	protected org.mapsforge.android.maps.c.g onBalloonTap(
			final AirportPoint item) {
			// Each tapped item gets an anonymous TextMarkerItem whose a(...) returns the shared
			// bigMarker whatever the item is.
			return new TextMarkerItem(item) {

				@Override
				public Drawable a(AirportPoint detailedItem) {
					return bigMarker;
				}
				
			};
	}
	

}
