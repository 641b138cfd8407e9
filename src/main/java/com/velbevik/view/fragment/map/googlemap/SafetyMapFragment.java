/*
 * Shows region-wide safety scores as Google Map markers, with a detail balloon for the tapped
 * score. loadDataInBackground queries the scores inside the map's region bounds, builds one
 * MarkerOptions for each row with valid coordinates, and fills the shared cache with a MapPoi
 * keyed by the row's _id; onDataLoaded then puts the markers on the map. Marker and layer clicks
 * take the first comma-separated field of the snippet as the cache key, open the info window, fill
 * the balloon and pad the map's bottom by getBalloonHeight. Clicks find nothing until the cache
 * has been filled, and balloonLayout comes from setupViewsFromView.
 */
package com.velbevik.view.fragment.map.googlemap;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.view.View;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.velbevik.database.Database;
import com.velbevik.database.DatabaseHelper;
import com.velbevik.database.CursorReader;
import com.velbevik.guide.GeoPoint;
import com.velbevik.guide.MapPoi;
import com.velbevik.guide.PoiCursorQuery;
import com.velbevik.map.google.GoogleMtripMap;
import com.velbevik.osm.bounds.RegionBounds;
import com.velbevik.osm.views.marker.MarkerViewFactory;
import com.velbevik.tools.CursorUtils;
import com.velbevik.tools.ErrorLogger;
import com.velbevik.tools.FontUtils;
import com.velbevik.tools.StringUtils;
import com.velbevik.tools.ViewUtils;
import com.velbevik.util.CoordinateUtils;
import com.velbevik.view.fragment.map.googlemap.layer.MapLayerType;
import com.velbevik.view.map.BaseTripMapActivity;
import com.runawaytrips.guides.alicante.R;

import java.util.ArrayList;

public class SafetyMapFragment extends GoogleMapFragmentBase {

    /**
     * Inner balloon layout that the detail text is written into; set in setupViewsFromView and
     * dropped in onDestroy.
     */
    private View balloonLayout;

