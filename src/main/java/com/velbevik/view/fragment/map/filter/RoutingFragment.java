/*
 * Shows a route to the end point given in the fragment arguments, with a paged gallery of turn
 * advices, an estimated time and a balloon for the selected annotation. centerOnTarget and
 * onMapStateChanged clear the map and call calculateRoute. calculateRoute either starts a
 * background calculation from the stored start point, or asks for a location with code 786 and
 * lets onLocationFound calculate. Results arrive in routeCallback, which posts a RouteUpdateTask
 * to the UI thread and, unless the user has paged the gallery, a FitRouteTask to the map thread.
 * onPause saves the shown advice index and initMode reads it back, so the gallery can reopen on
 * the same advice.
 */
package com.velbevik.view.fragment.map.filter;

import android.content.Context;
import android.graphics.Typeface;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.velbevik.Navigator;
import com.velbevik.database.DatabaseHelper;
import com.velbevik.database.PoiQueries;
import com.velbevik.guide.GeoPoint;
import com.velbevik.guide.Poi;
import com.velbevik.enums.MapMode;
import com.velbevik.navigation.routing.RouteCalculator;
import com.velbevik.osm.bounds.RegionBounds;
import com.velbevik.osm.views.marker.MarkerViewFactory;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.ErrorLogger;
import com.velbevik.tools.FontUtils;
import com.velbevik.tools.ToastUtils;
import com.velbevik.tools.ViewUtils;
import com.velbevik.view.BaseMtripActivity;
import androidx.viewpager.widget.PagerAdapter;
import com.velbevik.view.component.BannerGallery;
import com.velbevik.view.fragment.detail.PoiDialogFragment;
import com.velbevik.view.fragment.map.BaseMapFragment;
import com.velbevik.view.fragment.map.GalleryHelper;
import com.velbevik.view.fragment.route.RouteModeFragment;
import com.velbevik.view.fragment.route.RouteModeSelection;
import com.runawaytrips.guides.alicante.R;
import com.skobbler.ngx.SKCoordinate;
import com.skobbler.ngx.map.SKAnnotation;
import com.skobbler.ngx.map.SKMapSurfaceView;
import com.skobbler.ngx.routing.SKRouteAdvice;
import com.skobbler.ngx.routing.SKRouteListener;
import com.skobbler.ngx.routing.SKRouteManager;

import java.util.ArrayList;
import java.util.List;

public class RoutingFragment extends MapWithBalloonFragment implements RouteModeSelection.RouteModeListener {
	
	/**
	 * gallery, timeView and infoView are package-visible because RouteUpdateTask writes to them;
	 * they are null before setupBalloonLayout and after onDestroy.
	 */
	BannerGallery 					gallery;
	TextView						timeView;
	private TextView				titleView;
	View 							infoView;

    SKAnnotation 					selectedAnnotation2;
	
	/**
	 * Read from the KRC argument in onCreate, and -1 when there are no arguments; centerOnTarget
	 * picks the title from it.
	 */
	private int routeCode;

	private SKCoordinate 			selectedPosition;
	/**
	 * Incremented by RouteUpdateTask each time an update reaches the gallery.
	 */
	public int updateCount;

	/**
	 * Set lazily in calculateRoute; onDestroy releases it and sets it to null.
	 */
	RouteCalculator routeCalculator;

	public final boolean isRouteMode() {
		return true;
	}
	
	@Override
	public void onPause() {
		if (gallery != null) {
			// Stores the advice currently shown so initMode can restore it; openExploration stores
			// -1 instead, so nothing is restored.
			AppPreferences.setCurrentDirection(gallery.getSelectedItemPosition(), getContext());
		}
		super.onPause();
	}

	@Override
	public final int getLayoutId() {
		return R.layout.map_view_sk_routing_new;
	}

	public final Class getFragmentClass() {
		return MapWithBalloonFragment.class;
	}

