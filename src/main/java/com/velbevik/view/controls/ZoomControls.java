package com.velbevik.view.controls;

/**
 * The map's zoom buttons and the screen they zoom.
 */
public final class ZoomControls {

    private ZoomControls() {
    }

    /**
     * The map a zoom control drives.
     */
    public interface ZoomCallback {

        void onZoom(float zoomLevel);

        /**
         * True while there is no map to zoom; the controls then do nothing.
         */
        boolean isMapUnavailable();
    }
}
