package com.velbevik.view.fragment.base;

/**
 * A screen that hosts POI pages.
 */
public interface FragmentHost {

    /**
     * Takes the share and correction actions chosen on the current page.
     */
    interface Listener {
        void onPoiAction(int action);
    }
}