	@Override
	public final BaseMapFragment.MapAsyncTask createLoadTask(RegionBounds boundingBox,
			boolean firstTime, boolean cache, boolean expand,
			boolean fitBoundingBox) {
		// Routing mode loads nothing in the background; the task returns null.
		return new BaseMapFragment.MapAsyncTask(boundingBox, firstTime, cache) {
			@Override
			protected final Object doInBackground(Object[] params) {
				return null;
			}
		};
	}

	@Override
	public final void openExploration() {
		AppPreferences.setCurrentDirection(-1, getContext());
		Navigator.openMode(MapMode.EXPLORATION, true, true, (BaseMtripActivity) getActivity());
	}

    @Override
    public final String getScreenName() {
    	return "Map-Routing";
    }

    @Override
    public final void onRouteModeSelected(int routeMode) {
    	calculateRoute();
    }

    @Override
    public final void clearRouting() {
        // The host's Cancel takes the drawn route off the map.
        if (routeCalculator != null) {
            routeCalculator.reset();
        }
    }
    
	/**
	 * Calculates from the stored start point when it is valid. Otherwise it requests a location
	 * with code 786, and onLocationFound calculates from the received fix. The calculator is
	 * created once and reset before each calculation.
	 */
	private void calculateRoute() {
		if (isActivityGone()) {
			return;
		}
		if (routeCalculator == null) {
			// Requires mapView to be set; onMapStateChanged returns early when it is null.
			routeCalculator = new RouteCalculator(mapView.getMapSurfaceView());
		}
		routeCalculator.reset();
		
		org.mapsforge.a.a.a_2 start = getStartPoint();
		if (!start.h()) {
			// 786 must match the case handled in onLocationFound.
			requestLocation(786, true, true);
			return;
		}
		new Thread(new StartRouteTask(this)).start();
	}

	final org.mapsforge.a.a.a_2 getStartPoint() {
		// The KGS and KGE arguments are strings passed to the a_2 constructor; getArguments() must
		// not be null here.
		return new org.mapsforge.a.a.a_2(getArguments().getString("KGS"));
	}

	final org.mapsforge.a.a.a_2 getEndPoint() {
		return new org.mapsforge.a.a.a_2(getArguments().getString("KGE"));
	}

	@Override
	public final void onLocationFound(int locationCode, Location location) {
		// The base class handles the location first; only code 786, requested by calculateRoute,
		// starts a calculation here.
		super.onLocationFound(locationCode, location);
		switch (locationCode) {
		case 786:
			if (isActivityGone()) {
				return;
			}
			if (routeCalculator != null) {
				// Calculates from the received fix instead of the stored start, with the route
				// mode preference defaulting to 1; nothing happens once the calculator has been
				// released.
				routeCalculator.calculate(getContext(), new org.mapsforge.a.a.a_2(location), getEndPoint(),  DatabaseHelper.getInstance(getContext()),
						preferences.getInt("KEY_ROUTE_MODE", 1),  routeCallback);
			}
			break;

		default:
			break;
		}
	}
    
    @Override
    public void onAnnotationSelected(SKAnnotation annotation) {
		try {
			// Position and annotation are stored before the detail lookup, so openSelectedPoi can
			// still use the annotation when no details are found and no balloon appears.
			selectedPosition = annotation.getLocation();
			selectedAnnotation2 = annotation;
			GeoPoint poi = PoiQueries.loadPoiDetail(annotation.getUniqueID(), false, 
					DatabaseHelper.getInstance(getContext()));
			if (poi == null) {
				return;
			}
			
			Typeface typeface = FontUtils.getTypeface(getContext());
			MarkerViewFactory.bindBalloon(poi, typeface, calloutView.getRootView());

	        calloutView.showAtLocation(selectedPosition, true);
		} catch (Exception e) {
			ErrorLogger.log(e, false);
		}
    }

