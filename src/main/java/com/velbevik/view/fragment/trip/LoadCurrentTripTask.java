/*
 * Reads the selected guide as a CurrentTrip in the background and, on the UI thread, stores it on
 * the owning BaseTripListFragment and rebuilds the floating menu. The menu is hidden first. Its
 * entries are refilled only when the result asks for this on start, the fragment is not in edit
 * mode, at least one guide entry names a selected guide and the controller's trip is not a
 * template. Entries go in a fixed order: add, genius when allowed, settings, smart order, edit.
 */
package com.velbevik.view.fragment.trip;

import android.view.View;

import com.velbevik.async.BackgroundTask;
import com.velbevik.database.DatabaseHelper;
import com.velbevik.guide.DestinationQueries;
import com.velbevik.guide.GuideQueries;
import com.velbevik.guide.Trip;
import com.velbevik.itinerary.model.CurrentTrip;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.CursorUtils;
import com.velbevik.tools.StringUtils;
import com.runawaytrips.guides.alicante.R;

final class LoadCurrentTripTask extends BackgroundTask<CurrentTrip> {

    /**
     * The fragment whose currentTrip and fabMenu this task updates; its isActivityGone check
     * guards every change.
     */
    final BaseTripListFragment fragment;

    LoadCurrentTripTask(BaseTripListFragment fragment) {
        this.fragment = fragment;
    }


    @Override
    public void onResult(CurrentTrip result) {
        if (fragment.isActivityGone() || result == null)
            return;
        fragment.currentTrip = result;
        String currentDestination = fragment.currentTrip.info;
        String tripType = result.type;
        boolean showDownloadWarning = result.showOnStart;

        if (fragment.fabMenu != null)
            fragment.fabMenu.setVisibility(View.GONE);
        if (showDownloadWarning && !fragment.isEditMode) {

            String currentDestinationName[] = !StringUtils.isEmpty(currentDestination) ? currentDestination.split("_#_") : null;
            boolean trip = false;
            // Stops at the first entry whose first "---###---" field names a selected guide; null
            // or empty info leaves trip false.
            for (int i = 0; currentDestinationName != null && i < currentDestinationName.length && !trip; i++) {
                trip = !GuideQueries.isNoGuideSelected(currentDestinationName[i].split("---###---")[0]);
            }
            Trip infoTrip = fragment.getTripFragment().getCurrentTrip();
            if ((!trip || !showDownloadWarning) || GuideQueries.isNoGuideSelected(currentDestination) || (infoTrip != null && infoTrip.isTemplate)) {
                fragment.fabMenu.setVisibility(View.GONE);
            } else {
                // decides whether the genius entry is added to the menu
                boolean enabled;
                // Example: with settings enabled and a blank or "default_new" type, genius is
                // shown; with an "organized_trip" type or an active currentTrip it is hidden; with
                // settings disabled it is always hidden.
                if (infoTrip != null && AppSettings.getInstance(fragment.getContext()).enabled && ("default_new".equalsIgnoreCase(tripType) || StringUtils.isBlank(tripType))) {
                    enabled = true;
                } else if (AppSettings.getInstance(fragment.getContext()).enabled) {
                    if (infoTrip != null && fragment.currentTrip != null && fragment.currentTrip.active) {
                        enabled = false;
                    } else if (infoTrip != null && ("organized_trip".equalsIgnoreCase(tripType) || "organized_trip_2".equalsIgnoreCase(tripType) || "default_new".equalsIgnoreCase(tripType))) {
                        enabled = false;
                    } else {
                        enabled = true;
                    }
                } else {
                    enabled = false;
                }
                fragment.fabMenu.reset(0);
                fragment.getContext();
                // Items are cleared before being added again, so entries from an earlier run are
                // not doubled.
                fragment.fabMenu.items.clear();
                fragment.fabMenu.addItem(fragment.getView().findViewById(R.id.fabAddTitleTV), fragment.getView().findViewById(R.id.fabAddLL));
                if (enabled)
                    fragment.fabMenu.addItem(fragment.getView().findViewById(R.id.fabGeniusTitleTV), fragment.getView().findViewById(R.id.fabGeniusLL));
                AppSettings.reset();
                fragment.fabMenu.addItem(fragment.getView().findViewById(R.id.fabSettingTitleTV), fragment.getView().findViewById(R.id.fabSettingLL));
                fragment.fabMenu.addItem(fragment.getView().findViewById(R.id.fabSmartOrderTitleTV), fragment.getView().findViewById(R.id.fabSmartOrderLL));
                fragment.fabMenu.addItem(fragment.getView().findViewById(R.id.fabEditTitleTV), fragment.getView().findViewById(R.id.fabEditLL));
            }
        }
    }


    @Override
    public CurrentTrip compute() throws Exception {
        return DestinationQueries.loadSelectedGuide(DatabaseHelper.getInstance(fragment.getContext()));
    }
}
