/*
 * Displays a guide's offline map and keeps a fixed stack of overlays on it: own location, routing
 * position, route lines, marker layers, a popup balloon, city areas, subject markers and a text
 * label. Places come in as Poi objects or cursor rows, become AirportPoint values wrapped in
 * MapItem or balloon items, and are written into the overlays' item lists. Taps on markers build
 * balloons through MarkerViewFactory and are passed to a BalloonEventHandler when one is set. The
 * region stored by a(RegionBounds, ...) is shared by later calls, and several of them return early
 * until it is set. After c() destroys the view, most overlays and caches are null, so the view
 * must not be used again.
 */
package com.velbevik.osm.views.itinerary;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;

import com.velbevik.async.BackgroundTask;
import com.velbevik.async.TaskRunner;
import com.velbevik.database.Database;
import com.velbevik.database.DatabaseHelper;
import com.velbevik.database.PoiQueries;
import com.velbevik.guide.CityQueries;
import com.velbevik.guide.GuideSubject;
import com.velbevik.guide.Poi;
import com.velbevik.offline.FileStorage;
import com.velbevik.osm.bounds.AirportPoint;
import com.velbevik.osm.bounds.RegionBounds;
import com.velbevik.osm.views.marker.MarkerViewFactory;
import com.velbevik.osm.views.overlay.BalloonItem;
import com.velbevik.osm.views.overlay.BalloonOverlay;
import com.velbevik.osm.views.overlay.ItemOverlay;
import com.velbevik.osm.views.overlay.ItemizedOverlay;
import com.velbevik.osm.views.overlay.MarkerOverlay;
import com.velbevik.osm.views.overlay.MyLocationOverlay;
import com.velbevik.osm.views.overlay.OverlayItem;
import com.velbevik.osm.views.overlay.PathOverlayItem;

import com.velbevik.osm.views.overlay.StreetViewOverlay;
import com.velbevik.osm.views.overlay.TextOverlayItem;
import com.velbevik.osm.views.overlay.UserPositionOverlay;
import com.velbevik.tools.AppSession;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.ErrorLogger;
import com.velbevik.tools.FontUtils;
import com.velbevik.tools.MapUtils;
import com.velbevik.tools.StringUtils;
import com.velbevik.tools.Tracer;
import com.velbevik.tools.ViewUtils;
import com.velbevik.tools.CursorUtils;
import com.runawaytrips.guides.alicante.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Future;

import org.mapsforge.android.maps.MapView;

/**
 * Subclasses must supply onBalloonTap, which builds the marker for each subject row, and may
 * override the overlay factories and default zoom values used during field initialisation.
 */
public abstract class OsmMapView extends org.mapsforge.android.maps.MapView implements com.velbevik.map.IMap {
	/**
	 * When empty, getMapFile falls back to the current guide id instead of this name; c() sets it
	 * to null.
	 */
	private String mapFileName;
	/**
	 * Added to the overlay list only when city areas are enabled, and filled once by loadCityAreas
	 * while its item list is still empty.
	 */
	final ItemOverlay cityAreaOverlay = new ItemOverlay();
	/**
	 * Filled by loadSubjects with the items returned from onBalloonTap; it is the first overlay
	 * offered a touch in a(MotionEvent, ...).
	 */
	protected ItemizedOverlay subjectOverlay = new ItemizedOverlay(-1, 9);
	/**
	 * Both overrides return false without doing anything else, so this overlay never reports a
	 * touch as handled.
	 */
	protected ItemizedOverlay noopOverlay = new ItemizedOverlay(16, 18) {
		@Override
		public final boolean a(MotionEvent event, MapView mapView) {
			return false;
		}

		@Override
		public final boolean a(MapView mapView) {
			return false;
		}
	};
	/**
	 * Runs during field initialisation, after the super constructor and before any subclass
	 * constructor body, so an override of createMainOverlay or getDefaultZoomMinLevel cannot rely
	 * on subclass fields.
	 */
	protected ItemizedOverlay routeOverlay = createMainOverlay();
	/**
	 * Holds the start and end items from setStartEnd and the single item placed by showPlace and
	 * showBitmapPlace; each background load in loadAccommodations appends the start and end items
	 * again.
	 */
	protected ItemizedOverlay routePointsOverlay = createRouteOverlay();
	protected ItemizedOverlay accommodationOverlay = new ItemizedOverlay(-1, 17);
	/**
	 * Its field a holds the current balloon; setBubbleListener replaces it, and clearOverlays and
	 * c() set it to null.
	 */
	BalloonOverlay bubbleOverlay = new BalloonOverlay();
	/**
	 * Its list a holds the drawn lines: one path from showRoute, one StreetViewOverlay, or the
	 * paths from loadSubjects, and each of these clears the list first.
	 */
	org.mapsforge.android.maps.c.b_2 routeLineOverlay = new org.mapsforge.android.maps.c.b_2();
	/**
	 * Only gates setNorthOrientation; location updates in a(Location, boolean) do not read it.
	 */
	boolean myLocationEnabled = false;
	/**
	 * The drawable caches are keyed by label alone, so the first drawable built for a label is
	 * returned for later calls with that label, whatever their type or color.
	 */
	private HashMap<String, Drawable> drawableCache = new HashMap<String, Drawable>();
	private HashMap<String, Drawable> balloonCache = new HashMap<String, Drawable>();
	private HashMap<String, Drawable> iconCache = new HashMap<String, Drawable>();
	private HashMap<String, Drawable> iconCacheWithBalloon = new HashMap<String, Drawable>();

	/**
	 * Set first in c(); after that, getMarkerDrawable returns null, l() stops redrawing,
	 * MapItem.d() stops notifying, and the subject loop in the background task ends.
	 */
	public boolean destroyed = false;
	/**
	 * Set by a(RegionBounds, ...); while it is null, moveToTile, selectPlace and
	 * loadAccommodations return early and onSizeChanged skips the reload.
	 */
	protected RegionBounds mapTileDef;
	private LabelOverlay labelOverlay;
	protected MapItem startItem;
	protected MapItem endItem;
	/**
	 * At most one background load is kept; loadAccommodations cancels it before submitting
	 * another, and c() cancels it on destroy.
	 */
	protected Future<?> pendingTask;
	private MyLocationOverlay myLocationOverlay;
	private UserPositionOverlay userPositionOverlay;
	/**
	 * Read by reloadFavorites for the SHOW_FAVORITE flag; c() sets it to null.
	 */
	AppPreferences settings = AppPreferences.getInstance(getContext());

	/**
	 * A text marker whose label is the gate number of its point; a tap shows a coupon balloon and
	 * a long press goes to the handler's onBalloonLongTap.
	 */
	public abstract class TextMarkerItem extends TextOverlayItem<AirportPoint> {

