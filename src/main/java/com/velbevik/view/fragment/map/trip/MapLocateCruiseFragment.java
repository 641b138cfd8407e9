/*
 * Shows a map centred and zoomed from values in the hosting activity's intent, drawn by a
 * SimpleTrackLayer built with an optional mapFileName argument. isMapInitialized reads latitude,
 * longitude and zoom, using sentinel defaults for missing values. onMapPrepare restores any saved
 * position, and onMapUpdate applies the intent's zoom and centre only where they were supplied.
 * Balloons, search results, zoom changes and orientation are not handled, and the load task does
 * no work.
 */
package com.velbevik.view.fragment.map.trip;

import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.velbevik.map.IMap;
import com.velbevik.osm.bounds.RegionBounds;
import com.velbevik.osm.views.itinerary.OsmMapView;
import com.velbevik.osm.views.itinerary.SimpleTrackLayer;
import com.velbevik.tools.ErrorLogger;
import com.velbevik.tools.ViewUtils;
import com.velbevik.view.fragment.map.BaseMapFragment;
import com.runawaytrips.guides.alicante.R;
import com.skobbler.ngx.search.SKSearchResult;

import java.util.ArrayList;

public class MapLocateCruiseFragment extends BaseAirportMapFragment {

	private double centerLatitude;
	
	private double centerLongitude;
	
	/**
	 * Outside every valid latitude (-90 to 90) and longitude (-180 to 180), so it marks a
	 * coordinate that was not supplied.
	 */
	final double unsetCoordinate = -500;
	
	/**
	 * Zoom from the intent, -100 when the key is missing; only values of 0 or more are applied.
	 */
	private int zoomLevel;
	
	@Override
	public final int getLayoutId() {
		return R.layout.map_view_cruise;
	}
	
	@Override
	public final void setupViewsFromView(final View v) {
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}
	
	@Override
	public final boolean isMapInitialized() {
		// Reads the activity's intent extras; missing coordinates become unsetCoordinate and a
		// missing zoom becomes -100.
		final Bundle bundle = getActivity().getIntent().getExtras();

		centerLatitude = bundle.getDouble("center_latitude_key",unsetCoordinate);
		centerLongitude = bundle.getDouble("center_longitude_key",unsetCoordinate);
		zoomLevel = bundle.getInt("com.velbevik.osm.views.zoom",-100);
		
		return true;
	}

	@Override
	public final void createMapView() {
		
		final LinearLayout mapContentView = (LinearLayout) getView().findViewById(R.id.mapContentView);
		mapContentView.addView((View)mapView);
	}

	@Override
	public final void onMapPrepare() {
		ViewUtils.restoreMapPosition((OsmMapView)mapView, this.getClass(),this.hasSavedPosition(),preferences);		
	}

	@Override
	public final void onMapUpdate() {
		try {
			// Zoom and centre are applied separately: a zoom of 14 with no coordinates changes
			// only the zoom, and the centre moves only when both coordinates were supplied.
			if(zoomLevel>= 0){
				((SimpleTrackLayer)mapView).getMapViewPosition().a((byte) zoomLevel);
			}
			
			if(centerLatitude != unsetCoordinate && centerLongitude != unsetCoordinate) {
				org.mapsforge.a.a.a_2 latlong =new org.mapsforge.a.a.a_2(centerLatitude, centerLongitude);
				((SimpleTrackLayer)mapView).getMapViewPosition().a(latlong);
			}

		} catch (final Exception exception) {
			// A positioning failure is logged and not rethrown, so the map stays on screen at its
			// prepared position.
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

		// With no arguments the file name is null, and that null is passed on to SimpleTrackLayer.
		final Bundle arguments = getArguments();
		final String mapFileName = arguments != null ? arguments.getString("mapFileName") : null;
		final IMap view = new SimpleTrackLayer(getContext(),com.velbevik.database.DatabaseHelper.getInstance(getContext()),mapFileName);
		return view;
	}
	

	/**
	 * Search results are ignored on this map.
	 */
	@Override
	public final void showSearchResult(SKSearchResult result) {

	}

	/**
	 * Zoom and orientation callbacks are left empty, so they never reach the base class.
	 */
	@Override
	public final void onZoomChanged(float duration) {
	}
	
	@Override
	public final void updateNorthOrientation(float duration) {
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
	public final boolean hasNoLocation() {
		return super.hasNoLocation();
	}
}
