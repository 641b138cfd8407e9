package com.velbevik.guide;

import com.skobbler.ngx.SKCoordinate;
import com.skobbler.ngx.routing.SKRouteAdvice;

/**
 * A route advice that stands at a POI, such as the destination, instead of at a turn.
 */
public class PoiRouteAdvice extends SKRouteAdvice {

    public final Poi poi;

    public PoiRouteAdvice(Poi poi, int distanceToAdvice) {
        super(new SKCoordinate(poi.getLatitude(), poi.getLongitude()), poi.name, distanceToAdvice);
        this.poi = poi;
    }
}
