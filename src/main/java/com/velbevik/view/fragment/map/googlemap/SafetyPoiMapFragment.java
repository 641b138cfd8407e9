/*
 * Shows the safety scores around one selected place on a Google Map and frames that place together
 * with a chosen score. isMapInitialized reads the place id and score id from the fragment
 * arguments; moveCameraToStart and zoomToData then fit the camera to both points when both were
 * found. loadDataInBackground queries the scores around the place, fills the shared cache keyed by
 * _id, and sets aside the marker whose ROW_ID matches the chosen score; onDataLoaded adds the
 * other markers, then adds that one and opens it through onMarkerClick. Layer clicks and custom
 * info windows skip the selected place itself.
 */
package com.velbevik.view.fragment.map.googlemap;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.velbevik.database.Database;
import com.velbevik.database.DatabaseHelper;
import com.velbevik.database.CursorReader;
import com.velbevik.guide.GeoPoint;
import com.velbevik.guide.MapPoi;
import com.velbevik.guide.Poi;
import com.velbevik.guide.PoiCursorQuery;
import com.velbevik.map.google.GoogleMtripMap;
import com.velbevik.osm.bounds.RegionBounds;
import com.velbevik.osm.views.marker.MarkerViewFactory;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.CursorUtils;
import com.velbevik.tools.ErrorLogger;
import com.velbevik.tools.FontUtils;
import com.velbevik.tools.StringUtils;
import com.velbevik.tools.ViewUtils;
import com.velbevik.util.CoordinateUtils;
import com.velbevik.view.fragment.map.googlemap.layer.MapLayerType;
import com.runawaytrips.guides.alicante.R;
import com.skobbler.ngx.SKCoordinate;

import java.util.ArrayList;

public class SafetyPoiMapFragment extends GoogleMapFragmentBase {

	/**
	 * Place the map is built around; null until isMapInitialized loads it from ID_POI_KEY, and
	 * null again after onDestroy.
	 */
	private Poi selectedPoi;
	/**
	 * Position of the chosen safety score, loaded from ID_SAFETY_SCORE; together with selectedPoi
	 * it decides whether camera moves go through findMapFragment.
	 */
	private SKCoordinate originCoordinate;
	/**
	 * ROW_ID of the chosen score, or -10 when the argument is missing; the row with this ROW_ID
	 * gets the highlighted marker and is opened after loading.
	 */
	private int selectedPoiId;

	@Override
	public void onDestroy() {
		super.onDestroy();
		this.selectedPoi = null;
		this.originCoordinate = null;
	}

	/**
	 * Loads the selection from the arguments as a side effect, and every path returns true. The
	 * selection-dependent branches elsewhere see non-null values only after this has run with
	 * arguments.
	 */
	@Override
	public final boolean isMapInitialized()
	{
		Bundle args = getArguments();
		if (args != null) {
			DatabaseHelper databaseHelper = DatabaseHelper.getInstance(getContext());

			selectedPoiId = args.getInt("ID_SAFETY_SCORE", -10);
			originCoordinate = PoiCursorQuery.loadSafetyScorePosition(selectedPoiId, databaseHelper);
			selectedPoi = Poi.findById(args.getInt("ID_POI_KEY", -10), databaseHelper);
		}
		return true;
	}
	
	/**
	 * When both selection values are present, the camera frames them instead of the whole region.
	 */
	@Override
	public final void moveCameraToStart() {
		if (isActivityGone() || mapView == null) {
			return;
		}
		
		if (selectedPoi != null && originCoordinate != null) {
			findMapFragment();
			return;
		}
		
		RegionBounds regionBounds = ((GoogleMtripMap)mapView).regionBounds;
		if (regionBounds == null) {
			return;
		}
		
        ((GoogleMtripMap)mapView).moveCamera(CameraUpdateFactory.newLatLngBounds(regionBounds.toLatLngBounds(), 0));
	}
	
	/**
	 * Uses the small marker view built from status and color.
	 */
	@Override
	protected final Bitmap createIcon(int safetyScore, int status, String color) {
		return drawableToBitmap(MarkerViewFactory.createSmallMarkerView(status, color, getContext()));
	}
	
	/**
	 * Same selection override as moveCameraToStart; without a full selection, the base behaviour
	 * applies with animationDuration.
	 */
	@Override
	public final void zoomToData(int animationDuration) {
		if (this.selectedPoi != null && originCoordinate != null)
		{
			findMapFragment();
			return;
		}
		
		super.zoomToData(animationDuration);
	}
	
