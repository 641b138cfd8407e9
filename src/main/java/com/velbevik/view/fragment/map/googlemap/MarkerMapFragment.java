/*
 * Shows places on a Google map as markers, with one selected marker, a balloon panel for the
 * chosen place and, by default, clustered markers. The map is the child fragment at mapViewId;
 * onViewCreated registers a ready callback, and onGoogleMapReady then installs a map click
 * listener and starts MapDataLoader. setupMap, when called with a ready map, sets padding and the
 * location layer and routes marker taps either through the cluster manager to onItemClick or
 * straight to onMarkerClick. startLoading runs the subclass's loadDataInBackground off the main
 * thread and hands the result to onDataLoaded only for the latest load. Markers carry their data
 * in the snippet as "poiId,rating,subjectId,iconColor,iconText", which tap handling and the info
 * window split back apart.
 */
package com.velbevik.view.fragment.map.googlemap;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.velbevik.Navigator;
import com.velbevik.database.Database;
import com.velbevik.database.DatabaseHelper;
import com.velbevik.database.PoiQueries;
import com.velbevik.guide.GeoPoint;
import com.velbevik.guide.MapAnnotation;
import com.velbevik.guide.Poi;
import com.velbevik.location.LocationCache;
import com.velbevik.map.IMap;
import com.velbevik.map.google.GoogleMtripMap;
import com.velbevik.osm.bounds.RegionBounds;
import com.velbevik.osm.views.marker.MarkerViewFactory;
import com.velbevik.async.BackgroundTask;
import com.velbevik.async.TaskRunner;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.CursorUtils;
import com.velbevik.tools.ErrorLogger;
import com.velbevik.tools.FontUtils;
import com.velbevik.tools.AppSession;
import com.velbevik.tools.MapUtils;
import com.velbevik.tools.PermissionUtils;
import com.velbevik.tools.StringUtils;
import com.velbevik.tools.ToastUtils;
import com.velbevik.tools.ViewUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.component.ImageLoader;
import com.velbevik.view.component.RatingTextView;
import com.velbevik.view.fragment.map.BaseMapFragment;
import com.velbevik.view.fragment.map.googlemap.layer.MapLayerType;
import com.velbevik.view.fragment.detail.PoiDialogFragment;
import com.velbevik.view.map.BaseTripMapActivity;
import com.velbevik.view.map.MapViewActivity;
import com.runawaytrips.guides.alicante.R;

import java.util.ArrayList;
import java.util.concurrent.Future;

