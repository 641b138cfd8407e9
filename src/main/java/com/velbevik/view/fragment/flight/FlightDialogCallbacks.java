package com.velbevik.view.fragment.flight;

/**
 * Callbacks between the flight dialogs and their hosts.
 */
public final class FlightDialogCallbacks {

    private FlightDialogCallbacks() {
    }

    /**
     * Told when a flight dialog asks its host to close the flight screens.
     */
    public interface DismissCallback {
        void onDismissRequested();
    }
}
