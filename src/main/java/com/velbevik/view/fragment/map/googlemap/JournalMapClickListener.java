/*
 * Forwards taps on empty parts of the journal map to the fragment's resetBalloonPadding.
 * JournalMapReadyListener registers it.
 */
package com.velbevik.view.fragment.map.googlemap;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

final class JournalMapClickListener implements GoogleMap.OnMapClickListener
{
    private final GoogleJournalMapFragment fragment;

    public JournalMapClickListener(final GoogleJournalMapFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onMapClick(final LatLng latLng) {
        this.fragment.resetBalloonPadding();
    }
}
