/*
 * Stand-in for the Skobbler (Telenav) maps SDK, which is not served; only the members the app calls.
 * The map surface. The stand-in renders no map: it keeps the shown region (centre and zoom on a
 * Web Mercator plane of 256-pixel tiles), the annotations and polylines put on it and the
 * listeners set on it, tells the region listener when the region changes and the surface listener
 * when it is attached.
 */
package com.skobbler.ngx.map;

import android.content.Context;
import android.view.View;

import com.skobbler.ngx.SKCoordinate;
import com.skobbler.ngx.map.maplistener.SKAnnotationListener;
import com.skobbler.ngx.map.maplistener.SKCompassListener;
import com.skobbler.ngx.map.maplistener.SKCurrentPositionSelectedListener;
import com.skobbler.ngx.map.maplistener.SKMapInternationalisationListener;
import com.skobbler.ngx.map.maplistener.SKMapRegionChangedListener;
import com.skobbler.ngx.map.maplistener.SKMapSurfaceCreatedListener;
import com.skobbler.ngx.map.maplistener.SKMapTapListener;
import com.skobbler.ngx.map.maplistener.SKObjectSelectedListener;
import com.skobbler.ngx.map.maplistener.SKPanListener;
import com.skobbler.ngx.map.maplistener.SKZoomListener;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Unlike the SDK's map surface, which draws the map and calls its listeners as the user touches
 * it, this stub handles no touch input. Of the listeners it keeps, only the surface-created,
 * region-changed and zoom listeners are ever called, and the zoom listener only from zoomInAt. The
 * tap, annotation, compass, pan, current-position, object-selected and internationalisation
 * listeners are stored and never called.
 */
public class SKMapSurfaceView extends View {

    private static final double TILE_SIZE = 256;
    private static final float MIN_ZOOM = 0;
    private static final float MAX_ZOOM = 19;

    private SKCoordinate center = new SKCoordinate(0, 0);
    private float zoomLevel = 2;

    private final Map<Integer, SKAnnotation> annotations = new LinkedHashMap<>();
    private final Map<Integer, SKPolyline> polylines = new LinkedHashMap<>();

    private SKMapSurfaceCreatedListener mapSurfaceCreatedListener;
    private SKAnnotationListener mapAnnotationListener;
    private SKMapTapListener mapTapListener;
    private SKCompassListener compassListener;
    private SKPanListener panListener;
    private SKZoomListener zoomListener;
    private SKMapRegionChangedListener mapRegionChangedListener;
    private SKCurrentPositionSelectedListener currentPositionSelectedListener;
    private SKObjectSelectedListener objectSelectedListener;
    private SKMapInternationalisationListener internationalisationListener;

    public SKMapSurfaceView(Context context) {
        super(context);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (mapSurfaceCreatedListener != null) {
            mapSurfaceCreatedListener.onSurfaceCreated(getParent() instanceof SKMapViewHolder ? (SKMapViewHolder) getParent() : null);
        }
    }

    // ---- region ----

    public SKCoordinateRegion getCurrentMapRegion() {
        return new SKCoordinateRegion(new SKCoordinate(center.getLatitude(), center.getLongitude()), zoomLevel);
    }

