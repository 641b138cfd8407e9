package com.velbevik.view.fragment.trip;

import com.velbevik.guide.Trip;

/**
 * The host of the trip day lists (the trip pager): it holds the active trip and reloads it, and
 * switches the trip screen's edit mode.
 */
public interface TripController {
    /** The active trip as last loaded, or null. */
    Trip getCurrentTrip();

    /** Reloads the active trip in the background and redraws the pages, keeping the current day. */
    void reload();

    /** Reloads the active trip on the calling thread. */
    void reloadTripData();

    void onDataCleared();

    void setEditMode(boolean enabled);

    /** Whether the trip shows the map mode (and booking prompt). */
    boolean isMapModeEnabled();
}
