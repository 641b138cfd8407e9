/*
 * Shows a location on an AccommodationLayer map, centred and zoomed from values taken either from
 * a LocateOnMapActivity's intent extras or from the fragment arguments. isMapInitialized picks the
 * source, readCenterFromBundle stores the values, and onMapUpdate applies zoom and centre when
 * they were supplied. A search result loads that street's polylines in a background task and draws
 * them with showStreet. Compass updates set the layer's north orientation.
 */
package com.velbevik.view.fragment.map.trip;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentActivity;

import com.velbevik.async.BackgroundTask;
import com.velbevik.async.TaskRunner;
import com.velbevik.database.DatabaseHelper;
import com.velbevik.guide.StreetQueries;
import com.velbevik.map.IMap;
import com.velbevik.osm.bounds.AirportPoint;
import com.velbevik.osm.bounds.RegionBounds;
import com.velbevik.osm.views.itinerary.AccommodationLayer;
import com.velbevik.osm.views.itinerary.OsmMapView;
import com.velbevik.osm.views.overlay.BalloonItem;
import com.velbevik.tools.ErrorLogger;
import com.velbevik.tools.ViewUtils;
import com.velbevik.view.fragment.map.BaseMapFragment;
import com.velbevik.view.map.LocateOnMapActivity;
import com.runawaytrips.guides.alicante.R;
import com.skobbler.ngx.search.SKSearchResult;

import java.util.ArrayList;

public class MapLocateFragment extends BaseBrowseMapFragment {

	private double centerLatitude;
	private double centerLongitude;
	/**
	 * Outside every valid latitude and longitude, so it marks a coordinate that was not supplied.
	 */
	final double unsetCoordinate = -500;

	/**
	 * Zoom from the bundle, -100 when the key is missing; only values of 0 or more are applied.
	 */
	private int zoomLevel;
	@Override
	public final int getLayoutId() {
		return R.layout.map_view;
	}
	
	@Override
	public final void setupViewsFromView(final View v) {
		// The zoom buttons are hidden here, although createMapView still hands them to the layer.
		v.findViewById(R.id.balloon_main_layout).setVisibility(View.GONE);
		v.findViewById(R.id.zoomPlusIB).setVisibility(View.GONE);
		v.findViewById(R.id.zoomMinusIB).setVisibility(View.GONE);
	}

	@Override
	public final boolean isMapInitialized() {
		
		final FragmentActivity activity = getActivity();
		// The activity's extras are used only when the host is a LocateOnMapActivity with both an
		// intent and extras; in every other case the fragment arguments are read.
		if (activity instanceof LocateOnMapActivity) {
			
			final Intent intent= activity.getIntent();
			if(intent!=null){
			final Bundle bundle = intent.getExtras();
			if(bundle!=null){
				return readCenterFromBundle(bundle);
			}
			}
		}
		
		return readCenterFromBundle(getArguments());
	}

	/**
	 * With a null bundle the fields are set to their unset values, so onMapUpdate changes
	 * neither zoom nor centre. Always returns true.
	 */
	private boolean readCenterFromBundle(final Bundle bundle) {
		
		if(bundle!=null){
		centerLatitude = bundle.getDouble("center_latitude_key",unsetCoordinate);
		centerLongitude = bundle.getDouble("center_longitude_key",unsetCoordinate);
		zoomLevel = bundle.getInt("com.velbevik.osm.views.zoom",-100);
		} else {
		centerLatitude = unsetCoordinate;
		centerLongitude = unsetCoordinate;
		zoomLevel = -100;
		}
		
		return true;
	}

	@Override
	public final void createMapView() {
		
		final LinearLayout mapContentView = (LinearLayout) getView().findViewById(R.id.mapContentView);
		// Attaches the layer and gives it the zoom buttons and this fragment as balloon event
		// handler.
		mapContentView.addView((View)mapView);
		((AccommodationLayer)mapView).setZoomButtons(getView().findViewById(R.id.zoomPlusIB), getView().findViewById(R.id.zoomMinusIB));
		((AccommodationLayer)mapView).setBalloonEvenHandler(this);	}