    /**
     * The animated flag is ignored in this stub, unlike the SDK, which can animate the move. Here
     * the region changes at once, and the region listener hears started, changed and ended back to
     * back within this one call.
     */
    public void changeMapVisibleRegion(SKCoordinateRegion region, boolean animated) {
        if (mapRegionChangedListener != null) {
            mapRegionChangedListener.onMapRegionChangeStarted(getCurrentMapRegion());
        }
        center = new SKCoordinate(region.getCenter().getLatitude(), region.getCenter().getLongitude());
        zoomLevel = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, region.getZoomLevel()));
        invalidate();
        if (mapRegionChangedListener != null) {
            SKCoordinateRegion current = getCurrentMapRegion();
            mapRegionChangedListener.onMapRegionChanged(current);
            mapRegionChangedListener.onMapRegionChangeEnded(current);
        }
    }

    /** The rectangle that a region covers on this view. */
    public SKBoundingBox getBoundingBoxForRegion(SKCoordinateRegion region) {
        double scale = TILE_SIZE * Math.pow(2, region.getZoomLevel());
        double x = lonToX(region.getCenter().getLongitude(), scale);
        double y = latToY(region.getCenter().getLatitude(), scale);
        double halfWidth = Math.max(getWidth(), 1) / 2.0;
        double halfHeight = Math.max(getHeight(), 1) / 2.0;
        return new SKBoundingBox(new SKCoordinate(yToLat(y - halfHeight, scale), xToLon(x - halfWidth, scale)),
                new SKCoordinate(yToLat(y + halfHeight, scale), xToLon(x + halfWidth, scale)));
    }

    /** Shows the whole box, leaving the given padding in pixels on each side. */
    public void fitBoundingBox(SKBoundingBox box, int paddingX, int paddingY) {
        double width = Math.max(getWidth() - 2 * paddingX, 1);
        double height = Math.max(getHeight() - 2 * paddingY, 1);
        double dx = Math.abs(lonToX(box.getBottomRight().getLongitude(), TILE_SIZE) - lonToX(box.getTopLeft().getLongitude(), TILE_SIZE));
        double dy = Math.abs(latToY(box.getBottomRight().getLatitude(), TILE_SIZE) - latToY(box.getTopLeft().getLatitude(), TILE_SIZE));
        float zoom = MAX_ZOOM;
        if (dx > 0 || dy > 0) {
            zoom = (float) Math.floor(Math.log(Math.min(dx > 0 ? width / dx : Double.MAX_VALUE, dy > 0 ? height / dy : Double.MAX_VALUE)) / Math.log(2));
        }
        changeMapVisibleRegion(new SKCoordinateRegion(box.getCenter(), zoom), false);
    }

    /** Zooms in one level, keeping the map point under the given screen point in place. */
    public void zoomInAt(SKScreenPoint point) {
        double scale = TILE_SIZE * Math.pow(2, zoomLevel);
        double offsetX = point.getX() - getWidth() / 2.0;
        double offsetY = point.getY() - getHeight() / 2.0;
        double x = lonToX(center.getLongitude(), scale) + offsetX;
        double y = latToY(center.getLatitude(), scale) + offsetY;
        float newZoom = Math.min(MAX_ZOOM, zoomLevel + 1);
        double factor = Math.pow(2, newZoom - zoomLevel);
        double newScale = scale * factor;
        SKCoordinate newCenter = new SKCoordinate(yToLat(y * factor - offsetY, newScale), xToLon(x * factor - offsetX, newScale));
        changeMapVisibleRegion(new SKCoordinateRegion(newCenter, newZoom), true);
        if (zoomListener != null) {
            zoomListener.onActionZoom();
        }
    }

    /** Where a position falls on this view, in pixels. */
    public SKScreenPoint coordinateToPoint(SKCoordinate coordinate) {
        double scale = TILE_SIZE * Math.pow(2, zoomLevel);
        double x = lonToX(coordinate.getLongitude(), scale) - lonToX(center.getLongitude(), scale) + getWidth() / 2.0;
        double y = latToY(coordinate.getLatitude(), scale) - latToY(center.getLatitude(), scale) + getHeight() / 2.0;
        return new SKScreenPoint((float) x, (float) y);
    }

    // ---- annotations and polylines ----

    public void addAnnotation(SKAnnotation annotation, SKAnimationSettings animation) {
        annotations.put(annotation.getUniqueID(), annotation);
        invalidate();
    }

    public void deleteAnnotation(int uniqueID) {
        annotations.remove(uniqueID);
        invalidate();
    }

    public void deleteAllAnnotationsAndCustomPOIs() {
        annotations.clear();
        invalidate();
    }

    public List<SKAnnotation> getAllAnnotations() {
        return new ArrayList<>(annotations.values());
    }

    public void addPolyline(SKPolyline polyline) {
        polylines.put(polyline.getIdentifier(), polyline);
        invalidate();
    }

    public void requestRender() {
        invalidate();
    }

    // ---- listeners ----

    public void setMapSurfaceCreatedListener(SKMapSurfaceCreatedListener listener) {
        mapSurfaceCreatedListener = listener;
    }

    public void setMapAnnotationListener(SKAnnotationListener listener) {
        mapAnnotationListener = listener;
    }

    public void setMapTapListener(SKMapTapListener listener) {
        mapTapListener = listener;
    }

    public void setCompassListener(SKCompassListener listener) {
        compassListener = listener;
    }

    public void setPanListener(SKPanListener listener) {
        panListener = listener;
    }

    public void setZoomListener(SKZoomListener listener) {
        zoomListener = listener;
    }

    public void setMapRegionChangedListener(SKMapRegionChangedListener listener) {
        mapRegionChangedListener = listener;
    }

    public void setCurrentPositionSelectedListener(SKCurrentPositionSelectedListener listener) {
        currentPositionSelectedListener = listener;
    }

    public void setObjectSelectedListener(SKObjectSelectedListener listener) {
        objectSelectedListener = listener;
    }

    public void setInternationalisationListener(SKMapInternationalisationListener listener) {
        internationalisationListener = listener;
    }

    // ---- Web Mercator ----

    private static double lonToX(double longitude, double scale) {
        return (longitude + 180) / 360 * scale;
    }

    private static double latToY(double latitude, double scale) {
        double sin = Math.sin(Math.toRadians(Math.max(-85.05112878, Math.min(85.05112878, latitude))));
        return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * scale;
    }

    private static double xToLon(double x, double scale) {
        return x / scale * 360 - 180;
    }

    private static double yToLat(double y, double scale) {
        double n = Math.PI * (1 - 2 * y / scale);
        return Math.toDegrees(Math.atan(Math.sinh(n)));
    }
}
