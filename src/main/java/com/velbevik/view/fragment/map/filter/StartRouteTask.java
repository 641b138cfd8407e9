package com.velbevik.view.fragment.map.filter;

/**
 * Calculates the routing screen's route from its start point, off the UI thread.
 */
final class StartRouteTask implements Runnable {

    private final RoutingFragment fragment;

    StartRouteTask(RoutingFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        RoutingFragment.calculateRouteFromStart(fragment);
    }
}