	@Override
	public final void onMapPrepare() {
		ViewUtils.restoreMapPosition((OsmMapView)mapView, this.getClass(),this.hasSavedPosition(),preferences);		
	}

	@Override
	public final void onMapUpdate() {
		try {
			// Zoom and centre are applied separately: a zoom of 15 with no coordinates changes
			// only the zoom, and the centre moves only when both coordinates were supplied; any
			// failure is logged and swallowed.
			if(zoomLevel>= 0){
				((AccommodationLayer)mapView).getMapViewPosition().a((byte) zoomLevel);
			}
			
			if(centerLatitude != unsetCoordinate && centerLongitude != unsetCoordinate) {
				final org.mapsforge.a.a.a_2 latlong = new org.mapsforge.a.a.a_2(centerLatitude, centerLongitude);
				((AccommodationLayer)mapView).getMapViewPosition().a(latlong);
			}
		} catch (final Exception exception) {
			ErrorLogger.log(exception, false);
		}
	}

	@Override
	public final BaseMapFragment.MapAsyncTask createLoadTask(RegionBounds bounds,boolean performUpdateAccommodation, boolean loadIcons, boolean loadArrondissements, boolean zoomOutRequired) {
		return new BaseMapFragment.MapAsyncTask(bounds,performUpdateAccommodation,loadIcons) {

			@Override
			protected final Object doInBackground(Object[] params) {
				return null;
			}
		};
	}

	@Override
	public final String getScreenName() {
		return "Map-Locate";
	}

	@Override
	public final IMap createMapFromView(View mapView) {
		final IMap view = new AccommodationLayer(getContext(),com.velbevik.database.DatabaseHelper.getInstance(getContext()));
		return view;
	}
	

	@Override
	public final void showSearchResult(SKSearchResult result) {
		// In compute, result is the outer SKSearchResult, and its id is cast to int to load the
		// street polylines; in onResult, result is the shadowing parameter holding those
		// polylines, cast to ArrayList and drawn with showStreet after the base onResult.
		TaskRunner.runAsync(new BackgroundTask() {
			
			@Override
			public final void onResult(Object result) {
				ArrayList geo =(ArrayList) result;
				
				super.onResult(result);
				((AccommodationLayer)mapView).showStreetViewPath(geo, true);
			}
			@Override
			public final Object compute() throws Exception {
				return StreetQueries.loadStreetPolylines((int) result.getId(),DatabaseHelper.getInstance(getContext()));
			}
		});
		
	}
	
	@Override
	public final void onZoomChanged(float duration) {
		super.onZoomChanged(duration);
	}
	
	/**
	 * Balloon taps do nothing on this map.
	 */
	@Override
	public final void onBalloonTap(AirportPoint point) {
	}
	
	@Override
	public final void updateNorthOrientation(float orientation) {
		// Does nothing before the map exists; otherwise the angle is rounded to the nearest int
		// (89.6 becomes 90) before it goes to the layer.
		if(mapView==null) return;			
		((AccommodationLayer)mapView).setNorthOrientation(Math.round(orientation));
	}
	
	@Override
	public final void refreshOverlay(int id) {
		super.refreshOverlay(id);
	}
	@Override
	public final void onAccommodationSelected(int nbHappyHours,ArrayList points) {
		super.onAccommodationSelected(nbHappyHours,points);
	}
	@Override
	public final void onLocationUpdated(Location loc,String buildingAtPoint,int buildingType,int arrondIndex,String text,final boolean animateLocation,int accuracy,boolean justLaunched) {
		super.onLocationUpdated(loc, buildingAtPoint,buildingType,arrondIndex,text,animateLocation,accuracy,justLaunched);
	}
	
	@Override
	public final void onBalloonShown(org.mapsforge.android.maps.c.g item, AirportPoint point, BalloonItem balloonItem) {
		super.onBalloonShown(item, point, balloonItem);
	}
	@Override
	public final boolean hasNoLocation() {
		return super.hasNoLocation();
	}
	
	@Override
	public final void onBalloonLongTap(AirportPoint point) {
		super.onBalloonLongTap(point);
	}
}
