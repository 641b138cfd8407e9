/*
 * Posted with a one-second delay by onContentShown; running it starts the cruise fragment's load
 * through startLoading.
 */
package com.velbevik.view.fragment.map.googlemap;

final class CruiseRefreshTask implements Runnable
{
    private final GoogleCruiseMapFragment cruiseFragment;

    public CruiseRefreshTask(final GoogleCruiseMapFragment cruiseFragment) {
        this.cruiseFragment = cruiseFragment;
    }

    @Override
    public final void run() {
        this.cruiseFragment.startLoading();
    }
}
