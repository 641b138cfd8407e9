/*
 * Runnable that calls the fragment's startLoading when it runs, so a reload can be posted to a
 * Handler with a delay.
 */
package com.velbevik.view.fragment.map.googlemap;

final class DelayedRefreshTask implements Runnable {
    private final GoogleMapFragmentBase fragment;

    public DelayedRefreshTask(GoogleMapFragmentBase fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void run() {
        fragment.startLoading();
    }
}
