/*
 * Calls startLoading on the fragment it was built with whenever it runs, so that a reload can be
 * posted to run later.
 */
package com.velbevik.view.fragment.map.googlemap;

final class DelayedReloadTask implements Runnable {
    private final GoogleMapWithGpsFragment fragment;

    public DelayedReloadTask(GoogleMapWithGpsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        fragment.startLoading();
    }
}
