/*
 * Refreshes the routing screen from one finished calculation. It first reports any fresh cached
 * location to the positioner, then removes the previous advice marker. It then fills the time
 * label and the advice gallery and marks the advice being shown. The advice shown is
 * fragment.selectedAdviceIndex when that index fits the new list, and otherwise the first advice.
 * A finished update then sets the index to -1.
 */
package com.velbevik.view.fragment.map.filter;

import android.location.Location;
import android.view.View;

import com.velbevik.location.LocationCache;
import com.velbevik.tools.DateFormatUtils;
import com.velbevik.tools.ViewUtils;
import com.skobbler.ngx.SKCoordinate;
import com.skobbler.ngx.map.SKMapSurfaceView;
import com.skobbler.ngx.positioner.SKPosition;
import com.skobbler.ngx.positioner.SKPositionerManager;
import com.skobbler.ngx.routing.SKRouteAdvice;

import java.util.List;

/**
 * Applies calculated route advices to the fragment's time label, gallery and advice marker.
 * onRouteCalculated posts it with runOnUiThread.
 */
final class RouteUpdateTask implements Runnable {

	/**
	 * Treated as a list of SKRouteAdvice; items are cast when they are read.
	 */
	private final List advices;
	private final RoutingFragment fragment;
	private final int durationMinutes;
	

	@Override
	public final void run() {
		RoutingFragment fragment = this.fragment;
		int durationMinutes = this.durationMinutes;
		List advices = this.advices;
		Location current = LocationCache.getInstance().getFreshLocation();
		
		if (current != null) {
			SKPositionerManager.getInstance().reportNewGPSPosition(new SKPosition(current));
		}

		SKMapSurfaceView mapView = fragment.mapView.getMapSurfaceView();
		// The advice marker always uses the ID -2147483647, here and in RoutingFragment, so
		// deleting that ID removes the previous update's marker; this happens even when the early
		// return below is taken.
		mapView.deleteAnnotation(-2147483647);
		if (fragment.gallery == null || fragment.isActivityGone()) {
			return;
		}
        
        fragment.gallery.setVisibility(View.VISIBLE);
        fragment.infoView.setVisibility(View.VISIBLE);

    	// Durations above 90 minutes leave the label empty; 95 shows nothing, while 90 is
    	// formatted.
    	if (durationMinutes > 90) {
    		fragment.timeView.setText("");
    	} else {
    		fragment.timeView.setText(DateFormatUtils.formatDuration(durationMinutes, true, fragment.getContext()));
    	}
		
        ++fragment.updateCount;
		if (advices != null && !advices.isEmpty()) {
			
			fragment.gallery.setAdapter(fragment.new AdviceAdapter(advices));
			// The count check keeps the restored index inside the new list: with 3 advices an
			// index of 3 falls through to the first advice.
			if (fragment.selectedAdviceIndex >= 0
					&& fragment.gallery.getAdapter() != null && fragment.gallery.getAdapter().getCount() > fragment.selectedAdviceIndex) {
				fragment.gallery.setCurrentItem(fragment.selectedAdviceIndex);
				SKRouteAdvice advice = (SKRouteAdvice) advices.get(fragment.selectedAdviceIndex);
				if (advice != null) {
					SKCoordinate adviceCoordinate = advice.getAdvicePosition();
					fragment.mapView.addAnnotation(ViewUtils.createAnnotation(-2147483647, 
							adviceCoordinate.getLatitude(), 
							adviceCoordinate.getLongitude(),
							fragment.getContext()));
				} 
			} else {
				SKRouteAdvice advice = (SKRouteAdvice) advices.get(0);
				if (advice != null) {
					SKCoordinate adviceCoordinate = advice.getAdvicePosition();
					fragment.mapView.addAnnotation(ViewUtils.createAnnotation(-2147483647, 
							adviceCoordinate.getLatitude(), 
							adviceCoordinate.getLongitude(),
							fragment.getContext()));
					
					fragment.gallery.setCurrentItem(0);
				}
			}
		} else {
			fragment.gallery.setAdapter(null);
		}
		// Only an update that gets this far clears the restored index; the early return above
		// leaves it for the next run.
		fragment.selectedAdviceIndex = -1;
	}

	public RouteUpdateTask(RoutingFragment fragment, int duration, List advices) {
		this.fragment = fragment;
		this.durationMinutes = duration;
		this.advices = advices;
	}
}
