/*
 * Position overlay for one trip's itinerary: it tracks the location with a coloured marker and
 * loads the trip's points of interest in the background. refreshMarkers cancels any running load
 * and fills a list through PoiQueries, for the offline guide region or for the current map region.
 * It hands that list to routeOverlay on the worker thread, then calls l() on the overlay
 * controller in onResult. ItineraryMarkerItem fills drawableCache2, and getCachedIcon fills
 * iconCache2; reset cancels the task and empties both caches. createMarkerDrawable renders the
 * itinerary layout into a bitmap drawable.
 */
package com.velbevik.osm.views.itinerary;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.velbevik.async.BackgroundTask;
import com.velbevik.async.TaskRunner;
import com.velbevik.database.Database;
import com.velbevik.database.PoiQueries;
import com.velbevik.guide.Poi;
import com.velbevik.osm.bounds.AirportPoint;
import com.velbevik.osm.bounds.RegionBounds;
import com.velbevik.osm.views.MarkerItineraryVector;
import com.velbevik.osm.views.marker.MarkerViewFactory;
import com.velbevik.osm.views.overlay.BalloonItem;
import com.velbevik.osm.views.overlay.MarkerOverlay;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.CursorUtils;
import com.velbevik.tools.FontUtils;
import com.runawaytrips.guides.alicante.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Future;

public final class ItineraryMarkerLayer extends PositionOverlay {
	/**
	 * Default marker drawables keyed by the value given to getCachedIcon. Each key is rendered
	 * only once.
	 */
	final SparseArray<Drawable> iconCache2 = new SparseArray<Drawable>();
	/**
	 * Labelled marker drawables for each marker id, filled by ItineraryMarkerItem. reset sets this
	 * field to null.
	 */
	SparseArray<Drawable> drawableCache2 = new SparseArray<Drawable>();
	/**
	 * A negative index makes the background load skip PoiQueries, so routeOverlay receives an
	 * empty list.
	 */
	int tripIndex;
	final String label;
	/**
	 * Handle of the current background load, kept so the next refresh or reset can cancel it.
	 */
	private Future<?> task;
	
	
	public ItineraryMarkerLayer(final Context context, final Database database, final int tripIndex, final String label) {
		super(context, database);
		
		this.tripIndex = tripIndex;
		this.label = label;
		
		
	}

	@Override
	public void updateLocation(Location mlocation, final String markerTitle, final int markerId, final int color, final String markerText, final boolean main) {
		clearOverlays(false);
		
		MarkerOverlay overlay = showLabel(markerTitle);

		// The drawable comes from getMarkerDrawable with the marker id, colour and text, and main
		// is passed through unchanged.
		overlay.updateLocation(mlocation, getMarkerDrawable(markerId, color, markerText), main, false);
		
		if (mlocation != null)
			PoiQueries.buildLocationUrl(mlocation);
	
		
	}

	@Override
	public void loadCityAreas() {
		// do nothing
	}

	@Override
	public OsmMapView.MapItem createMapItem(
			final AirportPoint item) {
			return new ItineraryMarkerItem(this, item);
	}

	@Override
	protected org.mapsforge.android.maps.c.g onBalloonTap(
			final AirportPoint item) {
			return new ItineraryOverlayItem(this, item);
	}

	@Override
	protected BalloonItem<AirportPoint> createCouponBalloon(
			final AirportPoint item) {
		return new BalloonItem(item) {

			

			@Override
			public Drawable a(final org.mapsforge.a.a.a_2 detailedItem) {
				final AirportPoint placemarks = (AirportPoint) detailedItem;
				// Every draw looks up the POI detail by poiId. Marker id 900000 then gets the big
				// drawable; any other id gets the regular marker drawable.
				placemarks.detail = Poi.findById(placemarks.poiId, database);
				if (placemarks.markerId == 900000)
					return MarkerViewFactory.createBigDrawable(placemarks, getProjection(), getContext());
				else
					return MarkerViewFactory.createMarkerDrawable(placemarks, getProjection(), getContext());
			}

			@Override
			public boolean c() {

				if (balloonEventHandler != null && this.d != null) {
					balloonEventHandler
							.onBalloonTap((AirportPoint) this.d);
				}

				return true;
			}
		};
	}

