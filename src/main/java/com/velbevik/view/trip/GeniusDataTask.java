/*
 * Loads the current trip's start and end days off the UI thread, and the accommodation name when
 * accommodation is enabled, then fills TripGeniusActivity's date fragment, favorites switch and
 * accommodation label. compute also writes the activity's favoriteAvailable and onlyFavorites
 * flags, and onResult reads them back to set the switch. The activity must assign its views before
 * running the task, because onResult skips every update if any of them is null or the activity is
 * finishing.
 */
package com.velbevik.view.trip;

import com.velbevik.guide.Poi;
import com.velbevik.guide.Trip;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.StringUtils;
import com.velbevik.tools.AppPreferences;
import com.velbevik.async.BackgroundTask;
import com.velbevik.database.DatabaseHelper;
import com.runawaytrips.guides.alicante.R;

final class GeniusDataTask extends BackgroundTask {
    private final TripGeniusActivity activity;

    GeniusDataTask(TripGeniusActivity act) {
        activity = act;
    }

    @Override
    public final Object compute() throws Exception {
        // Get favorite availability
        DatabaseHelper db = DatabaseHelper.getInstance(activity.getApplicationContext());
        activity.favoriteAvailable = Poi.hasFavorites(db);
        // Only-favorites is on only when the stored KY_IS_ONLY_FAV preference is true and at least
        // one favorite exists, so a stored true with no favorites reads as false.
        activity.onlyFavorites = AppPreferences.getInstance(activity.getApplicationContext())
                .getBoolean("KY_IS_ONLY_FAV", false)
                && activity.favoriteAvailable;
        AppSettings.get();
        final Trip trip = Trip.getCurrent(db);
        // With no current trip the result is null, and onResult then leaves the whole screen
        // untouched, including the favorites switch.
        if (trip != null) {
            if (activity.accommodationEnabled) {
                Poi hotel = Poi.getAccommodation(db);
                if (hotel != null) {
                    // Only this three-element shape carries a name, and onResult tells it apart by
                    // its length.
                    return new Object[]{trip.getStartDays(),
                            trip.getEndDays(),
                            hotel.name
                    };
                }
            }
            return new Object[]{trip.getStartDays(), trip.getEndDays()};
        }
        return null;
    }

    @Override
    public final void onResult(Object result) {
        Object[] content = (Object[]) result;
        if (content != null && !activity.isFinishing()
                && activity.onlyUsedFavSwitch != null
                && activity.onlyUseFavHelper != null && activity.dateFragment != null && activity.accommodationText != null) {
            activity.onlyUsedFavSwitch.setChecked(activity.onlyFavorites);
            activity.onlyUsedFavSwitch.setEnabled(activity.favoriteAvailable);
            activity.onlyUseFavHelper.setEnabled(activity.favoriteAvailable);
            // Both day values are parsed from their string form, so a value whose toString is a
            // plain integer is what is expected here.
            activity.dateFragment.setDates(Long.parseLong(content[0].toString()),
                    Long.parseLong(content[1].toString()),
                    true,
                    activity.getApplicationContext());
            activity.dateFragment.setRange(Long.parseLong(content[0].toString()),
                    Long.parseLong(content[1].toString()));
            if (activity.accommodationEnabled) {
                // An empty name counts as no accommodation, so the prompt text is shown and the
                // select button stays visible.
                if (content.length == 3 && !StringUtils.isEmpty(content[2].toString())) {
                    activity.accommodationText.setText(content[2].toString());
                    activity.hideAccommodationViews();
                } else {
                    activity.accommodationText.setText(activity.getString(R.string.Specify_your_accommodation));
                }
            }
        }
    }


}
