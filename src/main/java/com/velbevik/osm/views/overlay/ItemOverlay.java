package com.velbevik.osm.views.overlay;

/**
 * An item layer shown only between two zoom levels, such as the labels of the city areas.
 */
public class ItemOverlay extends ItemizedOverlay<OverlayItem> {

    private static final int OVERLAY_ID = 19;
    private int maxZoom = Integer.MAX_VALUE;

    public ItemOverlay() {
        super(-1, OVERLAY_ID);
    }

    /**
     * Shows the items from minZoom up to maxZoom.
     */
    public final void a(int minZoom, int maxZoom) {
        this.d = minZoom;
        this.maxZoom = maxZoom;
    }

    @Override
    protected final boolean isShownAt(byte zoomLevel) {
        return super.isShownAt(zoomLevel) && zoomLevel <= maxZoom;
    }
}
