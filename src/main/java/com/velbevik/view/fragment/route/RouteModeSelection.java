package com.velbevik.view.fragment.route;

/**
 * The route mode choice of the routing maps (1 walking, 2 driving, kept as KEY_ROUTE_MODE).
 */
public final class RouteModeSelection {

    public static final String KEY_ROUTE_MODE = "KEY_ROUTE_MODE";
    public static final int MODE_WALK = 1;
    public static final int MODE_DRIVE = 2;

    private RouteModeSelection() {
    }

    /**
     * A routing map told of the user's choices in its RouteModeFragment.
     */
    public interface RouteModeListener {
        void onRouteModeSelected(int routeMode);

        void openExploration();
    }
}
