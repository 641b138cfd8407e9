package com.velbevik.view.fragment.flight.airport;

import com.velbevik.osm.bounds.AirportPoint;

/**
 * The airport screens around the offline airport map.
 */
public final class AirportInfoFragment {

    private AirportInfoFragment() {
    }

    /**
     * Told when the user picks a point (gate, lounge, shop...) on the airport map.
     */
    public interface AirportPointListener {
        void onAirportPointSelected(AirportPoint point);
    }
}
