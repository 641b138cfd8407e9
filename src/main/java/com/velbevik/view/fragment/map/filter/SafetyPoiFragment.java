/*
 * Shows safety scores on the map as coloured, numbered markers, together with one POI and a
 * position taken from the arguments. initMode loads the POI and the score record's position. The
 * load task then draws each score with valid coordinates in the current map area, keeps its
 * details per row key and adds the POI's own marker. When both points are known, zoom changes and
 * restores fit the view to them and open the record's balloon. The first load that finds the
 * record also shows its balloon, but only once.
 */
package com.velbevik.view.fragment.map.filter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;

import com.velbevik.database.Database;
import com.velbevik.database.DatabaseHelper;
import com.velbevik.database.PoiQueries;
import com.velbevik.guide.GeoPoint;
import com.velbevik.guide.MapAnnotation;
import com.velbevik.guide.MapPoi;
import com.velbevik.guide.PoiCursorQuery;
import com.velbevik.osm.bounds.RegionBounds;
import com.velbevik.osm.views.marker.MarkerViewFactory;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.CursorUtils;
import com.velbevik.tools.ErrorLogger;
import com.velbevik.tools.FontUtils;
import com.velbevik.tools.Strings;
import com.velbevik.tools.ViewUtils;
import com.velbevik.util.CoordinateUtils;
import com.velbevik.view.fragment.map.BaseMapFragment;
import com.velbevik.view.fragment.map.googlemap.SafetyMapFragment;
import com.runawaytrips.guides.alicante.R;
import com.skobbler.ngx.SKCoordinate;
import com.skobbler.ngx.map.SKAnimationSettings;
import com.skobbler.ngx.map.SKAnnotation;
import com.skobbler.ngx.map.SKBoundingBox;

import java.util.ArrayList;
import java.util.HashMap;

public class SafetyPoiFragment extends BaseMapFilterFragment {
	/**
	 * Holds the row key from ID_SAFETY_SCORE, not a score: it is matched against ROW_ID and passed
	 * to showPoiBalloon as a key.
	 */
	private int safetyScore;
    private GeoPoint poi;
    private SKCoordinate userPosition;
	/**
	 * Keyed by ROW_ID; onPostExecute replaces it with the latest load's map, and onDestroy sets it
	 * to null.
	 */
	protected HashMap<Integer, MapPoi> detailsByPoiId		= new HashMap<Integer, MapPoi>();
    
	/**
	 * True until a load has shown the balloon for the requested record, so later loads do not
	 * reopen it.
	 */
	private boolean pendingSelection = true;

	@Override
	public final int getLayoutId() {
		return R.layout.map_view_sk_travel_safety_poi;
	}
    
    @Override
    public final String getScreenName() {
    	return "Map-Safety-Poi";
    }
    
    @Override
    public void onAnnotationSelected(SKAnnotation annotation) {
        // Skips annotations flagged with skipSelection and the POI's own marker, whose ID is the
        // POI id.
        if ((annotation instanceof MapAnnotation && ((MapAnnotation)annotation).skipSelection) ||
        		(poi != null && annotation != null && poi.id == annotation.getUniqueID())) {
        	return;
        }

    	if (annotation != null) {
            showPoiBalloon(annotation.getUniqueID());
        }
    }
    
    protected final void showPoiBalloon(int poiKey) {
    	if (balloonLayout == null || detailsByPoiId == null || poiKey <= 0
    			|| detailsByPoiId.isEmpty()) {
    		return;
    	}
    	
		// The main layout is made visible before the lookup, so a key missing from the map leaves
		// it visible, with the balloon neither filled nor animated.
		balloonMainLayout.setVisibility(View.VISIBLE);
		MapPoi details = detailsByPoiId.get(poiKey);
		if (details == null) {
			return;
		}
		
        mapView.centerOn(details);
		MarkerViewFactory.fillBalloonDetails(details, balloonMainLayout);
		ViewUtils.showAnimated(balloonLayout);
    }
    
    @Override 
    public void onDestroy() {
    	super.onDestroy();
    	if (detailsByPoiId != null) {
    		detailsByPoiId.clear();
    		detailsByPoiId = null;
    	}
    	poi = null;
    	userPosition = null;
    }

	@Override
	public final void restoreLastPosition() {
    	if (isActivityGone() || mapView == null) {
    		return;
    	}
    	// With both points known the map frames them; otherwise it falls back to the map
    	// definition's bounds with padding 4.
    	if (poi != null && userPosition != null) {
    		fitPoiAndUser();
    		return;
    	}

    	RegionBounds mapDef = mapView.getMapDef();
        if (mapDef == null) {
            return;
        }

        SKBoundingBox bounds = mapDef.toSkBoundingBox();
        zoomToBox(bounds, 4, 4);
    }

    private void fitPoiAndUser() {
    	DisplayMetrics metrics = getResources().getDisplayMetrics();
    	int markerPadding = (int) CursorUtils.dpToPx(40, metrics);
    	// Reserves room for the balloon: with a screenHeight of 1920 and 2 px per dp,
    	// markerPadding is 80 and balloonPadding is max(960, 80) + 80 = 1040.
    	int balloonPadding = Math.max(AppPreferences.getInstance(getContext()).screenHeight/2, markerPadding) + markerPadding;
    	
		SKCoordinate[] points = new SKCoordinate[]  {poi, org.mapsforge.a.a.a_2.a(userPosition.getLatitude(), userPosition.getLongitude())};
    	SKBoundingBox bounds = RegionBounds.boundsOfCoordinateArray(points);
    	
    	int animationDuration = 150;
    	// Passes paddings of 15 dp, 90 dp and the balloon room plus 20 dp, with an animation
    	// duration of 150.
    	zoomToBoxWithPadding(bounds, (int) CursorUtils.dpToPx(15, metrics), (int) CursorUtils.dpToPx(90, metrics),
    			balloonPadding + (int) CursorUtils.dpToPx(20, metrics), animationDuration);
    	// Opens the balloon of the score record, looked up by its row key.
    	showPoiBalloon(safetyScore);
	}

