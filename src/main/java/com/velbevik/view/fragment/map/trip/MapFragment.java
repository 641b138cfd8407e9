/*
 * Runs the main exploration map: a PositionOverlay view centred according to the stored map mode,
 * a fresh location or a POI id in the launching intent, with a custom balloon for tapped points.
 * isMapInitialized reads the mode and the selected street id from AppPreferences, and onMapUpdate
 * and onMapLoaded then branch on both. onMapReady writes EXPLORATION back as the stored mode and
 * sets the direction setting to -1, so a later read of the mode returns EXPLORATION. A search
 * result stores its street id and draws that street on a background task behind a progress
 * indicator. A balloon tap expands a group or opens a PoiDialogFragment, and its direction label
 * leads to openDirections.
 */
package com.velbevik.view.fragment.map.trip;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.velbevik.Navigator;
import com.velbevik.async.BackgroundTask;
import com.velbevik.async.TaskRunner;
import com.velbevik.database.DatabaseHelper;
import com.velbevik.database.PoiQueries;
import com.velbevik.guide.GeoPoint;
import com.velbevik.guide.Poi;
import com.velbevik.guide.Trip;
import com.velbevik.guide.StreetQueries;
import com.velbevik.location.LocationCache;
import com.velbevik.map.IMap;
import com.velbevik.enums.MapMode;
import com.velbevik.osm.bounds.AirportPoint;
import com.velbevik.osm.bounds.RegionBounds;
import com.velbevik.osm.views.marker.MarkerViewFactory;
import com.velbevik.osm.views.itinerary.OsmMapView;
import com.velbevik.osm.views.itinerary.PositionOverlay;
import com.velbevik.osm.views.overlay.BalloonItem;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.ErrorLogger;
import com.velbevik.tools.FontUtils;
import com.velbevik.tools.ViewUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.component.ImageLoader;
import com.velbevik.view.fragment.detail.PoiDialogFragment;
import com.velbevik.view.fragment.map.BaseMapFragment;
import com.runawaytrips.guides.alicante.R;
import com.skobbler.ngx.search.SKSearchResult;

import java.util.ArrayList;

public class MapFragment extends BaseAirportMapFragment implements OsmMapView.BalloonEventHandler {

	/**
	 * Read in isMapInitialized, with EXPLORATION's id as the fallback argument; null after
	 * onDestroy.
	 */
	private MapMode mapMode;
	
	/**
	 * Street entry id from settings or from the last search result; -1 is treated as none.
	 */
	private int selectedPoiId;
	
	/**
	 * The shared balloon container: hidden at setup, handed to the overlay in createMapView and
	 * filled in onBalloonShown.
	 */
	private View balloonView;

	@Override
	public final int getLayoutId() {
		return R.layout.map_view;
	}
	
	@Override
	public final void setupViewsFromView(View v) {
		balloonView = v.findViewById(R.id.balloon_main_layout);
		balloonView.setVisibility(View.GONE);		
		// This map shows no zoom buttons and none are wired to the overlay.
		v.findViewById(R.id.zoomPlusIB).setVisibility(View.GONE);
		v.findViewById(R.id.zoomMinusIB).setVisibility(View.GONE);
	}

	@Override
	public final boolean isMapInitialized() {
		final Context c = getContext();
		// The stored id, or EXPLORATION's id when none is stored, is turned back into a MapMode
		// with valueOf.
		mapMode = MapMode.valueOf(com.velbevik.tools.AppPreferences.getMapMode(MapMode.EXPLORATION.id,c));
		selectedPoiId = com.velbevik.tools.AppPreferences.getStreetUserEntry(c);
		return true;
	}

	@Override
	public final void createMapView() {
		
		final LinearLayout mapContentView = (LinearLayout) getView().findViewById(R.id.mapContentView);
		// The overlay gets this fragment as its balloon event handler and the balloonView to
		// display.
		mapContentView.addView((View) mapView);

		((PositionOverlay) mapView).setBalloonEvenHandler(this);
		((PositionOverlay) mapView).setNewViewBalon(balloonView);
	}

	@Override
	public final void onMapPrepare() {
		ViewUtils.restoreMapPosition((OsmMapView)mapView, this.getClass(),this.hasSavedPosition(),preferences);		
	}

