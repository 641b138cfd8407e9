/*
 * Routes the user to private places: compute asks Poi.hasPrivatePlace against the database, and
 * onResult opens the accommodation view for 900000 when one exists, otherwise shows the place
 * dialog so one can be created first. Nothing happens once the fragment's activity is gone.
 */
package com.velbevik.view.fragment.trip;

import com.velbevik.Navigator;
import com.velbevik.async.BackgroundTask;
import com.velbevik.database.DatabaseHelper;
import com.velbevik.guide.Poi;
import com.velbevik.model.AddSource;
import com.velbevik.offline.AccomodationNavigator;
import com.velbevik.view.fragment.BaseMtripFragment;
import com.runawaytrips.guides.alicante.R;

final class OpenPrivatePlacesTask extends BackgroundTask {
    final BaseMtripFragment fragment;

    OpenPrivatePlacesTask(BaseMtripFragment fragment) {
        super();
        this.fragment = fragment;
    }

    @Override
    public final Object compute() throws Exception {
        return Poi.hasPrivatePlace(DatabaseHelper.getInstance(this.fragment.getContext()));
    }

    @Override
    public final void onResult(final Object obj) {
        final Boolean found = (Boolean)obj;
        super.onResult(found);
        if (!this.fragment.isActivityGone()) {
            if (!found) {
                // Same dialog call as in AddPrivatePlaceToTripTask except for the fifth argument,
                // true here and false there.
                Navigator.showPlaceDialog(-1, 102, 900000, R.string.Private_Place, true, this.fragment.getChildFragmentManager());
                return;
            }
            AccomodationNavigator.openAccomodation(900000, this.fragment.getActivity(), true, AddSource.ACCOMODATION);
        }
    }
}