		public TextMarkerItem(AirportPoint point) {
			super(point);
		}

		/**
		 * Returns the view_marker_text_size_number dimension, which getDimension gives in pixels
		 * for the current display.
		 */
		@Override
		public final float a() {
			return getContext().getResources().getDimension(R.dimen.view_marker_text_size_number);
		}

		@Override
		public final String b() {
			// Builds the label by string concatenation, so a gate number of 7 gives "7"; with no
			// point the label is empty.
			return d != null ? "" + d.gateNumber : "";
		}

		/**
		 * Creates a new coupon balloon on each call and returns true even when no handler is set.
		 */
		@Override
		public final boolean d() {
			if (balloonEventHandler != null && d != null) {
				balloonEventHandler.onBalloonShown(this, d, createCouponBalloon(d));
			}

			return true;
		}

		/**
		 * Returns true even when nothing is forwarded.
		 */
		@Override
		public final boolean c() {
			if (balloonEventHandler != null && d != null) {
				balloonEventHandler.onBalloonLongTap(d);
			}

			return true;
		}

	}

	/**
	 * The default marker item; its drawable comes from the view's caches and its taps are
	 * forwarded to balloonEventHandler.
	 */
	public class MapItem extends OverlayItem<AirportPoint> {

		public MapItem(AirportPoint item) {
			super(item);
		}

		/**
		 * Numbered or primary points get a text marker from getMarkerDrawable; the others go
		 * through getMarkerDrawableWithIcon with preloadBalloon false, which stores the result in
		 * iconCache.
		 */
		@Override
		public Drawable a(AirportPoint point) {

			if (point.numbered || point.isPrimary) {
				return getMarkerDrawable(point.type, point.color, point.label);
			} else {
				return getMarkerDrawableWithIcon(point.type, point.color, point.label, point.icon, false);
			}
		}

		@Override
		public boolean d() {
			// The destroyed check keeps a tap that arrives after c() from building a balloon.
			if (balloonEventHandler != null && d != null && !destroyed) {
				balloonEventHandler.onBalloonShown(this, d, createCouponBalloon(d));
			}

			return true;
		}

		@Override
		public final boolean c() {
			if (balloonEventHandler != null && d != null) {
				balloonEventHandler.onBalloonTap(d);
			}

			return true;
		}

	}

	/**
	 * The text label shown on the map; getLabel returns an empty string while no text is set,
	 * which is how addOverlays installs it through showLabel(null).
	 */
	public static final class LabelOverlay extends MarkerOverlay<String> {

		public LabelOverlay(Context context, MapView mapView) {
			super(context, mapView);
		}

		@Override
		public final float getTextSize(Context context) {
			return context.getResources().getDimension(R.dimen.view_marker_text_size_number);
		}

		@Override
		public final String getLabel() {
			return item != null ? item : "";
		}
	}

	/**
	 * Callbacks from marker and balloon taps; each is made only when a handler has been set
	 * through setBalloonEvenHandler.
	 */
	public interface BalloonEventHandler {

		void onBalloonTap(AirportPoint item);

		void onBalloonShown(org.mapsforge.android.maps.c.g overlay, AirportPoint item, BalloonItem balloon);

		void onBalloonLongTap(AirportPoint item);
	}

	BalloonEventHandler balloonEventHandler;
	protected final Database database;

	/**
	 * Field initialisers have already run when addOverlays is called here, so every overlay field
	 * it reads exists; mapFileName is assigned afterwards and is not used by addOverlays.
	 */
	public OsmMapView(String mapFileName, Context context, Database database) {

		super(context);
		setClickable(true);
		setBuiltInZoomControls(true);
		this.database = database;
		addOverlays();

		this.mapFileName = mapFileName;
	}

	/**
	 * The list order set here is kept: own location, routing position, route line, route, route
	 * points, accommodation, balloon, then city areas when enabled, subjects and the label. Only
	 * the route line, route, route points and accommodation overlays are guarded by contains; the
	 * others are added unconditionally.
	 */
	protected void addOverlays() {
		final List<org.mapsforge.android.maps.c.d_2> overlays = getOverlays();
		// first put our own location overlay
		overlays.add(getMyLocationOverlay());
		overlays.add(getUserPositionRouting());
		if (routeLineOverlay != null && !overlays.contains(routeLineOverlay)) {
			overlays.add(routeLineOverlay);
		}
		if (!overlays.contains(routeOverlay)) {
			overlays.add(routeOverlay);
		}
		if (!overlays.contains(routePointsOverlay)) {
			overlays.add(routePointsOverlay);
		}
		if (!overlays.contains(accommodationOverlay)) {
			overlays.add(accommodationOverlay);
		}
		if (bubbleOverlay != null) {
			// put the popup last
			overlays.remove(bubbleOverlay);
			overlays.add(bubbleOverlay);
		}

		if (AppSettings.getInstance(getApplicationContext()).cityAreaEnabled) {
			overlays.add(cityAreaOverlay);
		}

		overlays.add(subjectOverlay);
		overlays.add(showLabel(null));
	}

	/**
	 * Creates and enables the overlay on the first call with the position_gps drawable, then
	 * returns the same instance on every later call.
	 */
	public MyLocationOverlay getMyLocationOverlay() {
		if (myLocationOverlay == null) {
			myLocationOverlay = new MyLocationOverlay(getContext(), this,
				org.mapsforge.android.maps.c.c_2.a(getResources().getDrawable(R.drawable.position_gps)));
			myLocationOverlay.enable();
		}
		return myLocationOverlay;
	}

	/**
	 * On the first call it inflates the routing marker layout, applies the fonts, renders the view
	 * with MapUtils.renderView and builds the overlay from the result; later calls return that
	 * overlay.
	 */
	public UserPositionOverlay getUserPositionRouting() {
		if (userPositionOverlay == null) {
			View layout = LayoutInflater.from(getContext()).inflate(R.layout.user_routing_marker_vector_layout,
				null);
			CursorUtils.applyFonts(layout);
			userPositionOverlay = new UserPositionOverlay(this,
				org.mapsforge.android.maps.c.c_2.b(MapUtils.renderView(layout, getContext())), 8);
		}
		return userPositionOverlay;
	}

	public Context getApplicationContext() {
		return getContext().getApplicationContext();
	}

	/**
	 * Reuses a single LabelOverlay and only replaces its text; passing null leaves the label
	 * empty.
	 */
	public final MarkerOverlay showLabel(String text) {
		if (labelOverlay == null) {
			labelOverlay = new LabelOverlay(getContext(), this);
		}
		labelOverlay.setItem(text);
		return labelOverlay;
	}