public abstract class MarkerMapFragment
	extends BaseMapFragment<IMap>
	implements GoogleMap.OnMarkerClickListener
{
	/**
	 * Created only in setupMap when isClusteringEnabled is true; it stays null otherwise.
	 */
	protected net.sharewire.googlemapsclustering.c_2<MapLayerType> clusterManager;
	protected View balloonView;
	/**
	 * Guide region bounds cached by getMapData and cleared in onDestroy; zoomToData and
	 * buildMarkers read the map's own regionBounds instead.
	 */
	protected RegionBounds mapData;
	/**
	 * The one marker added by showPoi; removeSelectedMarker takes it off the map before another is
	 * added.
	 */
	protected Marker selectedMarker = null;
	/**
	 * Future of the latest startLoading, cancelled when a new load starts and in onDestroy.
	 */
	private Future<?> loadTask = null;
	/** Counts the loads started; a load delivers only while it is the latest. */
	private int loadCount = 0;
	/**
	 * Marker icons keyed by subject id only, so the color and text of the first icon built for a
	 * subject are reused for every later marker of that subject.
	 */
	private SparseArray<BitmapDescriptor> iconCache = new SparseArray<BitmapDescriptor>();

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
	{
		// The subclass layout must hold the map fragment at mapViewId and may hold
		// balloon_main_layout.
		return inflater.inflate(getLayoutId(), container, false);
	}

	@Override
	public final IMap createMapFromView(final View contentView)
	{
		return findMapFragment();
	}

	@Override
	public void onViewCreated(final View view, final Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		// mapView must be set before registerMapListener, which casts it to GoogleMtripMap to add
		// the ready callback.
		mapView = findMapFragment();
		registerMapListener();
	}

	@Override
	public void setupViewsFromView(View parent)
	{
		balloonView = parent.findViewById(R.id.balloon_main_layout);

		// The balloon stays hidden until showBalloon binds a place to it.
		if (balloonView != null)
			balloonView.setVisibility(View.GONE);
	}

	private GoogleMtripMap findMapFragment()
	{
		return (GoogleMtripMap) getChildFragmentManager().findFragmentById(R.id.mapViewId);
	}

	public void setupMap()
	{
		// Returns without any setup while the map fragment or its GoogleMap is not there yet.
		final GoogleMap map1 = mapView == null ? null : ((GoogleMtripMap) mapView).googleMap;

		if (map1 == null)
			return;

		final GoogleMap map = map1;

		if (getActivity() instanceof BaseTripMapActivity)
		{
			// On trip map screens the map is inset at the bottom by the activity's own padding,
			// the same value getBalloonHeight returns there.
			map.setPadding(0, 0, 0, ((BaseTripMapActivity) getActivity()).getMapBottomPadding());
		}

		// The my-location layer is turned on only with fine location permission, which the Google
		// Maps API requires for it.
		if (PermissionUtils.hasPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION))
			map.setMyLocationEnabled(true);

		if (isClusteringEnabled())
		{
			final Context context = getContext();
			// With clustering, taps go to the cluster manager's handler below and then to
			// onItemClick; without it, this fragment's onMarkerClick gets them.
			clusterManager = new net.sharewire.googlemapsclustering.c_2<>(context, map);
			clusterManager.b = 18;
			final net.sharewire.googlemapsclustering.e<MapLayerType> iconGenerator = new net.sharewire.googlemapsclustering.e(context)
			{
				@Override
				public final BitmapDescriptor a(final net.sharewire.googlemapsclustering.b_2 item)
				{
					// Each clustered item is drawn with the icon stored on its MapLayerType.
					return ((MapLayerType) item).icon;
				}
			};
			final net.sharewire.googlemapsclustering.g.a_2 styleBuilder = new net.sharewire.googlemapsclustering.g.a_2(context);
			styleBuilder.a = ContextCompat.getColor(context, R.color.topBarBkgColor);
			styleBuilder.b = ContextCompat.getColor(context, R.color.topBarTextIconColor);
			iconGenerator.a(styleBuilder.a());
			net.sharewire.googlemapsclustering.h.a(iconGenerator);
			clusterManager.a.d = iconGenerator;
			// The cluster manager is the camera idle listener, so it reacts each time the camera
			// stops.
			map.setOnCameraIdleListener(clusterManager);
			clusterManager.a.e = new net.sharewire.googlemapsclustering.c_2.a_2()
			{
				@Override
				public final boolean a(final net.sharewire.googlemapsclustering.b_2 item)
				{
					return onItemClick((MapLayerType) item);
				}
			};
		}
		else
			map.setOnMarkerClickListener(this);
	}

	@Override
	public boolean onMarkerClick(final Marker marker)
	{
		// The first snippet field is the place id; for the snippet "123,4.0,7,-16776961,A" built
		// by createMarkerOptions this gives 123, and a snippet that is null or not numeric there
		// throws.
		final String[] title = marker.getSnippet().split(",");
		final MapAnnotation markerAdapter = new MapAnnotation(marker, Integer.valueOf(title[0]));

		// The activity is asked first, then the parent fragment, and its answer is returned; with
		// neither, true is returned, which under the Google Maps API consumes the tap and skips
		// the default camera move and info window.
		if (getActivity() instanceof BaseMapFragment.MapActivityListener)
		{
			return ((BaseMapFragment.MapActivityListener) getActivity()).onAnnotationSelected(markerAdapter.getUniqueID());
		}
		else
		{
			if (getParentFragment() instanceof BaseMapFragment.MapActivityListener)
			{
				return ((BaseMapFragment.MapActivityListener) getParentFragment()).onAnnotationSelected(markerAdapter.getUniqueID());
			}
		}

		return true;
	}

	public final void checkPlayServices()
	{
		// Without usable Play Services the screen shows a toast and leaves by a back press.
		if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getContext()) != ConnectionResult.SUCCESS)
		{
			ToastUtils.show(R.string.can_t_find_google_api, (BaseMtripActivity) getActivity());
			((BaseMtripActivity) getActivity()).onBackPressed();
		}
	}

	/**
	 * These default hooks do nothing, and isFollowingRoute reports false.
	 */
	@Override
	public void onLocationUpdated(android.location.Location curLocation2, String poiName, int minsToWalk, int minsToDrive, String imageUrl, boolean isMoving, int speedLimited, boolean shouldTurnOnMapTracking)
	{
	}

	public void onBearingChanged(float rotationProgress)
	{
	}

	public boolean isFollowingRoute()
	{
		return false;
	}

	public void onMapPaused()
	{
	}

	public void onMapResumed()
	{
	}

	public void moveCameraToStart()
	{
		// Nothing moves while there is no map or the activity is going away.
		if (mapView == null || isActivityGone())
		{
			return;
		}

		final Context context = getContext();
		final AppPreferences appSettings = AppPreferences.getInstance(getContext());
		AppSession.init(context);

		// Center on the guide region when requested, otherwise restore the last saved camera
		if (appSettings.getSecureBoolean(AppSession.accountKey(AppSession.guideId)) || AppPreferences.isResetGoogleMap(context))
		{
			final RegionBounds regionData = RegionBounds.loadSelectedGuide(DatabaseHelper.getInstance(getContext()));

			if (regionData == null)
				return;

			// A missing region or center leaves the camera where it is.
			final org.mapsforge.a.a.a_2 preferedCenter = regionData.getCenter();

			if (preferedCenter == null)
				return;

			((GoogleMtripMap) mapView).moveCamera(CameraUpdateFactory.newLatLngZoom(preferedCenter.j(), regionData.minZoom));
			AppSession.init(context);
			// Both flags are cleared after centering, so the region view is used once until a flag
			// is set again.
			appSettings.putSecureBoolean(AppSession.accountKey(AppSession.guideId), false);
			AppPreferences.setResetGoogleMap(false, context);
		}
		else
		{
			// With no saved position the camera is left as the map set it.
			if (!hasSavedPosition())
			{
				return;
			}

			final int zoom;
			final float latitude;
			final float longitude;

			AppSession.init(getContext());
			String guidePrefix = AppSession.getGuideKey(getContext());
			org.mapsforge.a.a.b_2 mapPosition = ((GoogleMtripMap) mapView).getMapPosition();

			if (mapPosition == null)
			{
				return;
			}

			// Saved values are read under guide-specific keys, each falling back to the map's
			// current position; with no saved zoom and a current zoom of 12 the camera stays at
			// 12.
			latitude = appSettings.getFloat(latitudeKey(guidePrefix), (float) mapPosition.a.getLatitude());
			longitude = appSettings.getFloat(longitudeKey(guidePrefix), (float) mapPosition.a.getLongitude());
			final int def = mapPosition.b;
			zoom = appSettings.getInt(zoomKey(guidePrefix), def);
			final LatLng center = new LatLng(latitude, longitude);
			((GoogleMtripMap) mapView).moveCamera(CameraUpdateFactory.newLatLngZoom(center, zoom));
		}
	}

	@Override
	public void onZoomChanged(final float newZoom)
	{
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();

		// Releases the caches and cancels any pending load, so no marker work outlives the view.
		if (iconCache != null)
		{
			iconCache.clear();
			iconCache = null;
		}

		this.balloonView = null;
		loadTask = TaskRunner.cancel(loadTask);
		mapView = null;
		mapData = null;
		selectedMarker = null;
	}

	/**
	 * Nothing to read before the map is shown; subclasses that take arguments read them here.
	 */
	@Override
	public boolean isMapInitialized()
	{
		// Always true by default, so the map is shown without waiting for arguments.
		return true;
	}

	/**
	 * The Google map comes from the layout and sets itself up in setupMap once it is ready, so
	 * the generic map steps have nothing to do here.
	 */
	@Override
	protected void setupMapUi()
	{
	}

	@Override
	protected void createMapView()
	{
	}

	@Override
	protected void onMapPrepare()
	{
	}

	/**
	 * Reloads the markers.
	 */
	@Override
	public void onMapUpdate()
	{
		// Each map update starts a new load, which makes any load still running stale.
		startLoading();
	}

	/**
	 * Prepares the overlays in the background before the region is shown; nothing by default.
	 */
	protected void prepareOverlays()
	{
	}

	//
	// hooks of the hosting screens
	//

	public void onFilterChanged(boolean filterNearby, boolean filterStoriesAndPhotos, boolean filterLocalActivities, boolean filterSightsAndLandmarks)
	{
	}

	public void onContentShown()
	{
	}

	public void onMapMoved(org.mapsforge.a.a.a_2 center)
	{
	}

	public void notifyListener()
	{
	}

	public boolean isTripMapEnabled()
	{
		return false;
	}

	public boolean isGoogleMap()
	{
		return true;
	}

	public boolean applySettings()
	{
		return false;
	}

	@Override
	public final Class getActivityClass()
	{
		return MapViewActivity.class;
	}

	@Override
	public boolean isInsideBoundaries(final int selectedPoiId)
	{
		// Always answers true at once; the place itself is loaded in the background by PoiLoader.
		TaskRunner.execute(new PoiLoader(this, selectedPoiId));

		return true;
	}

	public final boolean showPoi(final GeoPoint poi, final boolean animateToPoi)
	{
		if (isActivityGone() || poi == null)
			return false;

		// The previous selection is removed even when the new place then fails the location check.
		removeSelectedMarker();

		if (!MapUtils.isValidLocation(poi.getLocation()))
			return false;

		// Built through createMarkerOptions so its snippet and icon match the other markers.
		final MarkerOptions marker = createMarkerOptions(poi.id, poi.getLocation(), poi.subjectId, poi.markerColor, poi.markerIcon);
		selectedMarker = ((GoogleMtripMap) mapView).addMarker(marker);

		selectedMarker.showInfoWindow();

		showBalloon(poi);

		// With animateToPoi the camera jumps to the place at zoom 17.
		if (animateToPoi)
		{
			((GoogleMtripMap) mapView).moveCamera(CameraUpdateFactory.newLatLngZoom(poi.j(), 17f));
		}

		return true;
	}

	public final void showItemAt(final int pos, final ArrayList items)
	{
		// An empty list does nothing.
		if (StringUtils.isEmpty(items))
			return;

		// The points map holds org.mapsforge.a.a.a_2 items and only moves the camera; an index out
		// of range falls back to the first item, so pos 5 of 3 items uses item 0.
		if (this instanceof PointsMapFragment)
		{
			GoogleMtripMap map = (GoogleMtripMap) mapView;
			org.mapsforge.a.a.a_2 poi;

			if (StringUtils.isValidIndex(pos, items))
			{
				poi = (org.mapsforge.a.a.a_2) items.get(pos);
			}
			else
			{
				poi = (org.mapsforge.a.a.a_2) items.get(0);
			}

			// The camera animates to zoom 17 only when h() holds for the item.
			if (poi != null && poi.h())
			{
				map.animateCamera(CameraUpdateFactory.newLatLngZoom(poi.j(), 17f));
			}
		}
		else
		{
			// Other subclasses hold Poi items, shown as the selected marker with balloon and
			// camera move through showPoi.
			final Poi poi;

			if (StringUtils.isValidIndex(pos, items))
			{
				poi = (Poi) items.get(pos);
			}
			else
			{
				poi = (Poi) items.get(0);
			}

			showPoi(new GeoPoint(poi), true);
		}
	}

	public final org.mapsforge.a.a.a_2 getCameraCenter()
	{
		LatLng center = ((GoogleMtripMap) mapView).googleMap.getCameraPosition().target;
		return new org.mapsforge.a.a.a_2(center);
	}

	public final int getCameraZoom()
	{
		// The zoom is cut to a whole number, so 14.7 gives 14.
		return (int) ((GoogleMtripMap) mapView).googleMap.getCameraPosition().zoom;
	}

	public void zoomToData(final int padding)
	{
		// A map without region bounds leaves the camera unchanged.
		RegionBounds mapData = ((GoogleMtripMap) mapView).regionBounds;

		if (mapData == null)
			return;

		// padding is in pixels and keeps the whole region inside the view's edges.
		final LatLngBounds latLngBounds = mapData.toLatLngBounds();
		((GoogleMtripMap) mapView).animateCamera(CameraUpdateFactory.newLatLngBounds(latLngBounds, padding));
	}

	protected final void removeSelectedMarker()
	{
		if (selectedMarker != null)
		{
			selectedMarker.remove();
			selectedMarker = null;
		}
	}

	protected final MarkerOptions createMarkerOptions(final int id, final Location location, final int subjectId, final int iconColor, final String iconText)
	{
		MarkerOptions options = new MarkerOptions()
			.position(new LatLng(location.getLatitude(), location.getLongitude()))
			.icon(getCachedIcon(subjectId, iconColor, iconText, ""))
			.snippet(id + ",4.0," + subjectId + "," + iconColor + "," + iconText)
			.title("")
			.infoWindowAnchor(0.5f, 1f);

		return options;
	}

	protected final BitmapDescriptor getCachedIcon(final int subjectId, final int iconColor, final String iconText, final String extra)
	{
		int index = iconCache.indexOfKey(subjectId);

		if (index < 0)
		{
			final BitmapDescriptor icon = BitmapDescriptorFactory.fromBitmap(createIcon(subjectId, iconColor, iconText));
			iconCache.put(subjectId, icon);
			return icon;
		}
		else
		{
			return iconCache.get(subjectId);
		}
	}

	protected void registerMapListener()
	{
		((GoogleMtripMap) mapView).addMapReadyCallback(new MarkerMapReadyListener(this));
	}

	protected void resetBalloonPadding()
	{
		((GoogleMtripMap) mapView).googleMap.setPadding(0, 0, 0, 0);

		if (balloonView != null)
			balloonView.setVisibility(View.GONE);
	}

	protected boolean onItemClick(MapLayerType item)
	{
		// A null item or empty snippet is consumed with no balloon.
		if (item == null || StringUtils.isEmpty(item.snippet))
			return true;

		if (balloonView != null)
		{
			// With a balloon the place is read from the database on the calling thread and false
			// is returned; without one the tap is consumed.
			final int selectedPoiId = Integer.valueOf(item.snippet.split(",")[0]);
			final GeoPoint poi = PoiQueries.loadPoiDetail(selectedPoiId, false, DatabaseHelper.getInstance(getContext()));
			showBalloon(poi);
			return false;
		}

		return true;
	}

	public boolean isNavigating()
	{
		return false;
	}

	protected void showBalloon(GeoPoint poi)
	{
		if (balloonView == null)
			return;

		final Context context = getContext();
		Typeface typeface = FontUtils.getIconTypeface(context);
		// Binds the place, loads its photo only when non-null, wires the balloon tap to the
		// details and directionTV to directions, then pads the map by the balloon height.
		MarkerViewFactory.bindBalloon(poi, typeface, balloonView);

		if (poi != null)
			ImageLoader.loadFromSourceDir(poi.imageName, poi.imageUrl, (ImageView) balloonView.findViewById(R.id.photoIV));

		balloonView.setOnClickListener(new ActionClickListener(this, poi));
		balloonView.findViewById(R.id.directionTV).setOnClickListener(new OptionClickListener(this, poi));

		ViewUtils.show(balloonView);

		final int height = getBalloonHeight();
		((GoogleMtripMap) mapView).googleMap.setPadding(0, 0, 0, height);
	}

	protected int getBalloonHeight()
	{
		// Trip map screens use the activity's padding; otherwise the larger of 80 dp plus 30 px
		// and the measured balloon plus 30 px, so with 80 dp at 160 px and a 250 px balloon it is
		// 280.
		if (getActivity() instanceof BaseTripMapActivity)
		{
			return ((BaseTripMapActivity) getActivity()).getMapBottomPadding();
		}

		int height = (int) CursorUtils.dpToPx(80, getResources().getDisplayMetrics()) + 30;

		if (balloonView != null)
		{
			height = Math.max(height, balloonView.getMeasuredHeight() + 30);
		}

		return height;
	}

	protected final RegionBounds getMapData()
	{
		if (mapData == null)
		{
			// Loaded once on first use and kept until onDestroy.
			mapData = RegionBounds.loadSelectedGuide(DatabaseHelper.getInstance(getContext()));
		}

		return mapData;
	}

	protected final void startLoading()
	{
		// Only the latest load may deliver, so any earlier one is cancelled first; one that has
		// already computed is dropped when its result arrives.
		loadTask = TaskRunner.cancel(loadTask);
		// Each load keeps its own number; if load 1 finishes after load 2 has started, 1 no longer
		// equals loadCount and its result is dropped.
		final int load = ++loadCount;

		loadTask = TaskRunner.submit(new BackgroundTask()
		{
			@Override
			public final void onResult(final Object result)
			{
				final Object[] results = (Object[]) result;

				// Results are dropped when the fragment is finishing, the load returned null or a
				// later load started.
				if (!isActivityGone() && results != null && load == loadCount)
				{
					onDataLoaded(results);
				}
			}

			@Override
			public final void onPrepare()
			{
				// The subclass's onLoadFailed hook runs from onPrepare.
				onLoadFailed();
			}

			@Override
			public final Object compute()
				throws Exception
			{
				// The subclass must return an Object[] or null, since onResult casts the result to
				// Object[].
				return loadDataInBackground();
			}
		});
	}

	protected final void addMarkers(final ArrayList<MarkerOptions> markerOptions, final Database database)
	{
		// Adds every place in the map's bounds and ignores the returned ids.
		buildMarkers(markerOptions, false, database);
	}

	/**
	 * Returns the POI ids only when buildExtra is set, and then takes the favorites alone, otherwise
	 * null. On any exception it returns null, and futureMarkers may already hold some markers. Icons
	 * here are built per POI and bypass iconCache.
	 */
	protected final ArrayList<Integer> buildMarkers(final ArrayList<MarkerOptions> futureMarkers, final boolean buildExtra,
													final Database database)
	{
		// create markers
		try
		{
			final ArrayList<Integer> locMapIds = buildExtra ? new ArrayList() : null;

			// Places are taken from the map's regionBounds, one new icon bitmap per place.
			for (Poi poi : Poi.queryInBounds(((GoogleMtripMap) mapView).regionBounds, database))
			{
				// The ids go to the exploration map, which names them favoriteIds and adds the
				// subjects' other places itself (or none with SHOW_FAVORITE).
				if (buildExtra && !poi.isFavorite)
					continue;

				Bitmap icon = drawableToBitmap(MarkerViewFactory.createMarkerDrawable(poi.markerColor, poi.markerIcon, null, getContext()));
				MarkerOptions markerOptions = poi.createMarkerOptions(BitmapDescriptorFactory.fromBitmap(icon), false);
				futureMarkers.add(markerOptions);

				if (buildExtra)
				{
					locMapIds.add(poi.id);
				}
			}

			return locMapIds;
		}
		catch (final Exception e)
		{
			ErrorLogger.log(e, false);
		}

		return null;
	}

	public static Bitmap drawableToBitmap(Drawable drawable)
	{
		if (drawable instanceof BitmapDrawable)
		{
			// A BitmapDrawable gives back its own bitmap; any other drawable is drawn at its
			// intrinsic size, which must be positive for createBitmap.
			return ((BitmapDrawable) drawable).getBitmap();
		}

		// Create a Bitmap with the same dimensions
		Bitmap bitmap =Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(),
										   Bitmap.Config.ARGB_8888);

		// Create a Canvas and draw the Drawable on it
		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
		drawable.draw(canvas);

		return bitmap;
	}

	/**
	 * The view drawn into a bitmap of its measured size.
	 */
	public static Bitmap drawableToBitmap(View view)
	{
		return MapUtils.renderView(view, view.getContext());
	}

	// Called by the map ready callback once the Google map is available
	void onGoogleMapReady(final GoogleMap map)
	{
		// Once the map is ready, map taps go to MarkerMapClickListener and the map data starts
		// loading in the background.
		map.setOnMapClickListener(new MarkerMapClickListener(this));
		TaskRunner.execute(new MapDataLoader(this));
	}

	static void onMapReady(final MarkerMapFragment fragment, final GoogleMap map)
	{
		fragment.onGoogleMapReady(map);
	}

	/**
	 * Static entries that let the click listeners of this package reach the fragment's methods.
	 */
	static void onActionClick(final MarkerMapFragment fragment, final GeoPoint poi)
	{
		fragment.openPoiDetails(poi);
	}

	static void onOptionClick(final MarkerMapFragment fragment, final GeoPoint poi)
	{
		fragment.openDirections(poi);
	}

	void openPoiDetails(final GeoPoint poi)
	{
		// The balloon is closed and the padding reset even when there is no place; mode 11000 is
		// passed to the details dialog as given.
		resetBalloonPadding();
		if (poi != null)
			PoiDialogFragment.showPoiDialogByMode(11000, poi.id, poi.subjectId, false, 0, getChildFragmentManager());
	}

	void openDirections(final GeoPoint poi)
	{
		if (poi != null)
		{
			final BaseMtripActivity activity = (BaseMtripActivity) getActivity();
			// The route runs from the cached fresh location to the place and opens as a URL.
			Navigator.openUrl(PoiQueries.buildRouteUrl(LocationCache.getInstance().getFreshLocation(), poi), activity);
		}
	}

	public final void moveCamera(final CameraUpdate update)
	{
		((GoogleMtripMap) mapView).moveCamera(update);
	}

	protected boolean isClusteringEnabled()
	{
		// Clustering is on unless a subclass turns it off.
		return true;
	}

	protected abstract void onLoadFailed();

	protected abstract Object[] loadDataInBackground();

	protected Bitmap createIcon(final int subjectId, final int iconColor, final String iconText)
	{
		// Returns null unless a subclass draws the icons that getCachedIcon caches.
		return null;
	}

	protected abstract void onDataLoaded(final Object[] results);

	protected final BitmapDescriptor getIconFor(Poi poi)
	{
		return getCachedIcon(poi.subjectId, poi.markerColor, poi.markerIcon, "");
	}

	protected GoogleMap.InfoWindowAdapter createInfoWindowAdapter()
	{
		final GoogleMap.InfoWindowAdapter adapter = new GoogleMap.InfoWindowAdapter()
		{
			@SuppressLint("InflateParams")
			@Override
			public final View getInfoWindow(Marker marker)
			{
				try
				{
					//00,  01,    02,       03,        04
					// poiId,rating,subjectId,iconColor,iconText
					String data = marker.getSnippet();
					// Fields are poiId, rating, subjectId, iconColor and iconText; index 3 is
					// parsed as a color int and index 1 as the rating.
					String[] dataArray = data.split(",");

					if (infoView == null)
						infoView = LayoutInflater.from(getContext()).inflate(R.layout.custom_balloon_overlay_osm, null);

					infoView.findViewById(R.id.iconSubject1BkgLL).setBackgroundColor(Integer.parseInt(dataArray[3]));
					TextView iconSubject1TV = (TextView) infoView.findViewById(R.id.iconSubject1ITV);
					iconSubject1TV.setTypeface(FontUtils.getIconTypeface(getContext()));
					iconSubject1TV.setText(dataArray[4]);

					TextView titleTV = (TextView) infoView.findViewById(R.id.balloon_item_title);
					String title = marker.getTitle();
					titleTV.setText(title);

					RatingTextView ratingRB = (RatingTextView) infoView.findViewById(R.id.poiRatingBarRB);
					float rating = Float.parseFloat(dataArray[1]);
					ratingRB.setRating(rating);

					return infoView;
				}
				catch (Exception e)
				{
					// On any parse or view failure null is returned, so Google Maps falls back to
					// getInfoContents, which also returns null, and then to its default window.
					ErrorLogger.log(e, false);
				}

				return null;
			}

			View infoView;

			@Override
			public final View getInfoContents(Marker marker)
			{
				return null;
			}
		};

		return adapter;
	}
}
