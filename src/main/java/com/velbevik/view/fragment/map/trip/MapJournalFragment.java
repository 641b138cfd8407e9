/*
 * Shows the journal map: a DateLayer map view inside the shared map layout, with a banner that
 * shows how many places and pictures the journal holds. The base fragment drives the sequence.
 * setupViewsFromView binds the two count labels and hides the balloon, and isMapInitialized opens
 * the readable database and caches the language. createMapFromView builds the DateLayer,
 * createMapView attaches it and wires the zoom buttons and balloon events, and onMapUpdate
 * refreshes the counts. The load task does no background work, so the banner numbers come only
 * from Journal.getCounts.
 */
package com.velbevik.view.fragment.map.trip;

import android.content.Context;
import android.location.Location;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velbevik.database.DatabaseHelper;
import com.velbevik.guide.Journal;
import com.velbevik.map.IMap;
import com.velbevik.osm.bounds.AirportPoint;
import com.velbevik.osm.bounds.RegionBounds;
import com.velbevik.osm.views.itinerary.DateLayer;
import com.velbevik.osm.views.itinerary.OsmMapView;
import com.velbevik.osm.views.overlay.BalloonItem;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.Strings;
import com.velbevik.tools.ViewUtils;
import com.velbevik.view.fragment.map.BaseMapFragment;
import com.runawaytrips.guides.alicante.R;

import java.util.ArrayList;

public class MapJournalFragment extends BaseBrowseMapFragment{

	private TextView placeCountView;

	private TextView pictureCountView;

	/**
	 * Set in isMapInitialized from the device locale's language after
	 * AppPreferences.normalizeLanguage.
	 */
	String language;
	
	/**
	 * Only delegates to the base class; being final, no subclass can replace it.
	 */
	@Override
	public final void onZoomChanged(float duration) {
		super.onZoomChanged(duration);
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
		super.onLocationUpdated(loc, buildingAtPoint, buildingType, arrondIndex, text, animateLocation, accuracy, justLaunched);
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
	public final void updateNorthOrientation(float orientation) {
		super.updateNorthOrientation(orientation);
	}
	
	@Override
	public final int getLayoutId() {
		return R.layout.map_view;
	}
	
	@Override
	public final void setupViewsFromView(View v) {
		// This map never shows the shared balloon container, so it is hidden once at setup.
		v.findViewById(R.id.balloon_main_layout).setVisibility(View.GONE);
		placeCountView = (TextView) v.findViewById(R.id.numberOfPlaceTV);
		pictureCountView = (TextView) v.findViewById(R.id.numberOfPictureTV);
		// Clicks on the root view go to a JournalClickListener that holds this fragment.
		v.setOnClickListener(new JournalClickListener(this));

		v.findViewById(R.id.topBannerJounralLL).setVisibility(View.VISIBLE);

	}

	@Override
	public final boolean isMapInitialized() {
		
		// The returned database is not kept; createMapFromView and updateCounts fetch it again.
		DatabaseHelper.getInstance(getContext());
		
		language = AppPreferences.normalizeLanguage(AppPreferences.getLocale(getContext()).getLanguage());
		// Always returns true.
		return true;
	}

	@Override
	public final void createMapView() {
		
		// Needs getView() to be non-null, so this must run after the fragment's view exists; the
		// view built by createMapFromView is added to the mapContentView container.
		final LinearLayout mapContentView = (LinearLayout) getView().findViewById(R.id.mapContentView);
		mapContentView.addView((View) mapView);

		((DateLayer) mapView).setZoomButtons(getView().findViewById(R.id.zoomPlusIB), getView().findViewById(R.id.zoomMinusIB));
		((DateLayer) mapView).setBalloonEvenHandler(this);
	}

	@Override
	public final void onMapPrepare() {
		// Restores the camera saved for this fragment class from preferences, with
		// hasSavedPosition telling the helper whether a position was stored.
		ViewUtils.restoreMapPosition((OsmMapView)mapView, this.getClass(),this.hasSavedPosition(),preferences);		
	}

	@Override
	public final void onMapUpdate() {
		updateCounts();
	}

	/**
	 * Drops the label references after the base teardown, so updateCounts must not run after this.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		pictureCountView = null;
		placeCountView = null;
	}
	
	@Override
	public final BaseMapFragment.MapAsyncTask createLoadTask(RegionBounds bounds, boolean performUpdateAccommodation, boolean loadIcons, boolean loadArrondissements, boolean zoomOutRequired) {
		// The task's doInBackground returns null, so a load request fetches nothing for this map.
		return new BaseMapFragment.MapAsyncTask(bounds, performUpdateAccommodation, loadIcons) {
			@Override
			protected final Object doInBackground(final Object[] params) {
				return null;
			}
		};
	}

	/**
	 * Index 0 of the counts array becomes the place label and index 1 the picture label, each
	 * formatted with %d using the label's context; counts {3, 12} show 3 and 12. Both labels must
	 * be bound by setupViewsFromView, or this throws.
	 */
	public final void updateCounts() {
		final int[] numbers = Journal.countEntryTypes(com.velbevik.database.DatabaseHelper.getInstance(getContext()));
		final Context c = placeCountView.getContext();
		placeCountView.setText(Strings.format(c, "%d", numbers[0]));
		pictureCountView.setText(Strings.format(c, "%d", numbers[1]));
	}

	@Override
	public final String getScreenName() {
		return "Map-Journal";
	}

	@Override
	public final IMap createMapFromView(View mapView) {
		
		final IMap view = new DateLayer(getContext(),com.velbevik.database.DatabaseHelper.getInstance(getContext()));
		return view;
	}
	
	/**
	 * Balloon taps do nothing on this map.
	 */
	@Override
	public final void onBalloonTap(AirportPoint point) {
	}
	
	@Override
	public final void onBalloonLongTap(AirportPoint point) {
		super.onBalloonLongTap(point);
	}
}