	@Override
	public final void onMapUpdate() {
		
		try{
			// Around-me mode with a fresh fix passes the maximum zoom level minus 2 as a byte (a
			// maximum of 18 gives 16), then the fix's latitude and longitude, to the map position.
			// It then returns, so the intent POI, onMapReady and the overlay refresh are all
			// skipped; without a fix it falls through.
			if(mapMode == MapMode.LOCATE_POI_FROM_POI_DETAIL_NEAR_BY_AROUND_ME){
				Location loc = LocationCache.getInstance().getFreshLocation();
	
				if(loc != null){
					final org.mapsforge.android.maps.b_2 mapViewPosition = ((PositionOverlay)mapView).getMapViewPosition();				
					mapViewPosition.a((byte)(((PositionOverlay)mapView).getZoomLevelMax()-2));
					mapViewPosition.b(loc.getLatitude(),loc.getLongitude());
					return;
				}
			}
			
			
			// An ID_POI_KEY_TO_CENTER extra above 0 centres on that POI and ends the method when
			// showPlace returns true; a missing extra reads as -1 and is ignored, and a false
			// result continues as if no id were given.
			Intent intent = getActivity().getIntent();
			if(intent !=null){
				int idPOI = intent.getIntExtra("ID_POI_KEY_TO_CENTER", -1);
				if(idPOI >0){
					if(((PositionOverlay)mapView).showPlace(Poi.findById(idPOI, com.velbevik.database.DatabaseHelper.getInstance(getContext()))))
						return;
				}
			}
			
			// Every mode except ROUTAGE and STREETS, and a null mode, goes through onMapReady,
			// which also resets the stored mode; ROUTAGE and STREETS keep their stored mode.
			if (mapMode == null || (mapMode != MapMode.ROUTAGE && mapMode != MapMode.STREETS)) {
				onMapReady();
			}
			
			if(mapView!=null)
			{
				((PositionOverlay)mapView).m();
			}

		}
		catch (Exception e) {
			
			// don't crash everything
			onMapReady();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cleared after the base teardown; later callbacks must check mapView or isFinishing
		// before using them.
		mapMode = null;
		balloonView = null;
	}

	@Override
	public final BaseMapFragment.MapAsyncTask createLoadTask(RegionBounds bounds, boolean performUpdateAccommodation, boolean loadIcons, boolean loadArrondissements, boolean zoomOutRequired) {
		// The task's doInBackground returns null, so a load request fetches nothing here.
		return new BaseMapFragment.MapAsyncTask(bounds, performUpdateAccommodation, loadIcons) {
			@Override
			protected final Object doInBackground(final Object[] params) {
				return null;
			}
		};
	}

	@Override
	public final String getScreenName() {
		return "Map";
	}

	@Override
	public final void onMapLoaded() {
		// After the base load, accommodation data is given to the overlay. In STREETS mode with a
		// selected street, that street's polylines are drawn too. A failure in that step is logged
		// and swallowed, so the map still opens.
		super.onMapLoaded();
		
		if(mapView==null) return;
		
		((PositionOverlay)mapView).setAccommodation(com.velbevik.database.DatabaseHelper.getInstance(getContext()));
		
		try {
			
			if (mapMode == MapMode.STREETS && selectedPoiId != -1){
				((PositionOverlay)mapView).setStreetViewPath(com.velbevik.guide.StreetQueries.loadStreetPolylines(selectedPoiId,
						com.velbevik.database.DatabaseHelper.getInstance(getContext())));
			}
			
		} catch (final Exception exception) {
			ErrorLogger.log(exception, false);
		}
	}

	@Override
	public final IMap createMapFromView(View mapView) {
		final IMap view = new PositionOverlay(getContext(),com.velbevik.database.DatabaseHelper.getInstance(getContext()));
		return view;
	}
	
	@Override
	public final void onMapReady() {
		// Resets the stored map mode to EXPLORATION and the direction setting to -1 after the base
		// work.
		super.onMapReady();
		AppPreferences.setMapMode(MapMode.EXPLORATION.id, getContext());
		AppPreferences.setCurrentDirection(-1,getContext());
	}

	@Override
	public final void showSearchResult(SKSearchResult result) {
		// The id, cast from long to int, is stored in settings for the next isMapInitialized and
		// in selectedPoiId for the task below.
		com.velbevik.tools.AppPreferences.setStreetUserEntry((int) result.getId(),getContext());
		selectedPoiId   = (int) result.getId();
		
		TaskRunner.runAsync(new BackgroundTask(){
			
			@Override
			public final Object compute() throws Exception {
				
				// selectedPoiId is read when compute runs, so a later search that changes it first
				// decides which street is drawn.
				if(selectedPoiId != -1){
					((PositionOverlay)mapView).showStreetViewPath(StreetQueries.loadStreetPolylines(selectedPoiId, DatabaseHelper.getInstance(getContext())), true);
				}
				return null;
			}
			
            @Override
            public final void onPrepare() {
            	
            	// hideProgress in onResult is passed the same 145, pairing the two calls.
            	((BaseMtripActivity) getActivity()).showProgress(145);
    		};
    		
            @Override
    		public final void onResult(Object result){
            	
            	// When the fragment is finishing as the result arrives, hideProgress is not
            	// called.
            	if(isActivityGone()){
            		return;
            	}
            	((BaseMtripActivity) getActivity()).hideProgress(145);
            };
		});
	}
	
	@Override
	public final boolean isInsideBoundaries(int idpoi) {
		if(mapView!=null){
			
			if(((PositionOverlay)mapView).showPlace(Poi.findById(idpoi, com.velbevik.database.DatabaseHelper.getInstance(getContext())))){			
				((PositionOverlay)mapView).getMapViewPosition().a((byte)(((PositionOverlay)mapView).getZoomLevelMax()-2));
			
				return true;
			}
		}
		return false;
	}
		
	
	@Override
	public final void onMapStateChanged(boolean loadMountainView, boolean loadIcons, boolean loadArrondissements, boolean performUpdateAccommodation) {
		
		// Of the flags, only performUpdateAccommodation is used: it goes to updateAccommodation
		// together with true, and then the overlay controller refreshes. Nothing happens without a
		// map or while finishing.
		if(mapView==null) return;
		
		if(isActivityGone())
		{
			return;
		}
		((PositionOverlay)mapView).refreshMarkers(performUpdateAccommodation,true);
		((PositionOverlay)mapView).getOverlayController().l();
	}
	
	@Override
	public final void onBalloonTap(AirportPoint point) {
		// A group point is expanded on the map instead of opening details.
		if (point.isGroup) {
			((PositionOverlay)mapView).selectPlace(point);
			return;
		}
		
		// A point whose type equals coupon, ignoring case, opens the dialog through one show
		// overload; every other point uses the other overload, and the numeric arguments are
		// passed as they stand.
		if ("coupon".equalsIgnoreCase(point.subtitle)) {
			PoiDialogFragment.showPoiDialogWithShare(15200405, point.id, point.subjectId, 0, -1, -1,getChildFragmentManager());
		} else {
			PoiDialogFragment.showPoiDialogByMode(11000, point.id, point.subjectId, false, 0,getChildFragmentManager());
		}
	}
	
	
	@Override
	public final void onBalloonShown(org.mapsforge.android.maps.c.g item, AirportPoint point, BalloonItem balloonItem) {
		// Looks up the place by point id; if none is found the balloon is left as it was.
		// Otherwise it binds the place with the regular typeface, loads the photo from imageName
		// and imageUrl, and sets listeners on the whole balloon and its direction label before
		// animating it in.
		if(mapView==null) return;			
		final GeoPoint place = PoiQueries.loadPoiDetail(point.id, false, DatabaseHelper.getInstance(getContext()));
		if (place == null) {
			return;
		}

		MarkerViewFactory.bindBalloon(place, FontUtils.getTypeface(getContext()), balloonView);
		ImageLoader.loadFromSourceDir(place.imageName, place.imageUrl, (ImageView) balloonView.findViewById(R.id.photoIV));
		balloonView.setOnClickListener(new BalloonClickListener(this,point));
		
		balloonView.findViewById(R.id.directionTV).setOnClickListener(new DirectionClickListener(this,point));		
		ViewUtils.showAnimated(balloonView);
	}
	
	@Override
	public final boolean hasNoLocation() {
		return super.hasNoLocation();
	}
	
	@Override
	public final void refreshOverlay(int id) {
		super.refreshOverlay(id);
	}
	@Override
	public final void onAccommodationSelected(int nbHappyHours, ArrayList points) {
		super.onAccommodationSelected(nbHappyHours, points);
	}
	@Override
	public final void onLocationUpdated(Location loc, String buildingAtPoint, int buildingType, int arrondIndex, String text, final boolean animateLocation, int accuracy, boolean justLaunched) {
		super.onLocationUpdated(loc, buildingAtPoint, buildingType, arrondIndex,text, animateLocation,accuracy,justLaunched);
	}
	@Override
	public final void updateNorthOrientation(float xScale) {
		super.updateNorthOrientation(xScale);
	}
	
	@Override
	public final void onZoomChanged(float duration) {
		super.onZoomChanged(duration);
	}
	
	/**
	 * The route flag is true when Trip.findFirstPoiId finds a trip place; the point's id and
	 * title go to Navigator.navigateToPoi along with the fragment's activity and child
	 * fragment manager.
	 */
	static void openDirections(MapFragment fragment, AirportPoint point) {
		((BaseMtripActivity) fragment.getActivity()).getApplicationContext();
		Navigator.navigateToPoi(point.id, -1, point.title, fragment.getActivity(),
				Trip.findFirstPoiId(DatabaseHelper.getInstance(fragment.getContext())) > 0, false, 543,
				fragment.getChildFragmentManager());
	}
	
	/**
	 * Long taps do nothing on this map.
	 */
	@Override
	public final void onBalloonLongTap(AirportPoint point) {
	}
}