    RouteCalculator.RouteCalcListener routeCallback = new RouteCalculator.RouteCalcListener() {

		@Override
		public final void onRouteCalculated(List<SKRouteAdvice> advices, int durationMinutes) {
			// View changes are posted with runOnUiThread; the lambda checks gallery again because
			// onDestroy sets it to null and may run before the post.
			if (isActivityGone() || gallery == null) {
				return;
			}
			if (advices == null || advices.isEmpty()) {
				runOnUiThread(() -> {
					if (gallery != null) {
						gallery.setAdapter(null);
					}
				});
				return;
			}
			
			runOnUiThread(new RouteUpdateTask(RoutingFragment.this, durationMinutes, advices));
			// FitRouteTask runs on the map thread; it is skipped once onPageSelected has set the
			// flag to true.
			if (!preferences.getBoolean("KEY_ROUTE_MODIFY_BY_USER", false)) {
				mapView.runOnMapThread(new FitRouteTask(this, advices));
			}
		}

		@Override
		public final void onRouteFailed(SKRouteListener.SKRoutingErrorCode errorCode) {
			// Both branches use the same message; for any code other than NO_RESULTS_FOUND, the
			// error code is appended in parentheses.
			ToastUtils.show((
					errorCode == SKRouteListener.SKRoutingErrorCode.NO_RESULTS_FOUND ? 
							getString(R.string.We_cannot_calculate_the_routing_between_the_specified_locations) :
							getString(R.string.We_cannot_calculate_the_routing_between_the_specified_locations) + " (" + errorCode + ")"), getActivity());
		}
	};
	/**
	 * The advice to reopen on the next update: initMode fills it from preferences, and
	 * RouteUpdateTask applies it and resets it to -1.
	 */
	int selectedAdviceIndex;
	ViewPager.OnPageChangeListener pageListener = new ViewPager.OnPageChangeListener() {

		@Override
		public final void onPageSelected(int position) {
			// Paging past the first advice marks the route view as user-modified, which stops
			// onRouteCalculated from refitting the map.
			if (position > 0) {
				preferences.putBoolean("KEY_ROUTE_MODIFY_BY_USER", true);
			}
			AdviceAdapter adapter = (AdviceAdapter) gallery.getAdapter();
			if (adapter == null) {
				return;
			}
			SKRouteAdvice advice = adapter.getAdvice(position);
			if (advice != null) {
				SKCoordinate adviceCoordinate = advice.getAdvicePosition();
				
				mapView.addAnnotation(ViewUtils.createAnnotation(-2147483647, 
						adviceCoordinate.getLatitude(),
						adviceCoordinate.getLongitude(), getContext()));
				List coordinates = new ArrayList<>();
				
				// Bottom room for the gallery, never under 80 + 80: a gallery measured at 200 px
				// gives 280, and an unmeasured one at 0 gives 160.
				int padding = Math.max(gallery.getMeasuredHeight(), 80)
						+ 80;
				// The first advice is framed together with the start point; any later advice is
				// framed with the advice before it, so page 3 is framed with page 2.
				if (position == 0) {
					coordinates.add(getStartPoint());
					coordinates.add(adviceCoordinate);
					zoomToBox(RegionBounds.boundsOfCoordinates(coordinates),
							padding, padding);
				} else if (position > 0) {
					int i = position - 1;
					if (i >= 0) {
						coordinates.add(adviceCoordinate);
						coordinates.add(adapter.getAdvice(i).getAdvicePosition());
						zoomToBox(RegionBounds.boundsOfCoordinates(coordinates),
								padding, padding);
					}
				}
			}
		}

		@Override
		public final void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		@Override
		public final void onPageScrollStateChanged(int arg0) {

		}
	};
	public final class AdviceAdapter extends PagerAdapter {

		final List<SKRouteAdvice> advices;

		AdviceAdapter(List<SKRouteAdvice> coordinates) {
			advices = coordinates;
		}

