/*
 * Posted with a one-second delay by findMapFragment; running it starts the journal fragment's load
 * through startLoading.
 */
package com.velbevik.view.fragment.map.googlemap;

final class JournalRefreshTask implements Runnable
{
    private final GoogleJournalMapFragment fragment;

    public JournalRefreshTask(final GoogleJournalMapFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void run() {
        this.fragment.startLoading();
    }
}