	/**
	 * Lowercases with the default locale, so idSubject 12 gives "conf_subject_12".
	 */
	public static String confSubjectKey(int idSubject) {
		return ("CONF_SUBJECT_" + idSubject).toLowerCase(Locale.getDefault());
	}

	/**
	 * Centers on the stored region at the zoom from element 0 of MapUtils.getZoomForBounds, then
	 * redraws through l(), which does nothing once the view is destroyed.
	 */
	public final void moveToTile() {
		RegionBounds bounds = getMapTileDef();
		if (bounds == null) {
			return;
		}

		org.mapsforge.a.a.a_2 p = bounds.getCenter();
		double[] levels = MapUtils.getZoomForBounds(bounds.minLatitude, bounds.maxLatitude, bounds.minLongitude,
			bounds.maxLongitude, false, this);
		getMapViewPosition().a((byte) levels[0]);
		getMapViewPosition().b(p.getLatitude(), p.getLongitude());
		l();
	}

	public RegionBounds getMapTileDef() {
		return mapTileDef;
	}

	@Override
	public void setEnableMyLocation(boolean enable) {
		myLocationEnabled = enable;
	}

	public final void reloadMapFile() {
		a(getMapFile(getContext()));
	}

	/**
	 * An explicit map file name wins; otherwise AppSession is initialised first so that guideId is
	 * filled before it is used for the path.
	 */
	protected File getMapFile(Context context) {
		File mapFile = null;
		if (!StringUtils.isEmpty(mapFileName)) {
			mapFile = new File(FileStorage.getInstance(context).getMapFilePath(mapFileName));
		} else {
			FileStorage storage = FileStorage.getInstance(context);
			AppSession.init(context);
			mapFile = new File(storage.getMapFilePath(AppSession.guideId));
		}
		return mapFile;
	}

	/**
	 * A null argument leaves that end unchanged, so setStartEnd(a, null) replaces only the start
	 * item.
	 */
	public final void setStartEnd(Poi from, Poi to) {
		if (from != null) {
			final List items = routePointsOverlay.e();
			// The previous start item is removed before the field is replaced, and any equal item
			// is removed again before appending, so the list keeps one copy of it.
			items.remove(startItem);
			startItem = createMapItem(new AirportPoint(from));
			items.remove(startItem);
			items.add(startItem);
		}

		if (to != null) {
			final List items = routePointsOverlay.e();
			items.remove(endItem);
			endItem = createMapItem(new AirportPoint(to));
			items.remove(endItem);
			items.add(endItem);
		}

		// One redraw request covers both changes.
		getOverlayController().l();
	}

	public MapItem createMapItem(AirportPoint item) {
		return new MapItem(item);
	}

	public boolean showPlace(Poi place) {
		// Returns false without touching the map when the place is null or its h() is false.
		if (place == null || !place.h()) {
			return false;
		}
		try {
			AirportPoint point = new AirportPoint(place);
			MapItem item = new MapItem(point);
			// Clearing the route overlay's list leaves this place as its only marker.
			final List items = routeOverlay.e();
			items.clear();
			items.add(item);
			routePointsOverlay.a(item);

			// The balloon for the place is installed directly, so it appears without a tap.
			setBubbleListener(createBalloonOverlay(point));
			// Zooms two levels below the maximum, for example to 18 when getZoomLevelMax() is 20.
			getMapViewPosition().a((byte) (getZoomLevelMax() - 2));
			getMapViewPosition().b(place);
		} catch (Exception e) {
			// Any exception is logged and reported as false, even after some of the overlays were
			// already changed.
			ErrorLogger.log(e, false);
			return false;
		}

		return true;
	}

	/**
	 * Passing null removes the current balloon; the call does nothing after c() has set
	 * bubbleOverlay to null.
	 */
	public final void setBubbleListener(final BalloonItem listener) {
		if (bubbleOverlay != null) {
			bubbleOverlay.a = listener;
		}
	}

	protected BalloonItem<AirportPoint> createBalloonOverlay(AirportPoint o) {
		return new BalloonItem<AirportPoint>(o) {
			// The point's icon is looked up again and stored on the point each time the drawable
			// is requested, so it follows the current database contents.
			@Override
			public final Drawable a(org.mapsforge.a.a.a_2 mapPosition) {
				AirportPoint window = (AirportPoint) mapPosition;
				window.icon = Poi.getIcon(window.name, database);
				// Type 900000 uses the layout without an arrow and the marker typeface; every
				// other type uses the default balloon.
				if (window.type == 900000) {
					return MarkerViewFactory
						.createBalloon(window,
							getProjection(),
							getContext(),
							R.layout.custom_balloon_overlay_osm_no_arrow,
							FontUtils.getMarkerTypeface());
				}
				return MarkerViewFactory.createDefaultBalloon(window,
					getProjection(), getContext());
			}

			@Override
			public final boolean c() {
				if (balloonEventHandler != null && d != null) {
					balloonEventHandler.onBalloonTap(d);
				}

				return true;
			}
		};
	}

	public final void resetOverlays() {
		clearOverlays(true);
	}

	/**
	 * Each item overlay gets a(null), the balloon is dropped and the balloon view is hidden;
	 * fullReset false skips the redraw request so the caller can batch further changes.
	 */
	public final void clearOverlays(boolean fullReset) {
		if (subjectOverlay != null) {
			subjectOverlay.a((OverlayItem) null);
		}

		if (routePointsOverlay != null) {
			routePointsOverlay.a((OverlayItem) null);
		}

		if (accommodationOverlay != null) {
			accommodationOverlay.a((OverlayItem) null);
		}

		if (routeOverlay != null) {
			routeOverlay.a((OverlayItem) null);
		}

		if (bubbleOverlay != null) {
			bubbleOverlay.a = null;
		}

		final View balloon = balloonView;
		if (balloon != null) {
			// View.post runs the hiding on the view's UI thread, so this method can be called from
			// other threads.
			balloon.post(() -> balloon.setVisibility(View.GONE));
		}

		if (labelOverlay != null) {
			labelOverlay.a();
		}

		if (fullReset) {
			getOverlayController().l();
		}
	}

	/**
	 * Unlike showPlace, this keeps the other accommodation markers, notifies the handler straight
	 * away with a coupon balloon, and moves the center without changing the zoom.
	 */
	public final boolean addPlaceMarker(Poi place) {
		if (place == null || !place.h()) {
			return false;
		}

		try {
			AirportPoint airportPoint = new AirportPoint(place);
			MapItem item = new MapItem(airportPoint);
			final List items = accommodationOverlay.e();
			// Removing an equal item first stops the same place from being listed twice.
			items.remove(item);
			items.add(item);
			accommodationOverlay.a(item);
			if (balloonEventHandler != null) {
				balloonEventHandler.onBalloonShown(item, airportPoint,
					createCouponBalloon(airportPoint));
			}
			getMapViewPosition().b(place);
		} catch (Exception e) {
			ErrorLogger.log(e, false);
			return false;
		}

		return true;
	}