		public final SKRouteAdvice getAdvice(int position) {
			return advices.get(position);
		}

		@Override
		public final int getCount() {
			return advices.size();
		}

		@Override
		public final Object instantiateItem(ViewGroup parent, int position) {
			// Each page is the root view of an AdviceItemHolder bound to this advice, the full
			// list, its position and the start point.
			return new MapRoutingFragment.AdviceItemHolder(parent).bindAdvice(advices.get(position),
					advices, position, getStartPoint(), getContext()).rootView;
		}

		@Override
		public final void destroyItem(ViewGroup parent, int position, Object object) {
			// Pages must be LinearLayouts, because the object returned by instantiateItem is cast
			// here.
			parent.removeView((LinearLayout) object);
		}

		@Override
		public final boolean isViewFromObject(View view, Object object) {
			// The identity test works because instantiateItem returns the page view itself as its
			// key.
			return view == object;
		}

	}
	
	@Override
	public final boolean initMode() {
		// Restores the index saved by onPause or openExploration; RouteUpdateTask uses it on the
		// first finished update.
		selectedAdviceIndex = AppPreferences.getCurrentDirection(getContext());
		return true;
	}

	@Override
	public final void centerOnTarget() {
		// Only codes 785 and 774 get a title; any other value, including the default -1, clears
		// it. titleView must already be set by setupBalloonLayout.
		if (routeCode == 785) {
			titleView.setText(getString(R.string.Ship));
		} else if (routeCode == 774) {
			titleView.setText(getString(R.string.Saved_location));
		} else {
			titleView.setText("");
		}
		gallery.setVisibility(View.VISIBLE);
		infoView.setVisibility(View.VISIBLE);

		// With the search and clear flags set, the map is wiped and calculateRoute runs.
		onMapStateChanged(true, true, false, false);
        calloutView.setCustomView(overlayView);
	}
	
    @Override
    public final void onMapStateChanged(boolean searchNearby,
    		boolean clearMap, boolean zoomedIn, boolean animation) {
        // Cannot update the annotations until the map is set up
        if (mapView == null) {
            return;
        }

        SKMapSurfaceView mapView = this.mapView.getMapSurfaceView();
        // clearMap removes the fragment's annotations and every annotation and custom POI on the
        // surface; this.mapView.clearAnnotations runs in both cases.
        if (clearMap) {
            // Clear to get a clean start
            clearAnnotations();
            mapView.deleteAllAnnotationsAndCustomPOIs();
        }
        
        try {
        	this.mapView.clearAnnotations();
			calculateRoute();

            // The callout moves back to the stored selection only when it is already visible.
            if (calloutView != null && calloutView.getVisibility() == View.VISIBLE &&
            		selectedPosition != null) {
            	calloutView.showAtLocation(selectedPosition, true);
            }
		} catch (Exception e) {
			ErrorLogger.log(e, false);
		}
    }

	@Override
	public final void setupBalloonLayout(View customBalloonView) {
		FragmentManager fragmentManager = getChildFragmentManager();
		// The tag check stops the route mode fragment from being added a second time when this
		// layout is set up again.
		if (fragmentManager.findFragmentByTag("route_mode_container") == null) {
			RouteModeFragment routeModeFragment = new RouteModeFragment();
			fragmentManager.beginTransaction().add(R.id.routeModeContainer, routeModeFragment, "route_mode_container").commit();
		}
		titleView = (TextView) customBalloonView.findViewById(R.id.destinationFinalTV);
		timeView =(TextView) customBalloonView.findViewById(R.id.estimatedTime);
		infoView = customBalloonView.findViewById(R.id.destinationInfoLL);
		// Stays invisible until centerOnTarget or a route update shows it.
		infoView.setVisibility(View.INVISIBLE);
		gallery = customBalloonView.findViewById(R.id.directionBannerGallery1);
		// The view that styleBanner returns replaces the one found by ID and carries pageListener.
		gallery = GalleryHelper.styleBanner(gallery,
                pageListener,
				true);
		// Swallows clicks on the balloon layout
		customBalloonView.setOnClickListener(v -> { });
		
		/*
		 * Overlay view for the balloon
		 */
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		overlayView = inflater.inflate(R.layout.custom_balloon_overlay_osm, null);
		overlayView.findViewById(R.id.arrowBalloon1).setVisibility(View.GONE);
        overlayView.findViewById(R.id.mainViewBubble).setOnClickListener(new AncillaryInfo(this));
	}

