/*
 * Stand-in for the customised mapsforge 0.3-style map library the app was built with (its names were
 * shortened by the shrinker); that fork is not served. Only the members the app calls.
 * org.mapsforge.android.maps.MapView: the map view. The stand-in renders no map tiles (it reads no
 * map files); it keeps the centre, zoom and limits, draws its overlays in their order over a plain
 * background and offers them taps.
 */
package org.mapsforge.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.location.Location;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.velbevik.osm.bounds.RegionBounds;

import org.mapsforge.android.maps.c.d_2;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class MapView extends ViewGroup {

    private final List<d_2> overlays = Collections.synchronizedList(new ArrayList<>());
    private final b_2 mapViewPosition = new b_2(this);
    private final org.mapsforge.android.maps.d_2 mapZoomControls = new org.mapsforge.android.maps.d_2();
    private final OverlayController overlayController = new OverlayController(this);
    private final Projection projection = new Projection(this);
    private boolean builtInZoomControls;
    private boolean myLocationEnabled;
    private double[] limits;
    private File mapFile;

    /** Set once the view is released by {@link #c()}; background work for it stops then. */
    public volatile boolean y;

    public MapView(Context context) {
        super(context);
        setWillNotDraw(false);
    }

    public void setBuiltInZoomControls(boolean showZoomControls) {
        builtInZoomControls = showZoomControls;
    }

    /** Uses the given buttons, either of which may be null, to zoom in and out by one level. */
    public void setZoomButtons(View zoomIn, View zoomOut) {
        if (zoomIn != null) {
            zoomIn.setOnClickListener(v -> mapViewPosition.a((byte) (mapViewPosition.b() + 1)));
        }
        if (zoomOut != null) {
            zoomOut.setOnClickListener(v -> mapViewPosition.a((byte) (mapViewPosition.b() - 1)));
        }
    }

    public List<d_2> getOverlays() {
        return overlays;
    }

    public b_2 getMapViewPosition() {
        return mapViewPosition;
    }

    public org.mapsforge.android.maps.d_2 getMapZoomControls() {
        return mapZoomControls;
    }

    public OverlayController getOverlayController() {
        return overlayController;
    }

    public Projection getProjection() {
        return projection;
    }

    public byte getZoomLevelMax() {
        return mapZoomControls.f;
    }

    /** Keeps the map centre within these limits. */
    public void setBounds(double maxLatitude, double minLatitude, double maxLongitude, double minLongitude) {
        limits = new double[]{minLatitude, maxLatitude, minLongitude, maxLongitude};
        // the shown position is kept within the new limits
        mapViewPosition.c();
    }

    /** The limits set by setBounds as {min lat, max lat, min lon, max lon}, or null. */
    double[] getLimits() {
        return limits;
    }

    /** Sets the map file to show; the stand-in reads no map files and only keeps it. */
    public void a(File mapFile) {
        this.mapFile = mapFile;
    }

    /** Sets the area the map is for; with moveTo the view centres on it. Subclasses load their data for it. */
    public void a(RegionBounds bounds, boolean moveTo, boolean refresh) {
        if (bounds != null && moveTo) {
            mapViewPosition.b(bounds.getCenter());
        }
    }

    /** A new location of the user; with center the view centres on it. */
    public void a(Location location, boolean center) {
        if (location != null && center) {
            mapViewPosition.b(location.getLatitude(), location.getLongitude());
        }
    }

    public void setEnableMyLocation(boolean enable) {
        myLocationEnabled = enable;
    }

    /** Offers a tap to the overlays, topmost first, except the given one; true when one used it. */
    public boolean a(MotionEvent event, d_2 except) {
        for (d_2 overlay : sortedOverlays(true)) {
            if (overlay != except && overlay.a(event, this)) {
                return overlay.a(this);
            }
        }
        return false;
    }

    /** After a tap went to the first overlay, resets every other overlay but the second. */
    public void a(d_2 tapped, d_2 kept) {
        for (d_2 overlay : sortedOverlays(false)) {
            if (overlay != tapped && overlay != kept) {
                overlay.a();
            }
        }
        l();
    }

    /** Redraws the overlays. */
    public void l() {
        overlayController.l();
    }

    /** Called after the centre or zoom level changed. */
    public void m() {
    }

    /** Releases the view: its overlays are reset and removed. */
    public void c() {
        y = true;
        for (d_2 overlay : sortedOverlays(false)) {
            overlay.a();
        }
        overlays.clear();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            return a(event, null);
        }
        return event.getActionMasked() == MotionEvent.ACTION_DOWN || super.onTouchEvent(event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        RegionBounds shown = mapViewPosition.a();
        byte zoom = mapViewPosition.b();
        for (d_2 overlay : sortedOverlays(false)) {
            overlay.a(shown, zoom, canvas);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).layout(0, 0, right - left, bottom - top);
        }
    }

    private List<d_2> sortedOverlays(boolean topFirst) {
        List<d_2> sorted;
        synchronized (overlays) {
            sorted = new ArrayList<>(overlays);
        }
        sorted.removeIf(o -> o == null);
        Comparator<d_2> order = Comparator.comparingInt(d_2::b);
        sorted.sort(topFirst ? order.reversed() : order);
        return sorted;
    }
}