	/**
	 * Adds a marker for the point to the main overlay, next to the ones already there, and returns
	 * it. Neither the focus nor the map position changes.
	 */
	public final org.mapsforge.android.maps.c.g addPlaceMarker(AirportPoint point) {
		MapItem item = new MapItem(point);
		final List items = routeOverlay.e();
		// Removal and addition run while holding the list's own lock, so they happen together for
		// any other code that locks the same list.
		synchronized (items) {
			items.remove(item);
			items.add(item);
		}
		return item;
	}

	/**
	 * The subtitle is checked first, so a point with subtitle "Coupon" and type 900000 gets the
	 * coupon layout; type 900000 alone gets the main balloon, and anything else gets the standard
	 * layout.
	 */
	protected BalloonItem<AirportPoint> createCouponBalloon(AirportPoint o) {
		return new BalloonItem<AirportPoint>(o) {
			@Override
			public final Drawable a(org.mapsforge.a.a.a_2 mapPosition) {
				AirportPoint window = (AirportPoint) mapPosition;
				window.icon = Poi.getIcon(window.name, database);
				if ("coupon".equalsIgnoreCase(window.subtitle)) {
					return MarkerViewFactory
						.createBalloon(window,
							getProjection(),
							getContext(),
							R.layout.custom_balloon_overlay_osm_coupon,
							FontUtils.getBalloonTypeface(getContext()));
				} else if (window.type == 900000) {
					return MarkerViewFactory.createMainBalloon(window,
						getProjection(), getContext());
				} else {
					return MarkerViewFactory
						.createBalloon(window,
							getProjection(),
							getContext(),
							R.layout.custom_balloon_overlay_osm,
							FontUtils.getBalloonTypeface(getContext()));
				}
			}

			@Override
			public final boolean c() {
				if (balloonEventHandler != null && d != null) {
					balloonEventHandler.onBalloonTap(d);
				}

				return true;
			}
		};
	}

	/**
	 * Unlike showPlace, this does not check h() and does not change the zoom; the marker's tap
	 * shows a balloon with the given bitmap instead of a coupon balloon.
	 */
	public boolean showBitmapPlace(Poi place, final Bitmap map) {
		if (place == null || map == null) {
			return false;
		}

		try {
			AirportPoint point = new AirportPoint(place);
			MapItem item = new MapItem(point) {
				@Override
				public final boolean d() {
					if (balloonEventHandler != null && d != null) {
						balloonEventHandler.onBalloonShown(this, d,
							createBitmapBalloon(d, map));
					}

					return true;
				}
			};

			final List items = routePointsOverlay.e();
			// Clearing this list also drops the start and end items, while the startItem and
			// endItem fields stay set; the next loadAccommodations result appends them again.
			items.clear();
			items.add(item);
			routePointsOverlay.a(item);
			setBubbleListener(createBitmapBalloon(point, map));
			getMapViewPosition().b(place);
		} catch (Exception e) {
			ErrorLogger.log(e, false);
			return false;
		}

		return true;
	}

	protected final BalloonItem<AirportPoint> createBitmapBalloon(AirportPoint o, final Bitmap map) {
		return new BalloonItem<AirportPoint>(o) {
			@Override
			public final Drawable a(org.mapsforge.a.a.a_2 mapPosition) {

				return MarkerViewFactory.createBitmapBalloon((AirportPoint) mapPosition,
					getProjection(), getContext(), map);
			}

			@Override
			public final boolean c() {
				if (balloonEventHandler != null && d != null) {
					balloonEventHandler.onBalloonTap(d);
				}

				return true;
			}
		};
	}

	/**
	 * Uses the database passed in rather than the field; any exception is logged and the overlay
	 * is left as it was at that point.
	 */
	public void setAccommodation(final Database database) {
		try {

			final ArrayList<Poi> accommadationList = Poi.getAccommodations(getMapTileDef(), database);

			// Nothing changes when no accommodations are found or when this view is a
			// BigMarkerLayer.
			if (StringUtils.isEmpty(accommadationList) || this instanceof BigMarkerLayer) {
				return;
			}

			final List items = accommodationOverlay.e();
			items.clear();
			for (Poi place : accommadationList) {
				final AirportPoint point = new AirportPoint(place);
				// These items differ from a plain MapItem only in passing preloadBalloon true, so
				// their icon drawables go to iconCacheWithBalloon.
				MapItem item = new MapItem(point) {
					@Override
					public final Drawable a(AirportPoint mapPosition) {

						if (mapPosition.numbered || mapPosition.isPrimary) {
							return getMarkerDrawable(mapPosition.type, mapPosition.color,
								mapPosition.label);

						} else {
							return getMarkerDrawableWithIcon(mapPosition.type,
								mapPosition.color, mapPosition.label, mapPosition.icon, true);
						}

					}
				};

				items.add(item);
			}

			// A single redraw request is made after all items have been added.
			getOverlayController().l();
		} catch (Exception e) {
			ErrorLogger.log(e, false);
		}
	}

	public final Drawable getMarkerDrawable(int type, int color, String label) {
		// A type of zero or less, or a destroyed view, gives no drawable, so the marker is not
		// drawn.
		if (type > 0 && !destroyed) {
			Drawable drawable = drawableCache.get(label);

			if (drawable == null) {
				// Types 900000 and 900002 use the marker typeface, and 900002 always shows "!" in
				// place of its label; every other type uses the default marker text.
				if (type == 900000 || type == 900002) {
					drawable = MarkerViewFactory.createMarker(
						color,
						type == 900002 ? "!"
							: label,
						FontUtils.getMarkerTypeface(),
						getContext());
				} else {
					drawable = MarkerViewFactory.createMarker(
						color, label, getContext());
				}

				drawableCache.put(label, drawable);
			}
			return drawable;
		} else {
			return null;
		}
	}

	/**
	 * Builds the same markers as getMarkerDrawable but reads from iconCache; preloadBalloon only
	 * decides which cache receives a newly built drawable.
	 */
	public final Drawable getMarkerDrawableWithIcon(int type, int color, String label, String icon,
													boolean preloadBalloon) {
		if (type > 0 && !destroyed) {
			Drawable drawable = iconCache.get(label);

			if (drawable == null) {

				if (type == 900000 || type == 900002) {
					drawable = MarkerViewFactory.createMarker(
						color,
						type == 900002 ? "!"
							: label,
						FontUtils.getMarkerTypeface(),
						getContext());
				} else {
					drawable = MarkerViewFactory
						.createMarker(color,
							label, null,
							getContext());
				}
				if (preloadBalloon) {
					iconCacheWithBalloon.put(label, drawable);
				} else {
					iconCache.put(label, drawable);
				}
			}
			return drawable;
		} else {
			return null;
		}
	}

