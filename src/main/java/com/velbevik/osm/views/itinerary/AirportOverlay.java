/*
 * Offline airport map view. The constructor renders the gate marker layout into a bitmap once,
 * addOverlays installs the overlay stack, and a() applies region bounds and zoom limits.
 * loadAccommodations cancels any pending task, then in the background fills routeOverlay with
 * places of the saved subject and noopOverlay with the airport's gate markers. In onResult it
 * moves the start and end pins to the end of routePointsOverlay.
 */
package com.velbevik.osm.views.itinerary;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;

import com.velbevik.database.Database;
import com.velbevik.database.PoiQueries;
import com.velbevik.async.BackgroundTask;
import com.velbevik.async.TaskRunner;
import com.velbevik.guide.Poi;
import com.velbevik.offline.FileStorage;
import com.velbevik.osm.bounds.AirportPoint;
import com.velbevik.osm.bounds.RegionBounds;
import com.velbevik.osm.views.MarkerPoiGateVector;
import com.velbevik.osm.views.overlay.TextOverlayItem;
import com.velbevik.tools.AppSession;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.CursorUtils;
import com.velbevik.tools.ErrorLogger;
import com.velbevik.tools.StringUtils;
import com.velbevik.view.fragment.poi.PoiSubjectFragment;
import com.runawaytrips.guides.alicante.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class AirportOverlay extends OsmMapView {
	/**
	 * AirportOverlayItem returns this as its scale, so every gate item uses this size.
	 */
	public final float numberTextSize;

	/**
	 * One icon shared by all AirportOverlayItem instances.
	 */
	final BitmapDrawable gateIcon;
	private final String airportCode;

	public AirportOverlay(String airportCode, Context context, Database database) {
		super(null, context, database);
		this.airportCode = airportCode;

		int markerColor = Color.parseColor("#4D4D4F");
		View markerView = LayoutInflater.from(getContext()).inflate(R.layout.poi_marker_gate_layout, null);
		CursorUtils.applyFonts(markerView);
		MarkerPoiGateVector marker = (MarkerPoiGateVector) markerView.findViewById(R.id.markerVector1);
		marker.setSubjectMarkert(markerColor);
		// Nothing has been measured yet, so both sizes are 0 and both specs become 0, which is
		// UNSPECIFIED and lets the layout take its desired size.
		markerView.measure(View.MeasureSpec.getSize(markerView.getMeasuredWidth()), View.MeasureSpec.getSize(markerView.getMeasuredHeight()));
		markerView.layout(0, 0, markerView.getMeasuredWidth(), markerView.getMeasuredHeight());
		// getDrawingCache only returns the rendered view while caching is on, so the bitmap is
		// created before caching is disabled.
		markerView.setDrawingCacheEnabled(true);
		Bitmap b = Bitmap.createBitmap(markerView.getDrawingCache());
		markerView.setDrawingCacheEnabled(false);
		BitmapDrawable iconNormal = new BitmapDrawable(getResources(), b);
		gateIcon = org.mapsforge.android.maps.c.c_2.a(iconNormal);

		numberTextSize = getResources().getDimensionPixelSize(R.dimen.view_marker_gate_number_text_size_new);
	}

	/**
	 * Base for airport map items. a() returns the scale given at construction, b() falls back to
	 * an empty string when d is null, and items are neither focusable nor draggable.
	 */
	public abstract static class MarkerItem extends TextOverlayItem<AirportPoint> {
		private final float scale;

		public MarkerItem(AirportPoint point, float scale) {
			super(point);
			this.scale = scale;
		}

		@Override
		public float a() {
			return scale;
		}

		@Override
		public final String b() {
			return d != null ? d.title : "";
		}

		public final boolean isFocusable() {
			return false;
		}

		public final boolean isDraggable() {
			return false;
		}
	}

	/**
	 * Remove-then-add replaces the previous pin and puts the new one at the end of the list. A null
	 * point leaves the pin unchanged but still refreshes the overlays.
	 */
	public final void setGateDepArr(AirportPoint point) {
		if (point != null) {
			List items = routePointsOverlay.e();
			items.remove(startItem);
			startItem = createItem(point);
			items.add(startItem);
		}
		getOverlayController().l();
	}
	private MapItem createItem(AirportPoint point) {
		return new MapItem(point);
	}

	public final void setGateArrDep(AirportPoint point) {
		if (point != null) {
			List items = routePointsOverlay.e();
			items.remove(endItem);
			endItem = createItem(point);
			items.add(endItem);
		}
		getOverlayController().l();
	}

	@Override
	protected final void addOverlays() {
		List<org.mapsforge.android.maps.c.d_2> overlayList = getOverlays();

		if (!overlayList.contains(noopOverlay)) {
			overlayList.add(noopOverlay);
		}

		overlayList.add(getMyLocationOverlay());
		overlayList.add(getUserPositionRouting());
		if (routeLineOverlay != null && !overlayList.contains(routeLineOverlay)) {
			overlayList.add(routeLineOverlay);
		}
		if (!overlayList.contains(routeOverlay)) {
			overlayList.add(routeOverlay);
		}
		if (!overlayList.contains(routePointsOverlay)) {
			overlayList.add(routePointsOverlay);
		}

		// Removing and re-adding moves the bubble overlay after the overlays added above.
		if (bubbleOverlay != null) {
			overlayList.remove(bubbleOverlay);
			overlayList.add(bubbleOverlay);
		}

		// The city area overlay is included only when the user setting enables it.
		if (AppSettings.getInstance(getApplicationContext()).cityAreaEnabled) {
			overlayList.add(cityAreaOverlay);
		}
		overlayList.add(subjectOverlay);
		overlayList.add(showLabel((String) null));
	}

	@Override
	protected final File getMapFile(Context context) {
		// The file name is the lowercased airport code plus _airport, so ABC gives abc_airport.
		return new File(FileStorage.getInstance(context).getFilePath(StringUtils.nullToEmpty(airportCode).toLowerCase() + "_airport"));
	}

	@Override
	public final boolean showPlace(Poi model) {
		if (model != null && model.h()) {
			try {
				AirportPoint point = new AirportPoint(model);
				MapItem overlayItem = new MapItem(point);
				List items = routeOverlay.e();

				// Removing first means a stored item equal to the new one is replaced rather than
				// duplicated.
				items.remove(overlayItem);
				items.add(overlayItem);
				routeOverlay.a(overlayItem);

				if (balloonEventHandler != null) {
					balloonEventHandler.onBalloonShown(overlayItem, point, createCouponBalloon(point));
				}
				getMapViewPosition().b(model);
			} catch (Exception ex) {
				ErrorLogger.log(ex, false);
				return false;
			}
			return true;
		}
		return false;
	}

	@Override
	public final void a(RegionBounds state, boolean isOffline, boolean reload) {
		// A null state is still stored, which makes loadAccommodations return early, but it leaves
		// bounds and zoom as they were.
		mapTileDef = state;

		if (mapTileDef != null) {

			setBounds(mapTileDef.maxLatitude, mapTileDef.minLatitude, mapTileDef.maxLongitude, mapTileDef.minLongitude);
			org.mapsforge.android.maps.d_2 zoomControls = getMapZoomControls();
			zoomControls.a((byte) mapTileDef.minZoom);
			// maxZoom is written to f only when it is not below g. With g at 16, a maxZoom of 18
			// is applied and 14 is not.
			if ((byte) mapTileDef.maxZoom >= zoomControls.g) {
				zoomControls.f = (byte) mapTileDef.maxZoom;
			}
			if (reload) {
				l();
			}
		}
	}

	@Override
	protected final synchronized void loadAccommodations() {
		if (mapTileDef == null) {
			return;
		}

		pendingTask = TaskRunner.cancel(pendingTask);

		pendingTask = TaskRunner.submit(new BackgroundTask() {
			@Override
			public Object compute() throws Exception {
				return loadPois();
			}

			private Boolean loadPois() throws Exception {

				List allPois = Collections.synchronizedList(new ArrayList<>());

				// The saved subject position, or 0 when none is stored.
				int requiredSubjectPosition = settings.getInt(getCurrentPosition(), 0);
				org.mapsforge.android.maps.b_2 mapPos = getMapViewPosition();
				// When the value from mapPos.b() is at least 3 below getZoomLevelMax(), no subject
				// places are queried and routeOverlay gets an empty list. With a max of 20, a
				// value of 17 skips the query and 18 runs it.
				boolean isZoomLevelUp = (mapPos.b() <= getZoomLevelMax() - 3);
				List<Integer> filterSubjectIds = new ArrayList<Integer>();
				if (!isZoomLevelUp) {
					try (Cursor cursor = PoiQueries.querySubjectsForMap(database)) {
						while (cursor != null && cursor.moveToNext()
							   && !destroyed
								) {
							// Only the row at the saved position matches, and a negative saved
							// value selects row 0, so at most one subject id is collected. A
							// position past the last row collects none.
							if (requiredSubjectPosition == cursor.getPosition()
									|| ((requiredSubjectPosition <= 0) && (cursor.getPosition() == 0))
										) {
								int subjectId = Database.getInt(cursor, "ZSUBJECT_ZIDMTRIP");
								filterSubjectIds.add(subjectId);
							}

						}
					} catch (Exception ex) {
						ErrorLogger.log(ex, false);
					}
					RegionBounds boundingBox = mapPos.a();
					PoiQueries.loadTopPoisForSubjects(boundingBox, allPois, AirportOverlay.this, filterSubjectIds, database);
				}
				if (routeOverlay != null && !destroyed) {
					routeOverlay.a(allPois);
				}

				List allGatePois = Collections.synchronizedList(new ArrayList<>());
				// Gate markers load at every zoom level, whatever the subject filter.
				AirportPoint.addAirportMarkers(allGatePois, airportCode, AirportOverlay.this, database);
				noopOverlay.a(allGatePois);
				return Boolean.TRUE;
			}

			@Override
			public void onResult(Object result) {
				// Only a TRUE result from a view that is not yet destroyed moves the pins.
				if (result == null || !(Boolean) result) {
					return;
				}
				if (destroyed) {
					return;
				}

				List items = routePointsOverlay.e();
				// always resort pins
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
		});
	}

	/**
	 * AppSession.init runs before guideId is read. The key joins the fragment class name and the
	 * guide id, so each guide keeps its own saved position.
	 */
	public final String getCurrentPosition() {
		AppSession.init(getApplicationContext());
		String key = "CURRENT_POSITION_POI_"
					  + PoiSubjectFragment.class.getName()
					  + "_" + AppSession.guideId;
		return key;
	}

	@Override
	protected final org.mapsforge.android.maps.c.g onBalloonTap(AirportPoint model) {
		return null;
	}
}
