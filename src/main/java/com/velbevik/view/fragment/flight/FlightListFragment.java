package com.velbevik.view.fragment.flight;

/**
 * The flight screens listing a trip's flights.
 */
public final class FlightListFragment {

    private FlightListFragment() {
    }

    /**
     * What a flight screen does when its list changes: a status message was cleared, the list was
     * refreshed or called back empty, or the flight's information must be loaded again.
     */
    public interface FlightListCallbacks {
        void onMessageCleared(String message);

        void onEmptyRefresh();

        void onEmptyCallback();

        void loadFlightInfo();
    }
}