	/**
	 * Every path returns true. The snippet's first field is compared with the selected place's int
	 * id: for id 42 and a snippet starting "42,", no balloon is shown. Otherwise that field is the
	 * cache key, and an unknown key gives null, which showPoiBalloon ignores.
	 */
	@Override
	protected final boolean onItemClick(MapLayerType mapLayerType) {
		if (mapLayerType == null || StringUtils.isEmpty(mapLayerType.snippet) || balloonView == null)
			return true;

		if (cache == null || cache.isEmpty()) {
			return true;
		}

		String poiKey = mapLayerType.snippet.split(",")[0];

		if (this.selectedPoi != null && this.selectedPoi.id == StringUtils.toInt(poiKey))
		{
			return true;
		}
		MapPoi poi = cache.get(poiKey);
		
		showPoiBalloon(poi);
		
		return true;
	}

	/**
	 * The argument is cast to MapPoi, so callers must pass one. Unlike SafetyMapFragment, the
	 * details are written into balloonView itself.
	 */
	@Override
	protected final void showBalloon(GeoPoint poi) {
    	if (balloonView == null) {
    		return;
    	}

		MarkerViewFactory.fillBalloon((MapPoi) poi, FontUtils.getTypeface(getContext()), balloonView);
		balloonView.setOnClickListener(new PoiBalloonClickListener(this));
		ViewUtils.showAnimated(balloonView);
		((GoogleMtripMap) mapView).googleMap.setPadding(0, 0, 0, getBalloonHeight());
	}

	/**
	 * Fixed rather than measured: if dpToPx returns 80, the padding is 110 pixels.
	 */
	@Override
	protected final int getBalloonHeight() {
		int verticalPixels = (int) CursorUtils.dpToPx(40, this.getResources().getDisplayMetrics()) + 30;
		return verticalPixels;
	}

