/*
 * When the Google map is ready, installs the tap listener and then runs setupMap, which attaches
 * the info window adapter. It then runs findMapFragment, which fills the counters and schedules
 * the load.
 */
package com.velbevik.view.fragment.map.googlemap;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;

final class JournalMapReadyListener implements OnMapReadyCallback
{
    private final GoogleJournalMapFragment fragment;

    public JournalMapReadyListener(final GoogleJournalMapFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onMapReady(final GoogleMap googleMap) {
        googleMap.setOnMapClickListener(new JournalMapClickListener(this.fragment));
        this.fragment.setupMap();
        this.fragment.findMapFragment();
    }
}
