/*
 * Decides how a private place gets added to a trip: compute runs CategoryQuery.queryPois with
 * 900000 and reports whether any rows came back, and onResult then opens the add-to-trip screen
 * when rows exist or shows the place dialog so one can be created. Both steps use the fragment's
 * context and child fragment manager, so they depend on the fragment still being attached.
 */
package com.velbevik.view.fragment.trip;

import android.database.Cursor;

import com.velbevik.Navigator;
import com.velbevik.async.BackgroundTask;
import com.velbevik.database.DatabaseHelper;
import com.velbevik.guide.CategoryQuery;
import com.velbevik.tools.ErrorLogger;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.fragment.BaseMtripFragment;
import com.runawaytrips.guides.alicante.R;

final class AddPrivatePlaceToTripTask extends BackgroundTask {
    final BaseMtripFragment fragment;

    AddPrivatePlaceToTripTask(BaseMtripFragment fragment) {
        super();
        this.fragment = fragment;
    }

    @Override
    public final Object compute() throws Exception {
        return this.hasCategoryPois();
    }

    /**
     * A null cursor counts as no rows, and any query failure is logged and reported as FALSE, so
     * the user lands on the create-place dialog instead of an error.
     */
    private Boolean hasCategoryPois() {
        try (final Cursor cursor = CategoryQuery.queryPois(900000, DatabaseHelper.getInstance(this.fragment.getContext()))) {
            return cursor != null && cursor.getCount() > 0;
        }
        catch (Exception ex) {
            ErrorLogger.log(ex, false);
            return Boolean.FALSE;
        }
    }

    @Override
    public final void onResult(final Object obj) {
        final Boolean hasPois = (Boolean)obj;
        super.onResult(hasPois);
        // Navigation happens only while the fragment's activity is alive, which the cast of
        // getActivity to BaseMtripActivity below relies on.
        if (hasPois != null && !this.fragment.isActivityGone()) {
            if (hasPois) {
                Navigator.openAddToTrip(900000, this.fragment.getChildFragmentManager(), (BaseMtripActivity)this.fragment.getActivity());
                return;
            }
            Navigator.showPlaceDialog(-1, 102, 900000, R.string.Private_Place, false, this.fragment.getChildFragmentManager());
        }
    }
}