	/**
	 * Returning true consumes the event, which suppresses the map's default centring and window,
	 * so showInfoWindow is called explicitly; a marker with no snippet or an unknown key gets no
	 * other effect. onDataLoaded also calls this directly for the chosen score's marker.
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
	 * The adapter reuses one view across calls, building it from marker_big_layout only once.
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
		        	// default top centre.
		        	marker.setInfoWindowAnchor(0.5f, 1.0f);
		        	
		        	// snippet holds "id,label,color"
		        	String snippet = marker.getSnippet();
					String []data = snippet.split(",");
					// The third field is the score colour parsed back to an int, and the second is
					// the label used as the title; a snippet with fewer than three fields throws
					// and reaches the null return below.
					String scoreStr = data[2];
					String titleStr = data[1];

					// A marker whose first field equals the selected place's id gets no custom
					// window: null here, then null from getInfoContents, leaves the map's default
					// window.
					if (SafetyPoiMapFragment.this.selectedPoi != null && SafetyPoiMapFragment.this.selectedPoi.id == StringUtils.toInt(data[0]))
	                {

	                	return null;
	                }
					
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
				
				// Reached only after an exception, with the same fallback to the default window.
				return null;
			}
			
			@Override
			public final View getInfoContents(Marker marker) {
				return null;
			}
		};
	}
	
	/**
	 * Returns the marker list and the chosen score's marker, which may be null, or returns null
	 * when the activity is gone or setup fails. Failures in the query or in a row are logged, and
	 * the markers built so far are still returned.
	 */
	@Override
	protected final Object[] loadDataInBackground() {

		try
		{
			if (isActivityGone()) {
				return null;
			}
			cache.clear();
			ArrayList<com.google.android.gms.maps.model.MarkerOptions> list = new ArrayList<com.google.android.gms.maps.model.MarkerOptions>(); 
			final Context context = getContext();
			final DatabaseHelper databaseHelper = DatabaseHelper.getInstance(getContext());
			MarkerOptions selectedPoiMarker = null;
			try (Cursor cursor = PoiCursorQuery.queryScoresAround(this.selectedPoi, databaseHelper)) {
				if (cursor != null) {
					// Rewinds to before the first row so the loop starts at row 0.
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
					Database.getString(cursor, "ZSS_ZDISTRICT");
					// Compared with selectedPoiId to choose the highlighted icon and to keep that
					// marker out of the list.
					int rowId = Database.getInt(cursor, "ROW_ID");
					
					// snippet holds "id,label,color"
					MarkerOptions markerOptions = new MarkerOptions().position(new LatLng(zLatitude, zLongitude))
                			.icon(selectedPoiId == rowId ? BitmapDescriptorFactory.fromBitmap(drawableToBitmap(MarkerViewFactory.createHighlightedMarkerView(MarkerViewFactory.scoreColor(zScore), ViewUtils.scoreLabel(zScore, context), typeface, context)))
                    		: BitmapDescriptorFactory.fromBitmap(drawableToBitmap(MarkerViewFactory.createMarkerView(MarkerViewFactory.scoreColor(zScore), ViewUtils.scoreLabel(zScore, context), typeface, context))))
                			.snippet(poiId + "," + ViewUtils.scoreLabel(zScore, context) + "," + MarkerViewFactory.scoreColor(zScore));

					// Held apart so onDataLoaded can add it last and open it. If several rows
					// share this ROW_ID, only the last one is kept and the earlier ones get no
					// marker.
					if (rowId == selectedPoiId)
					{
						selectedPoiMarker = markerOptions;
					}
					else {
						list.add(markerOptions);
					}

					// Same fields and location rules as SafetyMapFragment.createPoi, except that
					// rowId is not set.
					MapPoi poi = new MapPoi(zLatitude, zLongitude);
					poi.id = poiId;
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

					if ("Overall".equalsIgnoreCase(Database.getString(cursor, "ZSS_ZDISTRICT"))) {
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

					// Keyed by _id, the first snippet field, so the click handlers can find it.
					cache.put(poiId, poi);
				}

			} catch (Exception x) {
				ErrorLogger.log(x, false);
			}
			
			// The place itself gets its own marker, added after the score markers with an icon
			// from getIconFor.
			if (this.selectedPoi != null)
			{
				list.add(this.selectedPoi.createMarkerOptions(getIconFor(this.selectedPoi), false));
			}

			addMarkers(list, databaseHelper);

			// The second element is null when no row matched selectedPoiId.
			return new Object[]{list, selectedPoiMarker};

		} catch (Exception x) {
			ErrorLogger.log(x, false);
		}
		return null;
	}

	/**
	 * After the list is added, the chosen score's marker is added on its own and passed to
	 * onMarkerClick, which opens its info window and balloon when its _id is cached.
	 */
	@Override
	protected final void onDataLoaded(Object []values) {
		if (isActivityGone() || values == null) {
			return;
		}
		try {
			MapMarkerUtils.addMarkers((ArrayList<com.google.android.gms.maps.model.MarkerOptions>)values[0], (GoogleMtripMap) mapView);

			if (values[1] != null) {
				Marker marker = ((GoogleMtripMap) mapView).addMarker((MarkerOptions) values[1]);

				onMarkerClick(marker);
			}
		} catch (Exception x) {
			ErrorLogger.log(x, false);
		}
	}
	
	/**
	 * Fills the details from the fragment's root view, and does nothing without a balloon view or
	 * a POI.
	 */
	private void showPoiBalloon(MapPoi poi) {
		if (balloonView == null)
			return;

		if (poi == null) {
			return;
		}
		MarkerViewFactory.fillBalloonDetails(poi, getView());
		ViewUtils.showAnimated(balloonView);
		((GoogleMtripMap) mapView).googleMap.setPadding(0, 0, 0, getBalloonHeight());
	}

	/**
	 * Needs both selectedPoi and originCoordinate to be non-null, which both callers check. This
	 * newLatLngBounds overload takes a width, a height and a padding: with dpToPx(40) = 80 on a
	 * 1080x1920 screen, the height is max(192, 80) + 80 = 272, the width is max(540, 80) = 540,
	 * and the padding is 15 pixels.
	 */
	private void findMapFragment()
	{
		int balloonHeight = (int) CursorUtils.dpToPx(40, this.getResources().getDisplayMetrics());
		AppPreferences appSettings = AppPreferences.getInstance(getContext());
		int heightRange = (int)Math.max(appSettings.screenHeight * 0.1, balloonHeight);
		int paddings = heightRange + balloonHeight;
		int widthPadding = (int) Math.max(appSettings.screenWidth * 0.5, balloonHeight);
		// The bounds include one point taken from selectedPoi and one taken from originCoordinate.
		LatLngBounds bounds = LatLngBounds.builder().include(this.selectedPoi.j()).include(org.mapsforge.a.a.a_2.a(this.originCoordinate)).build();
		CameraUpdate camera = CameraUpdateFactory.newLatLngBounds(bounds, widthPadding, paddings, 15);

		((GoogleMtripMap)mapView).moveCamera(camera);
	}

	@Override
	public final int getLayoutId() {
		return R.layout.map_view_google_travel_safety_poi;
	}

	@Override
	public final String getScreenName() {
		return "Map-Safety-Poi-G";
	}
}
