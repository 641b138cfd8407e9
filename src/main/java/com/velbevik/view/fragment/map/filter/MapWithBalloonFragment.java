/*
 * Map screen that shows a balloon for a tapped or requested point. Annotation taps load the
 * point's details by id and bind them into balloonLayout, and the direction view is wired to
 * DirectionClickListener. loadInitialView chooses the starting position, and onMapStateChanged
 * reloads markers for the region currently on screen. balloonAnnotation remembers the shown point,
 * so onMapSetup either hides the callout or opens that point's dialog.
 */
package com.velbevik.view.fragment.map.filter;

import android.content.Intent;
import android.location.Location;
import android.view.View;
import android.widget.ImageView;

import com.velbevik.database.DatabaseHelper;
import com.velbevik.database.PoiQueries;
import com.velbevik.guide.GeoPoint;
import com.velbevik.guide.MapAnnotation;
import com.velbevik.guide.Poi;
import com.velbevik.location.LocationCache;
import com.velbevik.map.SKMapSurfaceViewIMap;
import com.velbevik.enums.MapMode;
import com.velbevik.osm.bounds.RegionBounds;
import com.velbevik.osm.views.marker.MarkerViewFactory;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.FontUtils;
import com.velbevik.tools.ViewUtils;
import com.velbevik.view.component.ImageLoader;
import com.velbevik.view.fragment.detail.PoiDialogFragment;
import com.velbevik.view.map.AbstractMapFragment;
import com.runawaytrips.guides.alicante.R;
import com.skobbler.ngx.map.SKAnnotation;
import com.skobbler.ngx.map.SKMapSurfaceView;

public class MapWithBalloonFragment extends AbstractMapFragment<SKMapSurfaceViewIMap>
{
	/**
	 * Read from preferences in initMode, checked only by loadInitialView, and cleared in
	 * onDestroy.
	 */
	private MapMode mode;
	
	@Override
	public int getLayoutId()
	{
		return R.layout.map_view_sk_new_with_gps_and_balloon;
	}
	
	@Override
	public String getScreenName()
	{
		return "Map";
	}
	
	@Override
	public void onAnnotationSelected(final SKAnnotation arg0)
	{
		// Tapping the current-location marker zooms to the selected guide's map definition instead
		// of opening a balloon.
		if(arg0 instanceof MapAnnotation &&
			 ((MapAnnotation) arg0).isCurrentLocation)
		{
			zoomToMapDef(RegionBounds.loadSelectedGuide(DatabaseHelper.getInstance(getContext())));
			return;
		}
		
		if(arg0 != null && mapView != null && !isActivityGone() && calloutView != null)
		{
			loadBalloonFor(arg0, false);
		}
	}
	
	private void loadBalloonFor(final SKAnnotation anno, boolean showOnMap)
	{
		final GeoPoint poi =
			PoiQueries.loadPoiDetail(
				anno.getUniqueID(),
				false,
				DatabaseHelper.getInstance(getContext()));
		
		this.showBalloon(poi, showOnMap);
	}
	
	/**
	 * Centers on the point only when asked to and when the point exists. currentPoi and
	 * balloonAnnotation are updated even without a balloon layout, and a null point clears
	 * balloonAnnotation so that onMapSetup hides the callout.
	 */
	private void showBalloon(final GeoPoint poi, boolean showOnMap)
	{
		if(showOnMap && poi != null)
		{
			mapView.centerOn(poi);
		}
		
		showSelectedPoi(poi);
		
		currentPoi = poi;
		balloonAnnotation = poi != null ? new SKAnnotation(poi.poiId) : null;
		
		if(balloonLayout == null)
		{
			return;
		}
		
		MarkerViewFactory.bindBalloon(
			poi,
			FontUtils.getTypeface(getContext()),
			balloonLayout);
		
		if(poi != null)
		{
			ImageLoader.loadImage(((ImageView) balloonLayout.findViewById(R.id.photoIV)), poi.pictureUrl, poi.placeholder);
		}

		// The direction listener is replaced on every call so it always holds the point now shown;
		// when that point is null, tapping it does nothing.
		balloonLayout.findViewById(R.id.directionTV).setOnClickListener(new DirectionClickListener(this, poi));
		ViewUtils.show(balloonLayout);
	}
	
