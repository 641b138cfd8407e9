/*
 * Adds a POI to a subject in the background, then navigates once that finishes.
 * ACCOMODATION_GENIUS sources go to booking and all others go to the user's trip. Navigation is
 * skipped if the activity is already finishing.
 */
package com.velbevik.view.fragment.browser;

import com.velbevik.Navigator;
import com.velbevik.async.BackgroundTask;
import com.velbevik.database.DatabaseHelper;
import com.velbevik.guide.Poi;
import com.velbevik.model.AddSource;
import com.velbevik.view.BaseMtripActivity;

public final class SubjectPoiTask extends BackgroundTask {

    final int subjectId;

    final int poiId;

    final BaseMtripActivity activity;

    final AddSource source;

    public SubjectPoiTask(
            int subjectId,
            int poiId,
            BaseMtripActivity baseMtripActivity,
            AddSource addSource) {
        super();
        this.subjectId = subjectId;
        this.poiId = poiId;
        this.activity = baseMtripActivity;
        this.source = addSource;
    }

    @Override
    public final void onResult(Object obj) {
        if (!this.activity.isFinishing()) {
            if (this.source == AddSource.ACCOMODATION_GENIUS) {
                Navigator.openAccommodationGenius(-1, true, this.activity);
                return;
            }
            Navigator.openTrip(
                    this.activity);
        }
    }

    @Override
    public final Object compute() throws Exception {
        // compute always returns null; onResult ignores the value and navigates whenever the
        // activity is still alive.
        Poi.addToSubject(
                this.subjectId,
                this.poiId,
                true,
                DatabaseHelper.getInstance(
                        this.activity.getApplicationContext()));
        return null;
    }
}
