/*
 * Adapts the Skobbler map holder to the app's IMap and gives the map fragments helpers for the
 * camera, annotations and marker views. Both constructors register the object as its own surface's
 * created listener, so onSurfaceCreated can set the ready flag, pass the event on to the app's
 * listener, then run the one action that runWhenMapReady left waiting. Most listener setters hand
 * their listener straight to the surface; the annotation listener is also kept so selectAnnotation
 * can report a selection itself. The map definition is shared by getMapDef, setMapDef and
 * showRegion, and destroy drops the waiting action and empties both view caches.
 */
package com.velbevik.map;

import android.content.Context;
import android.location.Location;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import com.skobbler.ngx.SKCoordinate;
import com.skobbler.ngx.map.SKAnimationSettings;
import com.skobbler.ngx.map.SKAnnotation;
import com.skobbler.ngx.map.SKBoundingBox;
import com.skobbler.ngx.map.SKCoordinateRegion;
import com.skobbler.ngx.map.SKMapSurfaceView;
import com.skobbler.ngx.map.SKMapViewHolder;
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
import com.skobbler.ngx.positioner.SKPosition;
import com.skobbler.ngx.positioner.SKPositionerManager;
import com.velbevik.guide.GeoPoint;
import com.velbevik.osm.bounds.RegionBounds;
import com.velbevik.osm.views.marker.MarkerViewFactory;
import com.velbevik.tools.CursorUtils;
import com.runawaytrips.guides.alicante.R;

import java.util.HashMap;
import java.util.List;

/**
 * The app's Skobbler map: the SDK's map holder seen through the app's map interface, with the
 * region it shows (the map definition), annotation helpers and caches of the marker views the
 * loaders reuse.
 */
public class SKMapSurfaceViewIMap extends SKMapViewHolder implements IMap, SKMapSurfaceCreatedListener {

    /** Marker views per icon, reused by the annotation loaders. */
    public HashMap<String, View> markerViewCache = new HashMap<>();
    /** City area views per model id. */
    public SparseArray<View> tileViewCache = new SparseArray<>();
    /** Vertical offset of the city area views, measured once from the first one; -1 until then. */
    public int tileViewOffset = -1;

    /**
     * Written by setMapDef and by showRegion, which stores even a null region.
     */
    private RegionBounds mapDef;
    /**
     * The app's listener is kept here because the surface's own listener slot holds this object;
     * onSurfaceCreated forwards to it.
     */
    private SKMapSurfaceCreatedListener surfaceCreatedListener;
    private SKAnnotationListener annotationListener;
    /**
     * Set once and never reset, so after the first surface every runWhenMapReady call runs its
     * action at once.
     */
    private boolean surfaceCreated;
    /**
     * A single slot, not a queue: only the last action queued before the surface exists will run.
     */
    private Runnable pendingReady;

    public SKMapSurfaceViewIMap(Context context) {
        super(context);
        // Without this registration the ready flag would never be set and queued actions would
        // never run; the other constructor does the same.
        getMapSurfaceView().setMapSurfaceCreatedListener(this);
    }

    public SKMapSurfaceViewIMap(Context context, AttributeSet attrs) {
        super(context, attrs);
        getMapSurfaceView().setMapSurfaceCreatedListener(this);
    }

    @Override
    public void onSurfaceCreated(SKMapViewHolder holder) {
        // The flag is set before the app's listener is called, so a runWhenMapReady call made from
        // inside that listener runs immediately instead of waiting.
        surfaceCreated = true;
        if (surfaceCreatedListener != null) {
            surfaceCreatedListener.onSurfaceCreated(holder);
        }
        // The slot is emptied before running, so a surface created again later does not repeat the
        // action.
        final Runnable ready = pendingReady;
        pendingReady = null;
        if (ready != null) {
            ready.run();
        }
    }

    /**
     * Runs the action now when the surface exists, otherwise once it is created; a later call
     * replaces an action still waiting.
     */
    public void runWhenMapReady(Runnable action) {
        if (surfaceCreated) {
            action.run();
        } else {
            pendingReady = action;
        }
    }

    /**
     * Runs the task on the thread that draws the map.
     */
    public void runOnMapThread(Runnable task) {
        // View.post queues the task on the view's message queue, so it runs after the current work
        // rather than inline.
        post(task);
    }

    //
    // map definition and camera
    //

    public RegionBounds getMapDef() {
        return mapDef;
    }

    public void setMapDef(RegionBounds mapDef) {
        this.mapDef = mapDef;
    }