	@Override
    public final void setupViewsFromView(View balloonLayout) {
        super.setupViewsFromView(balloonLayout);
		// The field is looked up by id in the fragment's root view rather than taken from the
		// parameter, so getView() must already exist here.
		this.balloonLayout = getView().findViewById(R.id.balloonMainLayout);
	}

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops the view reference at destruction; after this, getBalloonHeight falls back to its
        // fixed minimum.
        balloonLayout = null;
    }

	/**
	 * Fits the camera to the region bounds with zero padding, and does nothing if the activity is
	 * gone, the map is missing or no bounds are set.
	 */
	@Override
	public final void moveCameraToStart() {
		if (isActivityGone() || mapView == null) {
			return;
		}
		RegionBounds regionBounds = ((GoogleMtripMap)mapView).regionBounds;
		if (regionBounds == null) {
			return;
		}

        ((GoogleMtripMap)mapView).moveCamera(CameraUpdateFactory.newLatLngBounds(regionBounds.toLatLngBounds(), 0));
	}

	/**
	 * Renders a marker view built from the two colour arguments into a bitmap.
	 */
	@Override
	protected final Bitmap createIcon(int score, int color, String color1) {
		return drawableToBitmap(MarkerViewFactory.createMarkerView(color, color1, null, getContext()));
	}

	/**
	 * Every path returns true. A missing layer, empty snippet, missing balloon view or empty cache
	 * ends early; otherwise the snippet's first field is the cache key, and a key absent from the
	 * cache yields null, which showPoiBalloon ignores.
	 */
	@Override
	protected final boolean onItemClick(MapLayerType mapLayerType) {
		if (mapLayerType == null || StringUtils.isEmpty(mapLayerType.snippet) || balloonView == null) {
			return true;
		}
		if (cache == null || cache.isEmpty()) {
			return true;
		}

		MapPoi poi = cache.get(mapLayerType.snippet.split(",")[0]);
		showPoiBalloon(poi);
		
		return true;
	}

	/**
	 * Only MapPoi arguments are shown; other GeoPoint types and null leave the balloon untouched.
	 * Taps on the balloon go to resetBalloonPadding, and the bottom padding makes the map lay out
	 * its camera centre and controls above the balloon.
	 */
	@Override
	protected final void showBalloon(GeoPoint poi) {
    	if (balloonView == null) {
    		return;
    	}

        if (poi instanceof MapPoi) {
            MarkerViewFactory.fillBalloon((MapPoi) poi, FontUtils.getTypeface(getContext()), balloonLayout);
    		balloonView.setOnClickListener(new SafetyBalloonClickListener(this));
    		ViewUtils.showAnimated(balloonView);
    		((GoogleMtripMap)mapView).googleMap.setPadding(0, 0, 0, getBalloonHeight());
    	}
	}

	/**
	 * Inside a BaseTripMapActivity, the activity's bottom padding is used. Otherwise the result is
	 * at least dpToPx(80) + 30 and grows with the measured balloon: if dpToPx gives 160 and the
	 * balloon measures 200, the result is max(190, 230) = 230 pixels. An unmeasured balloon
	 * reports 0, so the minimum applies.
	 */
	@Override
	protected final int getBalloonHeight() {
		if (getActivity() instanceof BaseTripMapActivity) {
			return ((BaseTripMapActivity) getActivity()).getMapBottomPadding();
		}
		int verticalPixels = (int) CursorUtils.dpToPx(80, this.getResources().getDisplayMetrics()) + 30;
		
		if (balloonLayout != null)
		{
			int balloonHeight = 30 + balloonLayout.getMeasuredHeight();

			balloonHeight = Math.max(verticalPixels, balloonHeight);

			return balloonHeight;
		}
		
		return verticalPixels;
	}

	/**
	 * Returning true consumes the event, so the map skips its default centring and info window;
	 * that is why showInfoWindow is called explicitly for markers whose key is cached. Markers
	 * with no snippet or an unknown key are consumed with no other effect.
	 */
	@Override
	public boolean onMarkerClick(Marker marker) {

		String snippet = marker.getSnippet();
		if (StringUtils.isEmpty(snippet))
		{

			return true;
		}
		
		String poiKey = snippet.split(",")[0];
		MapPoi poi = cache.get(poiKey);
		if (poi == null) {

			return true;
		}

		marker.showInfoWindow();
		showPoiBalloon(poi);

		return true;
	}
	
	/**
	 * Each adapter keeps one view, created from marker_big_layout on the first call and updated in
	 * place on later calls.
	 */
	@Override
	protected final GoogleMap.InfoWindowAdapter createInfoWindowAdapter() {
		return new GoogleMap.InfoWindowAdapter() {

			View infoWindowView = null;

			@Override
			public final View getInfoWindow(Marker marker) {
		        try
		        {
		        	// Places the window at the bottom centre of the marker image instead of the
		        	// default top centre, so it sits over the icon.
		        	marker.setInfoWindowAnchor(0.5f, 1.0f);

		        	// snippet holds "id,label,color"
		        	String snippet = marker.getSnippet();
					String []data = snippet.split(",");
					// The third field is the score colour written by loadDataInBackground, parsed
					// back to an int, and the second is the score label used as the title. A
					// snippet with fewer than three fields throws and ends in the null return
					// below.
					String scoreStr = data[2];
					String titleStr = data[1];
					
					View infoWindow = infoWindowView;
					if (infoWindow == null) {
						infoWindow = MarkerViewFactory.createMarkerView(StringUtils.toInt(scoreStr), titleStr, getContext(), null, R.layout.marker_big_layout, 0f);
						infoWindowView = infoWindow;
					}
					else {
						infoWindow = MarkerViewFactory.updateMarkerView(StringUtils.toInt(scoreStr), titleStr, null, infoWindowView, 0f);
						infoWindowView = infoWindow;
					}
					
					return infoWindow;
		        }
		        catch (Exception x)
		        {
		        }

				// Reached only after an exception. A null window makes the map ask
				// getInfoContents, which also returns null, so the map's default window is used.
				return null;
			}
			
			@Override
			public final View getInfoContents(Marker marker) {
				return null;
			}
		};
	}
	
	/**
	 * Runs off the main thread and returns a one-element array holding the marker list, or null if
	 * the activity is gone or setup fails. Clearing the cache first stops keys from an earlier
	 * load from answering clicks.
	 */
	@Override
	protected final Object[] loadDataInBackground() {
		if (isActivityGone()) {
			return null;
		}
		try {
			cache.clear();
			ArrayList<com.google.android.gms.maps.model.MarkerOptions> list = new ArrayList<com.google.android.gms.maps.model.MarkerOptions>(); 
			Context context = getContext();
			final DatabaseHelper databaseHelper = DatabaseHelper.getInstance(getContext());
			// A query failure or a failing row is logged, and the markers built so far are still
			// added and returned.
			try (Cursor cursor = PoiCursorQuery.querySafetyScores(((GoogleMtripMap)mapView).regionBounds, databaseHelper)) {
				if (cursor != null) {
					// Rewinds to before the first row, so the moveToNext loop starts at row 0 even
					// if the cursor had already been moved.
					cursor.moveToPosition(-1);
				}

				Typeface typeface = FontUtils.getMarkerTypeface();

				while (cursor != null && cursor.moveToNext()) {
					double zLatitude = Database.getDouble(cursor, "ZSS_ZLATITUDE");
					double zLongitude = Database.getDouble(cursor, "ZSS_ZLONGITUDE");
					// Rows with invalid coordinates get neither a marker nor a cache entry.
					if (!CoordinateUtils.isValidCoordinate(zLatitude, zLongitude)) {
						continue;
					}

					int zScore = Database.getInt(cursor, "ZSS_ZSCORE");
					String poiId = Database.getString(cursor, "_id");
					// Drives the icon choice below: rows whose district is Overall, in any case,
					// get the highlighted marker view and all others the plain one; colour and
					// label both come from ZSS_ZSCORE.
					String zDistrict = Database.getString(cursor, "ZSS_ZDISTRICT");

					// snippet holds "id,label,color"
					MarkerOptions markerOptions = new MarkerOptions().position(new LatLng(zLatitude, zLongitude))
                			.icon("Overall".equalsIgnoreCase(zDistrict)
                        			? BitmapDescriptorFactory.fromBitmap(drawableToBitmap(MarkerViewFactory.createHighlightedMarkerView(MarkerViewFactory.scoreColor(zScore), ViewUtils.scoreLabel(zScore, context), typeface, context)))
                            		: BitmapDescriptorFactory.fromBitmap(drawableToBitmap(MarkerViewFactory.createMarkerView(MarkerViewFactory.scoreColor(zScore), ViewUtils.scoreLabel(zScore, context), typeface, context))))
                			.snippet(poiId + "," + ViewUtils.scoreLabel(zScore, context) + "," + MarkerViewFactory.scoreColor(zScore));
					list.add(markerOptions);

					// Cached under the same _id that starts the snippet, which is how the click
					// handlers find this MapPoi. The cursor is still on this row, as createPoi
					// requires.
					cache.put(poiId, createPoi(cursor, poiId, zLatitude, zLongitude, context));
				}

			} catch (Exception x) {
				ErrorLogger.log(x, false);
			}

			addMarkers(list, databaseHelper);

			return new Object[]{list};

		} catch (Exception x) {
			ErrorLogger.log(x, false);
		}
		return null;
	}

	/**
	 * Receives the result of loadDataInBackground; a null result, from a gone activity or a
	 * failure, adds nothing.
	 */
	@Override
	protected final void onDataLoaded(Object []values) {
		if (isActivityGone() || values == null) {
			return;
		}
		try {
			MapMarkerUtils.addMarkers((ArrayList<com.google.android.gms.maps.model.MarkerOptions>)values[0], (GoogleMtripMap) mapView);
		} catch (Exception x) {
			ErrorLogger.log(x, false);
		}
	}

	/**
	 * Builds the balloon model from the cursor's current row, so the cursor must not be moved in
	 * between. Example: city Alicante, province Alicante, country Spain blanks the matching
	 * province, so an Overall row gets "Spain" and any other row gets the Neighborhood_in_STRING
	 * text filled with "Alicante, Spain". If province and country are both empty, locationText is
	 * not assigned, even when a city is present.
	 */
	public static MapPoi createPoi(Cursor cursor, String id, double latitude, double longitude, Context context) {
		MapPoi poi = new MapPoi(latitude, longitude);

		poi.rowId = Database.getInt(cursor, "ROW_ID");

		poi.id = id;

		poi.scoreText = Database.getString(cursor, "ZSS_ZSCORE");
		poi.score = Database.getInt(cursor, "ZSS_ZSCORE");

		poi.balloonData = Database.getString(cursor, "ZBALOON_DATA");
		poi.compositeTitle = Database.getString(cursor, "ZSS_COMPOSITE_TITLE");

		String state = Database.getString(cursor, "ZSS_ZPROVINCE");
		String city = Database.getString(cursor, "ZSS_ZCITY");
		String country = Database.getString(cursor, "ZSS_ZCOUNTRY");
		
		if (!StringUtils.isEmpty(city) && city.equalsIgnoreCase(state)) {
			state = "";
		}
		
		String zDistrict = Database.getString(cursor, "ZSS_ZDISTRICT");

		if ("Overall".equalsIgnoreCase(zDistrict)) {
			if (!StringUtils.isEmpty(state) && !StringUtils.isEmpty(country)) {
				poi.locationText = state + ", " + country;
			} else if (!StringUtils.isEmpty(state)) {
				poi.locationText = state;
			} else if (!StringUtils.isEmpty(country)) {
				poi.locationText = country;
			}
		} else {

			String neighborhood = "";
			if (!StringUtils.isEmpty(state) && !StringUtils.isEmpty(country)) {
				neighborhood = (StringUtils.isEmpty(city) ? "" : city + ", ") + state + ", " + country;
			} else if (!StringUtils.isEmpty(state)) {
				neighborhood = (StringUtils.isEmpty(city) ? "" : city + ", ") + state;
			} else if (!StringUtils.isEmpty(country)) {
				neighborhood = (StringUtils.isEmpty(city) ? "" : city + ", ") + country;
			}

			if (!StringUtils.isEmpty(neighborhood)) {
				poi.locationText = context.getString(R.string.Neighborhood_in_STRING, neighborhood);
			}
		}
		
		poi.compositeScore = CursorReader.readNumber(cursor, "ZSS_ZCOMPOSITESCORE");
		
		return poi;
	}
	
	/**
	 * Does nothing without a balloon view or a POI. It fills balloonLayout rather than the balloon
	 * view itself, then applies the same bottom padding as showBalloon.
	 */
	private void showPoiBalloon(MapPoi poi) {
		if (balloonView == null)
			return;

		if (poi == null) {
			return;
		}
		MarkerViewFactory.fillBalloonDetails(poi, balloonLayout);
		ViewUtils.showAnimated(balloonView);
		((GoogleMtripMap) mapView).googleMap.setPadding(0, 0, 0, getBalloonHeight());
	}

    @Override
    public final int getLayoutId() {
        return R.layout.map_view_google_travel_safety;
    }

    @Override
    public final String getScreenName() {
        return "Map-Safety";
    }
}
