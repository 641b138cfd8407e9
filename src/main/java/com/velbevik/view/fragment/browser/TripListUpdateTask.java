/*
 * Runs checkTrips against the fragment's database helper in the background and hands the Boolean
 * back to the fragment through onUpdateResult. compute needs the fragment's context, and the
 * result is delivered only while the fragment's view still exists.
 */
package com.velbevik.view.fragment.browser;

import com.velbevik.async.BackgroundTask;
import com.velbevik.database.DatabaseHelper;

final class TripListUpdateTask extends BackgroundTask {

    final TripListFragment fragment;

    TripListUpdateTask(TripListFragment tripListFragment) {
        this.fragment = tripListFragment;
    }

    @Override
    public final void onResult(Object obj) {
        Boolean result = (Boolean) obj;
        super.onResult(result);
        TripListFragment tripListFragment = this.fragment;
        if (tripListFragment != null && !tripListFragment.isActivityGone()) {
            this.fragment.onUpdateResult(result.booleanValue());
        }
    }

    @Override
    public final Object compute() throws Exception {
        TripListFragment tripListFragment = this.fragment;
        return tripListFragment.checkTrips(DatabaseHelper.getInstance(
                tripListFragment.getContext()));
    }
}