    /**
     * Fits the box, leaving the given margins in pixels; the larger of each opposite pair is used
     * on both sides.
     */
    public void zoomToBoundingBox(SKBoundingBox box, int top, int bottom, int left, int right) {
        if (box != null) {
            // The call takes the horizontal margin, then the vertical one; for example left 16,
            // right 40, top 10, bottom 0 give 40 and 10.
            getMapSurfaceView().fitBoundingBox(box, Math.max(left, right), Math.max(top, bottom));
        }
    }

    public void centerOn(SKCoordinate coordinate) {
        final SKMapSurfaceView surface = getMapSurfaceView();
        // Keeps the current zoom level and animates the move.
        surface.changeMapVisibleRegion(new SKCoordinateRegion(coordinate, surface.getCurrentMapRegion().getZoomLevel()), true);
    }

    public void centerOn(GeoPoint point) {
        // A null point is ignored.
        if (point != null) {
            centerOn(new SKCoordinate(point.getLatitude(), point.getLongitude()));
        }
    }

    //
    // annotations
    //

    public void addAnnotation(SKAnnotation annotation) {
        addAnnotation(annotation, SKAnimationSettings.ANIMATION_NONE);
    }

    /**
     * Adds the annotation, replacing one with the same id.
     */
    public void addAnnotation(SKAnnotation annotation, SKAnimationSettings animation) {
        if (annotation != null) {
            getMapSurfaceView().addAnnotation(annotation, animation);
        }
    }

    public void removeAnnotation(int uniqueID) {
        getMapSurfaceView().deleteAnnotation(uniqueID);
    }

    public void clearAnnotations() {
        // Removes custom POIs as well as annotations.
        getMapSurfaceView().deleteAllAnnotationsAndCustomPOIs();
    }

    public List<SKAnnotation> getAllAnnotations() {
        return getMapSurfaceView().getAllAnnotations();
    }

    /**
     * Reports the annotation with this id as selected, as a tap on it would.
     */
    public void selectAnnotation(int uniqueID) {
        // With no annotation listener nothing is reported; otherwise the first annotation with a
        // matching id is reported and the search stops.
        if (annotationListener == null) {
            return;
        }
        for (SKAnnotation annotation : getAllAnnotations()) {
            if (annotation.getUniqueID() == uniqueID) {
                annotationListener.onAnnotationSelected(annotation);
                return;
            }
        }
    }

    //
    // marker views
    //

    public View createMarkerView(int markerType, int markerColor, String markerIcon) {
        // markerType picks the layout through markerLayout.
        return MarkerViewFactory.createMarkerView(markerColor, markerIcon, getContext(), null, markerLayout(markerType));
    }

    public View createSelectedMarkerView(int markerType, int markerColor, String markerIcon, String label) {
        // The label, when given, is drawn in place of the icon glyph.
        return MarkerViewFactory.createHighlightedMarkerView(markerColor, label != null ? label : markerIcon, null, getContext());
    }

    /**
     * The marker of a journal entry: its picture, titled with the entry's name.
     */
    public View createMarkerView(String name, String guide, String imagePath) {
        final ImageView view = new ImageView(getContext());
        // A square of 48 dp, converted to pixels for the screen's density.
        final int size = (int) CursorUtils.dpToPx(48, getResources().getDisplayMetrics());
        view.setLayoutParams(new ViewGroup.LayoutParams(size, size));
        view.setScaleType(ImageView.ScaleType.CENTER_CROP);
        view.setContentDescription(name);
        if (imagePath != null) {
            final BitmapFactory.Options options = new BitmapFactory.Options();
            // A sample size of 8 decodes one pixel in eight each way, so a 4000 by 3000 photo
            // becomes 500 by 375; if the file cannot be decoded the view stays empty.
            options.inSampleSize = 8;
            view.setImageBitmap(BitmapFactory.decodeFile(imagePath, options));
        }
        return view;
    }

    public View createPoiMarker(int category, int subcategory, String icon, String label) {
        // The label, when given, is drawn instead of the icon, always on the top bar background
        // colour.
        final String glyph = label != null ? label : icon;
        return MarkerViewFactory.createSymbolViewWithColor(ContextCompat.getColor(getContext(), R.color.topBarBkgColor), glyph,
                null, getContext());
    }

    private static int markerLayout(int markerType) {
        // Any positive type gets the big marker layout; zero or less the normal one.
        return markerType > 0 ? R.layout.marker_big_layout : R.layout.marker_layout;
    }

    //
    // listeners, passed on to the surface
    //

