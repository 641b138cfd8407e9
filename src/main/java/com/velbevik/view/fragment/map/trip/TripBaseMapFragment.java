package com.velbevik.view.fragment.map.trip;

/**
 * Base of the offline trip maps: once the map is shown, the host is told so that it can hand over
 * the trip's places (onCursorLoaded).
 */
abstract class TripBaseMapFragment extends BaseAirportMapFragment {

    /**
     * Tells the hosting activity, or else the parent fragment, that the map is ready.
     */
    @Override
    public void onMapUpdate() {
        if (getActivity() instanceof MapActivityListener) {
            ((MapActivityListener) getActivity()).onMapLoaded();
        } else if (getParentFragment() instanceof MapActivityListener) {
            ((MapActivityListener) getParentFragment()).onMapLoaded();
        }
    }
}