	public void setNorthOrientation(float degrees) {
		// The rotation changes only while my-location is enabled, the overlay exists and its last
		// location lies inside the visible area; otherwise the call is ignored.
		if (myLocationEnabled
			&& myLocationOverlay != null
			&& getMapViewPosition().a().containsLocation(myLocationOverlay.getLocation())) {
			myLocationOverlay.arrowLayer.rotation = degrees;
			getOverlayController().l();
		}
	}

	/**
	 * Passing null turns off every callback, since each caller checks the handler for null.
	 */
	public void setBalloonEvenHandler(BalloonEventHandler handler) {
		balloonEventHandler = handler;
	}

	/**
	 * The screen's balloon view for the tapped point; it is hidden when the overlays are cleared.
	 */
	public void setNewViewBalon(View balloonView) {
		this.balloonView = balloonView;
	}

	private View balloonView;

	public final void selectPlace(AirportPoint city) {
		// Returns without moving when the point, the database or the region is missing.
		if (city == null || database == null || mapTileDef == null) {
			return;
		}

		// The map centers on the point before zooming to the region's maxZoom.
		getMapViewPosition().b(city);
		getMapViewPosition().a((byte) mapTileDef.maxZoom);

		// Marks the city as the main one and then resets the stored map mode, zoom, latitude and
		// longitude to the values given here.
		CityQueries.markMainCity(database, city.modelId);
		AppPreferences.setMapMode(-1, database.context);
		AppPreferences.resetMapZoom(database.context);
		AppPreferences.setMapLatitude(-1.0, 2, database.context);
		AppPreferences.setMapLongitude(-1.0, 2, database.context);
	}

	/**
	 * Replaces every drawn line with one path, even when pathList is null, and does not move the
	 * map; the caller receives the zoom and center from MapUtils.getZoomForPoints.
	 */
	public final double[] showRoute(ArrayList<org.mapsforge.a.a.a_2> pathList, boolean zoomTo) {
		// Assigns the routing value from getDefaultZoomMinLevelOnRouting, 17 unless overridden, to
		// the route overlay's d.
		routeOverlay.d = getDefaultZoomMinLevelOnRouting();
		List<org.mapsforge.android.maps.c.g> map = routeLineOverlay.a;
		map.clear();
		PathOverlayItem pathItem = new PathOverlayItem(pathList, false);
		map.add(pathItem);
		double[] minMax = null;

		if (zoomTo && pathList != null) {
			try {
				if (pathList.size() > 0) {
					minMax = MapUtils.getZoomForPoints(pathList,
						this);
				}
			} catch (Exception e) {
				ErrorLogger.log(e, false);
			}
		}
		// Null when zoomTo is false, the list is null or empty, or the calculation threw.
		return minMax;
	}

	public int getDefaultZoomMinLevelOnRouting() {
		return 17;
	}

	/**
	 * Puts back the route overlay's d from getDefaultZoomMinLevel, -1 unless overridden, calls a()
	 * on the routing overlay and d() on the line overlay, then asks for one redraw.
	 */
	public final void refreshZoom() {
		if (routeOverlay != null) {
			routeOverlay.d = getDefaultZoomMinLevel();
		}

		if (userPositionOverlay != null) {
			userPositionOverlay.a();
		}

		if (routeLineOverlay != null) {
			routeLineOverlay.d();
		}

		getOverlayController().l();
	}

	public int getDefaultZoomMinLevel() {
		return -1;
	}

	public Location getLastLocation() {
		return myLocationOverlay != null ? myLocationOverlay.getLocation() : null;
	}

	public void setStreetViewPath(ArrayList<ArrayList<org.mapsforge.a.a.a_2>> path) {
		showStreetViewPath(path, false);
	}

	/**
	 * Shows the street view lines in place of all other lines; the zoomTo branch reads mapTileDef,
	 * so it needs a region set first.
	 */
	public final void showStreetViewPath(final ArrayList<ArrayList<org.mapsforge.a.a.a_2>> path, boolean zoomTo) {
		final List<org.mapsforge.android.maps.c.g> lines = routeLineOverlay.a;
		lines.clear();
		lines.add(new StreetViewOverlay(path));
		if (zoomTo) {
			double[] center = MapUtils.getZoomForPaths(path, this);
			// Element 0 of the result is the zoom and elements 1 and 2 the center; a zoom of 12.4
			// with a region minZoom of 14 gives 14.
			int zoom = (int) Math.max(center[0], mapTileDef.minZoom);

			// When the center lies outside the current region, the region stored at that center
			// supplies the lower zoom limit instead; for example, a minZoom of 10 there turns 12.4
			// into 12, since the cast drops the fraction.
			if (!mapTileDef.containsCoordinate(center[1], center[2])) {
				// The center is outside
				RegionBounds region = RegionBounds.loadAt(new org.mapsforge.a.a.a_2(center),
					DatabaseHelper.getInstance(getApplicationContext()));
				if (region != null) {
					zoom = (int) Math.max(center[0], region.minZoom);
				}
			}
			org.mapsforge.android.maps.b_2 pos = getMapViewPosition();
			pos.a((byte) zoom);
			pos.a(new org.mapsforge.a.a.a_2(center[1],
				center[2]));
		}
	}

	public final void updateRouteLocation(Location location) {
		if (userPositionOverlay == null) {
			return;
		}

		userPositionOverlay.a(location);
	}

