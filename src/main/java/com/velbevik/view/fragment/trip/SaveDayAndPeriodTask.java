/*
 * Stores a new current day and period for a trip and then opens the visit dialog: compute writes
 * day and period onto the shared Trip object and persists them with Trip.updateDayAndPeriod, and
 * onResult shows PoiVisitDialog with the period and the visit, poi, subject and info values
 * captured by the constructor. The dialog still opens when saving fails, because errors are only
 * logged.
 */
package com.velbevik.view.fragment.trip;

import com.velbevik.async.BackgroundTask;
import com.velbevik.database.DatabaseHelper;
import com.velbevik.guide.Trip;
import com.velbevik.tools.ErrorLogger;
import com.velbevik.view.fragment.BaseMtripFragment;
import com.velbevik.view.trip.dialog.PoiVisitDialog;

public final class SaveDayAndPeriodTask extends BackgroundTask {
    final Trip trip;
    final int day;
    final int period;
    final BaseMtripFragment fragment;
    final int visitId;
    final int poiId;
    final int subjectId;
    final String info;

    public SaveDayAndPeriodTask(final Trip trip, final int day, final int period, final BaseMtripFragment fragment, final int visitId, final int poiId, final int subjectId, final String info) {
        super();
        this.trip = trip;
        this.day = day;
        this.period = period;
        this.fragment = fragment;
        this.visitId = visitId;
        this.poiId = poiId;
        this.subjectId = subjectId;
        this.info = info;
    }

    @Override
    public final Object compute() throws Exception {
        return this.saveDayAndPeriod();
    }

    private Void saveDayAndPeriod() {
        try {
            // The in-memory trip is changed before the database write, so if the update throws,
            // the object keeps the new values while the stored row does not.
            this.trip.currentDay = this.day;
            this.trip.currentPeriod = this.period;
            Trip.updateDayAndPeriod(this.trip.currentDay, this.trip.currentPeriod, this.trip.pk, this.trip.shareId, DatabaseHelper.getInstance(this.fragment.getContext()));
        }
        catch (Exception ex) {
            ErrorLogger.log(ex, false);
        }
        return null;
    }

    @Override
    public final void onResult(final Object obj) {
        super.onResult((Void)obj);
        if (!this.fragment.isActivityGone()) {
            PoiVisitDialog.show(this.period, this.visitId, this.poiId, this.subjectId, this.info, this.fragment.getChildFragmentManager());
        }
    }
}