	@Override
	public final void onZoomLevelChanged(int padding) {
		// Fit both the POI and the user position when both are known
		if (poi != null && userPosition != null) {
			fitPoiAndUser();
			return;
		}
		
		super.onZoomLevelChanged(padding);
	}

	@Override
	public final BaseMapFragment.MapAsyncTask createLoadTask(RegionBounds boundingBox,
			boolean firstTime, boolean cache, boolean expand,
			boolean fitBoundingBox) {
		return new BaseMapFragment.MapAsyncTask(boundingBox, firstTime, cache) {
			// Filled in the background and handed to detailsByPoiId on the UI thread.
			private final HashMap<Integer, MapPoi> loadedDetails = new HashMap<Integer, MapPoi>();

			@Override
			protected final Object doInBackground(Object[] params) {
				ArrayList<MapAnnotation> downloadedAnnotations = new ArrayList<MapAnnotation>();
				// try-with-resources closes the cursor even when a row fails; any exception is
				// logged, and markers already added stay on the map.
				try (Cursor cursor = PoiCursorQuery.querySafetyScores(mapView.getMapDef(), 
						DatabaseHelper.getInstance(getContext())) ) {
					final Context context = getContext();
					mapView.clearAnnotations();
					loadedDetails.clear();
					if (cursor != null) {
						// Rewinds so the moveToNext loop starts at the first row.
						cursor.moveToPosition(-1);
					}
					
					final Typeface typeface = FontUtils.getDefaultTypeface();
					while (cursor != null && cursor.moveToNext()) {
						double latitude =  Database.getDouble(cursor, "ZSS_ZLATITUDE");
						double longitude = Database.getDouble(cursor, "ZSS_ZLONGITUDE");
						// Rows with invalid coordinates get neither a marker nor details.
						if (!CoordinateUtils.isValidCoordinate(latitude, longitude)) {
							continue;
						}

						int score = Database.getInt(cursor, "ZSS_ZSCORE");
						String poiId = Database.getString(cursor, "_id");
						int poiKey = Database.getInt(cursor, "ROW_ID");
						// Only while a selection is pending does the row whose ROW_ID equals
						// safetyScore get a selected marker and go into the returned list.
						final boolean selected = pendingSelection && safetyScore == poiKey;
						MapAnnotation annotation = ViewUtils.createAnnotation(poiKey,
								latitude, longitude,
								selected, 
								MarkerViewFactory.scoreColor(score),
								Strings.format(context, "%d", score), 
								context, typeface);
						mapView.addAnnotation(annotation, SKAnimationSettings.ANIMATION_NONE);
						if (selected) {
							downloadedAnnotations.add(annotation);
						}
						MapPoi details = SafetyMapFragment.createPoi(cursor, poiId, latitude, longitude, context);
						// A repeated ROW_ID overwrites the earlier row's details.
						loadedDetails.put(poiKey, details);
					}
				} catch (Exception e) {
					ErrorLogger.log(e, false);
				}
				
				// The POI's marker is added after the scores, and also when the query failed.
				GeoPoint p = poi;
				if (p != null) {
					MapAnnotation annotation = ViewUtils.createAnnotation(p.id,
							p.getLatitude(), p.getLongitude(), 
							false, 
							mapView.createPoiMarker(p.category, p.subcategory, p.icon, null),
							null);
					mapView.addAnnotation(annotation, SKAnimationSettings.ANIMATION_NONE);
				}
				
		    	addMapMarkers(false);
				return downloadedAnnotations;
			}

			@Override
			protected final void onPostExecute(Object param) {
				@SuppressWarnings("unchecked")
				ArrayList<MapAnnotation> result = (ArrayList<MapAnnotation>) param;
				if (detailsByPoiId != null) {
					// Not assigned after onDestroy has set the map to null.
					detailsByPoiId = loadedDetails;
				}
				// Only the first selected annotation opens the balloon; pendingSelection then
				// turns off, so later loads leave the balloon alone.
				if (pendingSelection && !result.isEmpty()) {
					MapAnnotation annotation = result.get(0);
					showPoiBalloon(annotation.getUniqueID());
					pendingSelection = false;
				}
			}
		};
	}

	@Override
	public final View createBalloonView() {
		LayoutInflater inflater = LayoutInflater.from(getContext());
        View customView = inflater.inflate(R.layout.custom_balloon_overlay_osm_no_arrow, null);
        customView.findViewById(R.id.arrowBalloon1).setVisibility(View.GONE);
        return customView;
	}

	public final boolean initMode() {
        Bundle arguments = getArguments();
        if (arguments == null) {
            return false;
        }
        
        int poiKey = arguments.getInt("ID_POI_KEY", -10);
        // Both keys default to -10 when missing; showPoiBalloon ignores keys at or below 0.
        safetyScore = arguments.getInt("ID_SAFETY_SCORE", -10);
        userPosition = PoiCursorQuery.loadSafetyScorePosition(safetyScore, DatabaseHelper.getInstance(getContext()));
        poi = PoiQueries.loadPoiDetail(poiKey, false, DatabaseHelper.getInstance(getContext()));
		return true;
	}

}