	/**
	 * Clears all overlays, the subject markers and the drawn lines, then builds one marker per
	 * valid cursor row; the cursor is only read and rewound, not closed.
	 */
	public final void loadSubjects(int idSubject, boolean moveToData, int version, Cursor cursor) {
		if (subjectOverlay == null) {
			return;
		}
		clearOverlays(true);

		final List items = subjectOverlay.e();
		items.clear();

		final List<org.mapsforge.android.maps.c.g> lines = routeLineOverlay.a;
		lines.clear();

		Context appContext = getApplicationContext();
		FileStorage storage = FileStorage.getInstance(appContext);
		AppSession.init(appContext);
		// The track file path depends on the current guide, the version and the subject; its
		// presence decides whether lines come from the track or join the places.
		String gpsTrackPath = storage.getTrackFilePath(AppSession.guideId, version, idSubject);
		boolean showGPX = new File(gpsTrackPath).exists();
		ArrayList<org.mapsforge.a.a.a_2> allPoints = new ArrayList<org.mapsforge.a.a.a_2>();

		if (cursor != null) {
			// Rewinding to -1 lets the loop start at the first row even when the cursor was read
			// before.
			cursor.moveToPosition(-1);
		}
		// The loop stops as soon as y is set, and rows are skipped only through h().
		while (cursor != null && subjectOverlay != null && cursor.moveToNext() && !y) {
			int id = cursor.getInt(cursor.getColumnIndex("_id"));
			float rating = cursor.getFloat(cursor.getColumnIndex("ZA_ZRATING"));
			String title = cursor.getString(cursor.getColumnIndex("ZA_ZNAME"));

			String pictureUrl = null;
			int picturePos = cursor.getColumnIndex("ZA_ZPICTURE");
			if (picturePos >= 0) {
				pictureUrl = cursor.getString(picturePos);
			}

			Poi place = new Poi(id);
			place.setLatitude(cursor.getDouble(cursor
				.getColumnIndex("ZA_ZLATITUDE")));
			place.setLongitude(cursor.getDouble(cursor
				.getColumnIndex("ZA_ZLONGITUDE")));
			// Rows whose coordinates fail h() get no marker and are left out of the line and the
			// zoom.
			if (place.h()) {
				place.idMtrip = cursor.getInt(cursor
					.getColumnIndex("ZA_ZIDMTRIP"));
				place.name = title;
				place.rating = rating;
				place.picture = pictureUrl;
				place.categoryName = cursor.getString(cursor
					.getColumnIndex("ZCATEGORY_ZNAME"));
				place.orderInPeriod = cursor.getInt(cursor
					.getColumnIndex("ZVISIT_ZORDERINPERIOD"));
				// The position is the 1-based row index, so the first row gets 1.
				place.position = cursor.getPosition() + 1;
				place.subjectId = Database.getInt(cursor,
					"ZSUBJECT_ZIDMTRIP");

				place.periodType = cursor.getInt(cursor
					.getColumnIndex("ZVISIT_ZPERIODTYPE"));
				// The color text is parsed with 0 as the fallback value.
				place.color = CursorUtils.parseColor(cursor.getString(cursor
					.getColumnIndex("ZA_MAINCOLOR")), 0);

				place.symbol = cursor.getString(cursor
					.getColumnIndex("ZSYMBOL"));
				place.hasYelp = cursor.getString(cursor
					.getColumnIndex("ZA_HAS_YELP"));
				place.subject = idSubject;
				place.cityAreaName = cursor.getString(cursor
					.getColumnIndex("ZCITYAREA_ZNAME"));
				place.creatorId = cursor.getInt(cursor
					.getColumnIndex("ZVISIT_ZCREATORID"));
				AirportPoint point = new AirportPoint(place);
				// The places are collected with any track points, so zoomToPoints later frames
				// both.
				allPoints.add(place);
				// The subclass decides which overlay item represents each subject place.
				items.add(onBalloonTap(point));
			}
		}
		if (showGPX) {
			try {
				InputStream inputStream = new FileInputStream(new File(gpsTrackPath));
				// Each placemark in the KML file becomes its own line; only a missing file is
				// caught, so a coordinate that Double.valueOf cannot parse ends the method with an
				// exception.
				for (com.kml.parser.model.KmlPlacemark track : com.kml.parser.model.KmlDocument.parse(
					inputStream).placemarks) {

					if (y) {
						break;
					}
					//Create a path for each route to draw over the map
					ArrayList<org.mapsforge.a.a.a_2> pathList = new ArrayList<org.mapsforge.a.a.a_2>();

					String path = track.coordinates;
					if (StringUtils.isEmpty(path)) {
						// no points, go to next track
						continue;
					}

					// Coordinates are space-separated "longitude,latitude" tuples, so
					// "2.17,41.38,0 2.18,41.39,0" gives two points with latitude first.
					String[] points = path.split(" ");
					org.mapsforge.a.a.a_2 geoPoint;
					// A placemark with a single tuple adds no points but still adds an empty path
					// below.
					if (points.length > 1) {
						for (String point : points) {
							if (y) {
								break;
							}
							String[] coordinates = point.split(",");
							if (coordinates.length > 1) {
								geoPoint = new org.mapsforge.a.a.a_2(
									Double.valueOf(coordinates[1]),
									Double.valueOf(coordinates[0]));
								pathList.add(geoPoint);
								allPoints.add(geoPoint);
							}
						}
					}
					lines.add(new PathOverlayItem(pathList, true));
				}
			} catch (FileNotFoundException e) {
				ErrorLogger.log(e, false);
			}
		} else {
			// Without a track file, one line joins the places in cursor order.
			lines.add(new PathOverlayItem(allPoints, true));
		}
		if (y) {
			return;
		}
		// Zooming is skipped when the loop was stopped by y or when moveToData is false.
		if (moveToData) {
			zoomToPoints(allPoints);
		}
	}

	/**
	 * A non-empty list sets the zoom from element 0 and the center from elements 1 and 2; an empty
	 * or null list only redraws, and any exception is logged.
	 */
	public final void zoomToPoints(ArrayList<org.mapsforge.a.a.a_2> points) {
		try {
			if (points != null && points.size() > 0) {
				double[] centerAndZoom = MapUtils.getZoomForPoints(
					points, this);
				int zoomLevel = (int) centerAndZoom[0];
				getMapViewPosition().a((byte) zoomLevel);
				getMapViewPosition().a(new org.mapsforge.a.a.a_2(
					centerAndZoom[1], centerAndZoom[2]));
			}// no place in list
			else {
				l();
			}
		} catch (Exception e) {
			ErrorLogger.log(e, false);
		}
	}

	/**
	 * Called once per valid subject row in loadSubjects; the returned item goes into
	 * subjectOverlay.
	 */
	protected abstract org.mapsforge.android.maps.c.g onBalloonTap(AirportPoint geoPoint);

	/**
	 * Creates routePointsOverlay during field initialisation.
	 */
	protected ItemizedOverlay createRouteOverlay() {
		return new ItemizedOverlay(-1, 12);
	}

	/**
	 * Runs during field initialisation, so getDefaultZoomMinLevel is called before any subclass
	 * constructor body.
	 */
	protected ItemizedOverlay createMainOverlay() {
		return new ItemizedOverlay(getDefaultZoomMinLevel(), 15);
	}

