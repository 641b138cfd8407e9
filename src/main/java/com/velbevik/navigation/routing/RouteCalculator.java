package com.velbevik.navigation.routing;

import android.content.Context;

import com.skobbler.ngx.SKCoordinate;
import com.skobbler.ngx.map.SKMapSurfaceView;
import com.skobbler.ngx.map.SKPolyline;
import com.skobbler.ngx.routing.SKRouteAdvice;
import com.skobbler.ngx.routing.SKRouteListener;
import com.velbevik.database.Database;
import com.velbevik.guide.Poi;
import com.velbevik.guide.PoiRouteAdvice;
import com.velbevik.tools.PolylineFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Works out the route between two points and draws it on the map. No routing engine is available
 * to the app here, so the route is the direct line from the start to the destination: one advice
 * at the start and one at the destination, which is a POI advice when the destination is a POI.
 * The time is estimated at walking speed for route mode 1 and at city driving speed otherwise.
 */
public class RouteCalculator {

    public interface RouteCalcListener {

        /**
         * @param advices the route advices, in order
         * @param time    the estimated time in minutes
         */
        void onRouteCalculated(List<SKRouteAdvice> advices, int time);

        void onRouteFailed(SKRouteListener.SKRoutingErrorCode errorCode);
    }

    /** Identifier of the route line on the map. */
    static final int ROUTE_LINE_ID = 700;
    private static final int PEDESTRIAN_MODE = 1;
    private static final double WALKING_METERS_PER_MINUTE = 5000d / 60d;
    private static final double DRIVING_METERS_PER_MINUTE = 30000d / 60d;

    private SKMapSurfaceView mapSurfaceView;

    public RouteCalculator(SKMapSurfaceView mapSurfaceView) {
        this.mapSurfaceView = mapSurfaceView;
    }

    /**
     * Clears the route drawn by the previous calculation.
     */
    public void reset() {
        if (mapSurfaceView != null) {
            final SKPolyline empty = new SKPolyline();
            empty.setIdentifier(ROUTE_LINE_ID);
            mapSurfaceView.addPolyline(empty);
        }
    }

    /**
     * Stops drawing; later calculations report nothing.
     */
    public void release() {
        mapSurfaceView = null;
    }

    public void calculate(Context context, org.mapsforge.a.a.a_2 start, org.mapsforge.a.a.a_2 destination, Database database,
                          int routeMode, RouteCalcListener listener) {
        final SKMapSurfaceView surface = mapSurfaceView;
        if (surface == null || listener == null) {
            return;
        }
        if (start == null || destination == null || !start.h() || !destination.h()) {
            listener.onRouteFailed(SKRouteListener.SKRoutingErrorCode.NO_RESULTS_FOUND);
            return;
        }
        final SKCoordinate from = new SKCoordinate(start.getLatitude(), start.getLongitude());
        final SKCoordinate to = new SKCoordinate(destination.getLatitude(), destination.getLongitude());
        final int distance = (int) Math.round(start.b(destination));

        final List<SKRouteAdvice> advices = new ArrayList<>(2);
        advices.add(new SKRouteAdvice(from, start instanceof Poi ? ((Poi) start).name : "", 0));
        if (destination instanceof Poi) {
            advices.add(new PoiRouteAdvice((Poi) destination, distance));
        } else {
            advices.add(new SKRouteAdvice(to, "", distance));
        }

        surface.addPolyline(PolylineFactory.create(ROUTE_LINE_ID, Arrays.asList(from, to), context.getResources()));

        final double speed = routeMode == PEDESTRIAN_MODE ? WALKING_METERS_PER_MINUTE : DRIVING_METERS_PER_MINUTE;
        listener.onRouteCalculated(advices, (int) Math.ceil(distance / speed));
    }
}
