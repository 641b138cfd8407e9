/*
 * Background load for the trip list. It updates the subject selection for the current trip, checks
 * whether trips exist, and packs the values that the fragment's onDataLoaded receives. A null
 * result means loading failed, and nothing is delivered.
 */
package com.velbevik.view.fragment.browser;

import com.velbevik.async.BackgroundTask;
import com.velbevik.database.DatabaseHelper;
import com.velbevik.guide.CategoryQuery;
import com.velbevik.guide.SubjectSettings;
import com.velbevik.tools.ErrorLogger;

final class CategorySelectionTask extends BackgroundTask {

    final TripListFragment fragment;

    final String name;

    CategorySelectionTask(
            TripListFragment tripListFragment,
            String name) {
        this.fragment = tripListFragment;
        this.name = name;
    }

    @Override
    public final Object compute() throws Exception {
        return loadData();
    }

    @Override
    public final void onResult(Object results) {
        Object[] results2 = (Object[]) results;
        super.onResult(results2);
        TripListFragment tripListFragment = this.fragment;
        if (tripListFragment != null && !tripListFragment.isActivityGone() && results2 != null) {
            this.fragment.onDataLoaded(results2);
        }
    }

    /**
     * Any exception is logged and turned into null, which onResult skips.
     */
    private Object[] loadData() {
        try {
            DatabaseHelper instance = DatabaseHelper.getInstance(
                    this.fragment.getContext());
            SubjectSettings trip = this.fragment.trip;

            // When there is no trip, -1 is passed as the trip id.
            int num;
            if (trip != null) {
                num = trip.id;
            } else {
                num = -1;
            }

            CategoryQuery.updateSubjectSelection(num, 1, instance);
            boolean hasTrips = this.fragment.checkTrips(instance);
            Integer valueOf = Integer.valueOf(6);
            boolean tripEnabled = trip != null && trip.enabled;
            // The order is fixed: the constant 6, whether the trip is enabled (false without a
            // trip), the fragment's current selection, then whether trips exist.
            return new Object[]{valueOf, tripEnabled, this.fragment.getSelection(), Boolean.valueOf(hasTrips)};
        } catch (Exception e) {
            ErrorLogger.log(e, false);
            return null;
        }
    }
}