    @Override 
    public void onDestroy() {
        super.onDestroy();
        if (routeCalculator != null) {
        	routeCalculator.release();
        	routeCalculator = null;
        }
        
        // Once gallery is null, RouteUpdateTask and FitRouteTask runs posted earlier return before
        // they use it.
        routeCallback = null;
        if (gallery != null) {
        	gallery.setAdapter(null);
        	gallery = null;
        }
        
        selectedAnnotation2 = null;
        infoView = null;
        timeView = null;
        titleView = null;
        overlayView = null;
        pageListener = null;
        // Clears the listener on the shared SKRouteManager instance.
        SKRouteManager.getInstance().setRouteListener(null);
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        routeCode = (arguments != null) ? arguments.getInt("KRC", -1) : -1;
	}
	
	@Override
	public final void onZoomLevelChanged(int padding) {
		if (mapView == null || gallery == null) {
			return;
		}

		// The incoming padding is ignored; the base class gets the gallery-based value, so a
		// gallery measured at 120 px gives 200.
		int bottomBoxPadding = Math.max(gallery.getMeasuredHeight(), 80)
				+ 80;
		super.onZoomLevelChanged(bottomBoxPadding);
	}

	/**
	 * Fits the map to the whole route, keeping it clear of the advice gallery.
	 */
	final class FitRouteTask implements Runnable {

		private final List<SKRouteAdvice> advices;

		FitRouteTask(RouteCalculator.RouteCalcListener listener, List<SKRouteAdvice> advices) {
			this.advices = advices;
		}

		@Override
		public void run() {
			if (gallery == null) {
				return;
			}
			// Uses the same padding rule as onPageSelected; the box covers the advices together
			// with the start and end points.
			int padding = Math.max(gallery.getMeasuredHeight(), 80) + 80;
			zoomToBox(RegionBounds.boundsOfRoute(advices, getStartPoint(), getEndPoint()), padding, padding);
		}
	}

	/**
	 * Calculates the route between the start and end points given in the arguments.
	 */
	static void calculateRouteFromStart(RoutingFragment fragment) {
		RouteCalculator calculator = fragment.routeCalculator;
		// Does nothing once onDestroy has released the calculator.
		if (calculator != null) {
			calculator.calculate(fragment.getContext(), fragment.getStartPoint(), fragment.getEndPoint(),
					DatabaseHelper.getInstance(fragment.getContext()),
					fragment.preferences.getInt("KEY_ROUTE_MODE", 1), fragment.routeCallback);
		}
	}

	/**
	 * Opens the details of the selected annotation, or hides the callout when nothing is selected.
	 */
	static void openSelectedPoi(RoutingFragment fragment) {
		SKAnnotation annotation = fragment.selectedAnnotation2;
		if (annotation == null) {
			fragment.calloutView.setVisibility(View.GONE);
			return;
		}
		// Both the ID and the POI type come from the selected annotation's unique ID; 11000 and
		// the other arguments go unchanged to showPoiDialogByMode.
		PoiDialogFragment.showPoiDialogByMode(11000, annotation.getUniqueID(),
				Poi.getType(fragment.selectedAnnotation2.getUniqueID(), DatabaseHelper.getInstance(fragment.getContext())),
				false, 0, fragment.getChildFragmentManager());
	}
}