	@Override
	public void reset() {
		super.reset();
		
		// The load is cancelled before the caches are emptied, and task takes the value
		// TaskRunner.cancel returns.
		task = TaskRunner.cancel(task);
		
		settings = null;
		
		this.iconCache2.clear();
		if (drawableCache2 != null) drawableCache2.clear();
		drawableCache2 = null;
	}

	@Override
	public void refreshMarkers(boolean clear, boolean showLable) {
		// Cancelling first means only the most recently submitted load is held in task.
		task = TaskRunner.cancel(task);
		
		task = TaskRunner.submit(new BackgroundTask() {
			
			@Override
			public Object compute() throws Exception {
				return loadPois();
			}

			private Boolean loadPois() throws Exception {
				// The list is wrapped with Collections.synchronizedList and filled on the
				// background thread.
				final List pois = Collections.synchronizedList(new ArrayList<>());

				if (tripIndex >= 0){
					
					//check zoom level
					boolean subjects = getMapViewPosition().b() < getZoomLevelMax()-5;
					// In offline mode, the selected guide's stored region is queried. Otherwise
					// the RegionBounds returned by getMapViewPosition().a() is used.
					if (AppSettings.getInstance(getApplicationContext()).offline) {
						final RegionBounds boundary = RegionBounds.loadSelectedGuide(database);


						PoiQueries.loadSubjectPois(boundary, tripIndex, pois, ItineraryMarkerLayer.this, subjects, database);
					} else {
						final RegionBounds boundary = getMapViewPosition().a();

						PoiQueries.loadSubjectPois(boundary, tripIndex, pois, ItineraryMarkerLayer.this, subjects, database);
					}

				}

				// The list is passed on only while routeOverlay exists and the layer is not
				// destroyed. TRUE is returned either way.
				if (routeOverlay != null && !destroyed) {
					routeOverlay.a(pois);

				}
				return Boolean.TRUE;
			}
			
			@Override
			public void onResult(Object result) {
				Boolean newData = (Boolean) result;

				// Both conditions are checked again here because the load runs asynchronously.
				if (newData != null && newData && !destroyed && routeOverlay != null) {
					getOverlayController().l();


				}
			}
		});
		


	}

	// default marker drawable, cached per key
	Drawable getCachedIcon(int key) {
		// The first call for a key creates the default drawable. Later calls return that same
		// object until reset clears the cache.
		Drawable drawable = iconCache2.get(key);
		if (drawable == null) {
			drawable = MarkerViewFactory.createDefaultDrawable(getContext());
			iconCache2.put(key, drawable);
		}
		return drawable;
	}
	
	/**
	 * Inflates the small itinerary layout and sets the unselected colour, the app typeface and the
	 * label. It then captures the laid-out view as a bitmap copy and returns that drawable after
	 * passing it through c_2.a.
	 */
	public static Drawable createMarkerDrawable(String label, final Context context) {

		final Resources resources = context.getResources();
		View markerView = LayoutInflater.from(context).inflate(R.layout.marker_itinerary_layout, null);
		CursorUtils.applyFonts(markerView);

		final MarkerItineraryVector begin = (MarkerItineraryVector) markerView.findViewById(R.id.markerVector1);

		begin.setMarkerColor(ContextCompat.getColor(context, R.color.map_unselected_color));

		begin.setTypeFace(FontUtils.getTypeface(context));
		begin.setText(label);

		markerView.measure(
				View.MeasureSpec.getSize(markerView.getMeasuredWidth()),
				View.MeasureSpec.getSize(markerView.getMeasuredHeight()));
		markerView.layout(0, 0, markerView.getMeasuredWidth(),
				markerView.getMeasuredHeight());
		markerView.setDrawingCacheEnabled(true);

		Drawable temp = new BitmapDrawable(resources,
				Bitmap.createBitmap(markerView.getDrawingCache()));
		markerView.setDrawingCacheEnabled(false);

		temp = org.mapsforge.android.maps.c.c_2.a(temp);

		return temp;
	}

}