    public void setMapSurfaceCreatedListener(SKMapSurfaceCreatedListener listener) {
        // Only stored, not set on the surface, which keeps this object as its listener.
        surfaceCreatedListener = listener;
    }

    public void setMapAnnotationListener(SKAnnotationListener listener) {
        // Kept here as well as set on the surface, so selectAnnotation can call it directly.
        annotationListener = listener;
        getMapSurfaceView().setMapAnnotationListener(listener);
    }

    public void setMapTapListener(SKMapTapListener listener) {
        getMapSurfaceView().setMapTapListener(listener);
    }

    public void setCompassListener(SKCompassListener listener) {
        getMapSurfaceView().setCompassListener(listener);
    }

    public void setPanListener(SKPanListener listener) {
        getMapSurfaceView().setPanListener(listener);
    }

    public void setZoomListener(SKZoomListener listener) {
        getMapSurfaceView().setZoomListener(listener);
    }

    public void setMapRegionChangedListener(SKMapRegionChangedListener listener) {
        getMapSurfaceView().setMapRegionChangedListener(listener);
    }

    public void setCurrentPositionSelectedListener(SKCurrentPositionSelectedListener listener) {
        getMapSurfaceView().setCurrentPositionSelectedListener(listener);
    }

    public void setObjectSelectedListener(SKObjectSelectedListener listener) {
        getMapSurfaceView().setObjectSelectedListener(listener);
    }

    public void setInternationalisationListener(SKMapInternationalisationListener listener) {
        getMapSurfaceView().setInternationalisationListener(listener);
    }

    //
    // IMap
    //

    /**
     * Keeps the region as the map definition; with moveTo the map fits it.
     */
    @Override
    public void showRegion(RegionBounds region, boolean moveTo, boolean refresh) {
        // The region is stored before and regardless of the move, so getMapDef returns it right
        // away.
        mapDef = region;
        if (region != null && moveTo) {
            // The box runs from the north-west corner (max latitude, min longitude) to the
            // south-east one (min latitude, max longitude), with no margins.
            getMapSurfaceView().fitBoundingBox(new SKBoundingBox(
                    new SKCoordinate(region.maxLatitude, region.minLongitude),
                    new SKCoordinate(region.minLatitude, region.maxLongitude)), 0, 0);
        }
        // Redraws without moving, whether or not a region was given.
        if (refresh) {
            getMapSurfaceView().requestRender();
        }
    }

    /**
     * False until setEnableMyLocation(true), so updateLocation ignores fixes until then.
     */
    private boolean myLocationEnabled;

    @Override
    public void setEnableMyLocation(boolean enable) {
        // Only the flag changes; nothing is shown or hidden on the surface here.
        myLocationEnabled = enable;
    }

    /**
     * Hands the fix to the SDK's positioner, which draws the user's position; with center the map
     * also centers on it.
     */
    @Override
    public void updateLocation(Location location, boolean center) {
        if (location == null || !myLocationEnabled) {
            return;
        }
        // The fix goes to the positioner singleton rather than to this view.
        SKPositionerManager.getInstance().reportNewGPSPosition(new SKPosition(location));
        if (center) {
            centerOn(new SKCoordinate(location.getLatitude(), location.getLongitude()));
        }
    }

    @Override
    public byte getZoomLevel() {
        // The zoom is cast to a byte, dropping the fraction: 14.7 becomes 14.
        return (byte) getMapSurfaceView().getCurrentMapRegion().getZoomLevel();
    }

    @Override
    public void centerOn(Location location, byte zoom) {
        // Unlike updateLocation, a null location is not checked here; the move is animated.
        getMapSurfaceView().changeMapVisibleRegion(
                new SKCoordinateRegion(new SKCoordinate(location.getLatitude(), location.getLongitude()), zoom), true);
    }

    @Override
    public org.mapsforge.a.a.a_2 getCenterPoint() {
        final SKCoordinate center = getMapSurfaceView().getCurrentMapRegion().getCenter();
        // Built from the centre of the surface's current region.
        return new org.mapsforge.a.a.a_2(center.getLatitude(), center.getLongitude());
    }

    @Override
    public void resume() {
        // Resuming only asks the surface to redraw; pause does nothing.
        getMapSurfaceView().requestRender();
    }

    @Override
    public void pause() {
    }

    @Override
    public void destroy() {
        // Dropping the waiting action keeps it from running if a surface is created after destroy;
        // the cleared caches make the loaders build fresh views, while listeners and the map
        // definition stay set.
        pendingReady = null;
        markerViewCache.clear();
        tileViewCache.clear();
    }
}