	@Override
	public synchronized void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Markers are reloaded after a resize only once a region is set, and without the line.
		if (mapTileDef != null) {
			reloadFavorites(false);
		}
	}

	/**
	 * The subject, label and balloon overlays are offered the event in that order, and the first
	 * one that claims it decides the result.
	 */
	@Override
	public final boolean a(MotionEvent event, org.mapsforge.android.maps.c.d_2 view) {
		if (subjectOverlay != null && subjectOverlay.a(event, this)) {
			a(subjectOverlay, userPositionOverlay);
			return subjectOverlay.a(this);
		} else if (labelOverlay != null && labelOverlay.a(event, this)) {
			a(labelOverlay, userPositionOverlay);
			return labelOverlay.a(this);
		} else if (bubbleOverlay != null && bubbleOverlay.a(event, this)) {
			a(bubbleOverlay, userPositionOverlay);

			return bubbleOverlay.a(this);
		} else {
			// When no overlay and the base view consume the event, the overlays and balloon are
			// cleared, so a tap on empty map dismisses the selection.
			boolean consumed = super.a(event, userPositionOverlay);
			if (!consumed) {
				clearOverlays(true);
			}

			return consumed;
		}

	}

	/**
	 * A null region only clears the stored one. With city areas disabled, or for a guide region,
	 * the map is limited to the region's bounds and the zoom control gets minZoom when disabled or
	 * 6 when enabled.
	 */
	@Override
	public void a(RegionBounds track, boolean moveTo, boolean refresh) {
		mapTileDef = track;
		if (mapTileDef != null) {
			org.mapsforge.a.a.a_2 p = mapTileDef.getCenter();

			if (mapTileDef.guide
				|| !AppSettings.getInstance(getApplicationContext()).cityAreaEnabled) {
				setBounds(mapTileDef.maxLatitude, mapTileDef.minLatitude, mapTileDef.maxLongitude,
					mapTileDef.minLongitude);

				org.mapsforge.android.maps.d_2 zoom = getMapZoomControls();

				if (!AppSettings.getInstance(getApplicationContext()).cityAreaEnabled) {
					zoom.a((byte) mapTileDef.minZoom);
				} else {
					zoom.a((byte) 6);
				}
			}

			if (AppSettings.getInstance(getApplicationContext()).cityAreaEnabled) {

				if (mapTileDef.guide) {
					// For a guide region the route overlay's d is one below the region's maxZoom,
					// and the city area overlay gets the region's zoom range.
					routeOverlay.d = mapTileDef.maxZoom - 1;
					cityAreaOverlay.a(mapTileDef.minZoom, mapTileDef.maxZoom);
				} else {
					// Other regions take limits from the guide's main city: a region maxZoom of 18
					// with a city maxZoom of 16 gives 16.
					RegionBounds mainCity = RegionBounds.loadBySku(AppSession.guideId, database);
					routeOverlay.d = Math.min(mainCity.maxZoom, mapTileDef.maxZoom);
					cityAreaOverlay.a(mainCity.minZoom, mainCity.maxZoom);
				}
			}

			// The map moves to the region only when city areas are enabled; otherwise moveTo is
			// ignored.
			if (moveTo && AppSettings.getInstance(getApplicationContext()).cityAreaEnabled) {
				double[] zoom = MapUtils.getZoomForBounds(
					mapTileDef.minLatitude, mapTileDef.maxLatitude, mapTileDef.minLongitude, mapTileDef.maxLongitude,
					false, this);
				getMapViewPosition().a((byte) zoom[0]);
				getMapViewPosition().b(p.getLatitude(), p.getLongitude());

			}

			if (refresh) {
				l();
			}
		}
	}

	@Override
	public final void a(final Location location, boolean center) {

		// Does nothing until getMyLocationOverlay has created the overlay; the center flag is not
		// read.
		if (myLocationOverlay == null) {
			return;
		}

		// A null location disables the overlay and leaves the rest unchanged.
		myLocationOverlay.enabled = location != null;
		if (location != null) {
			// Read before the update, so a move out of the visible area still redraws the area
			// that showed the old position.
			boolean currentMapRepainted = myLocationOverlay.mapView
				.getMapViewPosition().a().containsLocation(myLocationOverlay.location);
			// Locking the overlay keeps the location and the three layers updated together for
			// other code that locks the same overlay.
			synchronized (myLocationOverlay) {
				// A location equal to the stored one returns at once, without a redraw.
				if (MapUtils.isSameLocation(
					myLocationOverlay.location,
					location)) {
					return;
				}
				myLocationOverlay.location = location;
				org.mapsforge.a.a.a_2 newLocation = new org.mapsforge.a.a.a_2(
					location.getLatitude(),
					location.getLongitude());
				myLocationOverlay.iconLayer.a(newLocation);
				myLocationOverlay.circleLayer.a(newLocation);
				myLocationOverlay.circleLayer.a(location.getAccuracy());

				myLocationOverlay.arrowLayer.a(newLocation);

				// Only the first fix after waitingForFix moves the map center; later fixes leave
				// the view where the user put it.
				if (myLocationOverlay.waitingForFix) {
					myLocationOverlay.waitingForFix = false;
					myLocationOverlay.mapView
						.getMapViewPosition().a(newLocation);
				}
			}

			// A redraw is requested when either the old or the new position is visible.
			if (currentMapRepainted
				|| myLocationOverlay.mapView
				.getMapViewPosition().a()
				.containsLocation(location)) {
				myLocationOverlay.mapView
					.getOverlayController().l();
			}
		}
	}

	/**
	 * Tears the view down: the flag is set first so redraws and drawable requests stop, the
	 * pending load is cancelled, the caches are cleared and dropped, and each overlay gets d()
	 * before its field is set to null.
	 */
	@Override
	public void c() {
		getClass().getName();
		new Tracer();
		destroyed = true;
		super.c();

		pendingTask = TaskRunner.cancel(pendingTask);

		settings = null;
		if (iconCache != null) {
			iconCache.clear();
		}
		iconCache = null;

		if (drawableCache != null) {
			drawableCache.clear();
		}
		drawableCache = null;

		if (balloonCache != null) {
			balloonCache.clear();
		}
		balloonCache = null;

		if (iconCacheWithBalloon != null) {
			iconCacheWithBalloon.clear();
		}
		iconCacheWithBalloon = null;

		if (routeLineOverlay != null) {
			routeLineOverlay.d();
		}
		routeLineOverlay = null;

		if (routeOverlay != null) {
			routeOverlay.d();
		}
		routeOverlay = null;

		if (routePointsOverlay != null) {
			routePointsOverlay.d();
		}
		routePointsOverlay = null;

		if (accommodationOverlay != null) {
			accommodationOverlay.d();
		}
		accommodationOverlay = null;

		// cityAreaOverlay is final, so it gets d() but its field is kept.
		if (cityAreaOverlay != null) {
			cityAreaOverlay.d();
		}

		if (subjectOverlay != null) {
			subjectOverlay.d();
		}

		balloonEventHandler = null;

		// The current balloon gets f() before it is dropped.
		if (bubbleOverlay != null) {
			if (bubbleOverlay.a != null) {
				bubbleOverlay.a.f();
			}
			bubbleOverlay.a = null;
		}
		bubbleOverlay = null;
		myLocationOverlay = null;
		userPositionOverlay = null;
		startItem = null;
		endItem = null;
		mapTileDef = null;
		subjectOverlay = null;
		labelOverlay = null;
		mapFileName = null;
	}

	/**
	 * Stops redraw requests from reaching the base view after c().
	 */
	@Override
	public final void l() {
		if (!destroyed) {
			super.l();
		}
	}

	/**
	 * Reloads the markers with the line flag set, while onSizeChanged passes false.
	 */
	@Override
	public final void m() {
		reloadFavorites(true);
	}

	private void reloadFavorites(boolean showLine) {
		loadCityAreas();

		// Reads settings, so it needs c() not to have run yet.
		refreshMarkers(settings.getBoolean("SHOW_FAVORITE", false), showLine);
	}

	public void loadCityAreas() {
		// Nothing happens while city areas are disabled, which matches addOverlays leaving that
		// overlay out.
		if (!AppSettings.getInstance(getApplicationContext()).cityAreaEnabled)
			return;

		final List citiesItems = cityAreaOverlay.e();
		// Loads only while the list is empty, so the bounding boxes are queried once per view.
		if (citiesItems.isEmpty()) {
			// try-with-resources closes the cursor even when a row fails; any exception is logged
			// and the rows read so far are kept.
			try (Cursor cursor = PoiQueries.queryBoundingBoxes(database)) {

				while (cursor != null && cursor.moveToNext()) {
					AirportPoint point = new AirportPoint(Database
						.getDouble(cursor,
							"ZBOUNDINGBOX_ZCENTERLATITUDE"),
						Database.getDouble(cursor,
							"ZBOUNDINGBOX_ZCENTERLONGITUDE"));
					// Only a model type equal to "city_area", ignoring case, marks the point as a
					// city area.
					point.cityArea = "city_area".equalsIgnoreCase(Database
						.getString(cursor,
							"ZBOUNDINGBOX_ZMODELTYPE"));
					point.modelId = Database.getInt(cursor,
						"ZBOUNDINGBOX_ZMODELID");
					point.icon = Database.getString(cursor,
						"ZBOUNDINGBOX_TILE");
					citiesItems.add(new BalloonItem(point) {
						@Override
						public final Drawable a(org.mapsforge.a.a.a_2 mapPosition) {
							AirportPoint mapItem = (AirportPoint) mapPosition;
							return MarkerViewFactory.createCityAreaMarker(mapItem.icon, mapItem,
								getProjection(),
								getContext());
						}

						@Override
						public final boolean d() {
							// Tapping a city area zooms into it and makes it the main city.
							selectPlace((AirportPoint) d);
							return true;
						}

						@Override
						public final boolean c() {
							return true;
						}
					});
				}
			} catch (Exception e) {
				ErrorLogger.log(e, false);
			}
		}
	}

	public void refreshMarkers(boolean showFull, boolean showLine) {
		// With SHOW_FAVORITE set, favourites replace the route overlay's items on this thread;
		// otherwise the visible places are loaded in the background. showLine is not read.
		if (showFull) {
			final List favoriteItems = routeOverlay.e();
			favoriteItems.clear();

			PoiQueries.loadFavoritePois(favoriteItems, this, database);
			getOverlayController().l();
		} else {
			loadAccommodations();
		}
	}

	/**
	 * Synchronised so that cancelling and submitting pendingTask happen together; returns at once
	 * while no region is set.
	 */
	protected synchronized void loadAccommodations() {
		if (mapTileDef == null) {
			return;
		}

		pendingTask = TaskRunner.cancel(pendingTask);
		pendingTask = TaskRunner.submit(new BackgroundTask() {
			@Override
			public final Object compute() throws Exception {
				List list = Collections
					.synchronizedList(new ArrayList<>());

				org.mapsforge.android.maps.b_2 mapViewPos = getMapViewPosition();
				// Top places per subject are used up to two levels below the maximum zoom, and the
				// visible places above that: with a maximum of 20, zoom 18 gives top places and
				// zoom 19 visible ones.
				boolean showFavorites = mapViewPos.b() <= getZoomLevelMax() - 2;

				// The subject list stops filling once the view is destroyed; a failed query is
				// logged, and loading continues with the subjects read so far.
				if (showFavorites) {
					ArrayList<Integer> subjects = new ArrayList<Integer>();
					try (Cursor cursor = GuideSubject.getSubjectTranslationCursor(database)) {
						while (cursor != null && cursor.moveToNext() && !destroyed) {
							subjects.add(Database.getInt(cursor,
								"ZSUBJECT_ZIDMTRIP"));
						}
					} catch (Exception e) {
						ErrorLogger.log(e, false);
					}

					PoiQueries.loadTopPoisForSubjects(
						mapViewPos.a(), list, OsmMapView.this,
						subjects, database);
				} else {
					PoiQueries.loadVisiblePois(
						mapViewPos.a(), list,
						OsmMapView.this, database);
				}

				// The results reach the route overlay only while it still exists and y is not set.
				if (routeOverlay != null && !y) {
					routeOverlay.a(list);
				}
				return true;
			}

			@Override
			public final void onResult(Object result) {
				Boolean success = (Boolean) result;

				// A null or false result, or y being set, skips the rest.
				if (success == null || !success || y) {
					return;
				}
				// Start and end items are moved to the end of the route points list so they follow
				// the markers added before them.
				final List routes = routePointsOverlay.e();
				if (startItem != null) {
					routes.remove(startItem);
					routes.add(startItem);
				}
				if (endItem != null) {
					routes.remove(endItem);
					routes.add(endItem);
				}

				getOverlayController().l();
			}

		});
	}

	//
	// IMap: the map fragments' names for this view's members
	//

	@Override
	public final void showRegion(RegionBounds region, boolean moveTo, boolean refresh) {
		// The IMap methods delegate to the short-named members of this class.
		a(region, moveTo, refresh);
	}

	@Override
	public final void updateLocation(Location location, boolean center) {
		a(location, center);
	}

	@Override
	public final byte getZoomLevel() {
		return getMapViewPosition().b();
	}

	@Override
	public final void centerOn(Location location, byte zoom) {
		// The zoom is set before the center.
		getMapViewPosition().a(zoom);
		getMapViewPosition().b(location.getLatitude(), location.getLongitude());
	}

	@Override
	public final org.mapsforge.a.a.a_2 getCenterPoint() {
		return getMapViewPosition().a().getCenter();
	}

	/**
	 * Redraws the overlays.
	 */
	@Override
	public final void resume() {
		l();
	}

	@Override
	public final void pause() {
	}

	@Override
	public final void destroy() {
		// Destroying through the interface runs the full teardown in c().
		c();
	}
}