	@Override
	public boolean initMode()
	{
		this.mode = MapMode.valueOf(AppPreferences.getMapMode(MapMode.EXPLORATION.id, getContext()));
		return true;
	}
	
	public void loadInitialView()
	{
		// passou o mode? 
		if(this.mode == MapMode.LOCATE_POI_FROM_POI_DETAIL_NEAR_BY_AROUND_ME)
		{
			final Location alternateLocation = LocationCache.getInstance().getFreshLocation();
			
			if(alternateLocation != null)
			{
				mapView.centerOn(org.mapsforge.a.a.a_2.b(alternateLocation));
				return;
			}
		}
		
		final Intent intent = getActivity().getIntent();
		
		if(intent != null)
		{
			final int poiId = intent.getIntExtra("ID_POI_KEY_TO_CENTER", -1);
			
			if(poiId > 0)
			{
				mapView.centerOn(Poi.findById(poiId, DatabaseHelper.getInstance(getContext())));	
				return;
			}			
		}
		
		onMapStateChanged(true, true, false, false);
	}
	
	/**
	 * requestCode is used as the point id. The balloon is loaded and centered, then the region
	 * reloads without the reset step, so the balloon is not hidden and no annotations are deleted
	 * first.
	 */
	public final boolean onMarkerSelected(final int requestCode)
	{
		loadBalloonFor(new SKAnnotation(requestCode), true);
		onMapStateChanged(false, false, false, false);
		return true;
	}
	
	public final boolean showDetailBalloon(final GeoPoint poi, final boolean animateDetailOnMap)
	{
		showBalloon(poi, animateDetailOnMap);
		onMapStateChanged(false, false, false, false);
		return true;
	}
	
	@Override
	public void onMapStateChanged(
		final boolean changeToZoomedOutMapType,
		final boolean resetLoad,
		final boolean changeTextVisibility,
		final boolean centerOnTarget)
	{
		// Returns without loading when the map view, the activity or the surface is gone.
		if(mapView == null ||
			isActivityGone())
		{
			return;
		}
		
		final SKMapSurfaceView surface = mapView.getMapSurfaceView();
		
		if(surface == null)
		{
			return;
		}
		
		// hide balloon on load
		if(resetLoad)
		{
			hideBalloonLayout();
			surface.deleteAllAnnotationsAndCustomPOIs();
		}
		
		// The area loaded is the bounding box of the region now on screen, so each call reloads
		// what is currently visible.
		loadRegion(
			new RegionBounds(surface.getBoundingBoxForRegion(surface.getCurrentMapRegion())),
			changeToZoomedOutMapType,
			changeTextVisibility,
			null,
			false,
			centerOnTarget);
	}
	
	@Override
	public void setupBalloonLayout(View answer)
	{
		super.setupBalloonLayout(answer);
		// A do-nothing listener makes the balloon clickable, so taps on it have no effect.
		answer.setOnClickListener(MapNoOpClickListener.INSTANCE);
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		
		balloonAnnotation = null;
		mode = null;
	}
	
	@Override
	public final void onMapSetup()
	{
		// With no point recorded the callout is hidden. Otherwise the recorded point's dialog
		// opens, using its id and the type looked up in the database.
		if(balloonAnnotation == null)
		{
			calloutView.setVisibility(View.GONE);
		}
		else
		{
			PoiDialogFragment.showPoiDialogByMode(
				11000,
				balloonAnnotation.getUniqueID(),
				Poi.getType(balloonAnnotation.getUniqueID(), DatabaseHelper.getInstance(getContext())),
				false,
				0,
				getChildFragmentManager());
		}
	}
	
}
