package com.velbevik.view.fragment.trip;

import com.velbevik.async.BackgroundTask;
import com.velbevik.database.DatabaseHelper;
import com.velbevik.guide.Trip;
import com.velbevik.view.fragment.BaseMtripFragment;
import com.velbevik.view.trip.dialog.PoiVisitDialog;

/**
 * Opens the move dialog of one visit. The visit's day first becomes the trip's current day, so the
 * dialog's calendar opens on it; the dialog is a child of the fragment, which hears its events.
 */
public final class VisitMoveTask extends BackgroundTask<Boolean> {

    private final Trip trip;
    private final int dayNumber;
    private final int periodType;
    private final BaseMtripFragment fragment;
    private final int subjectId;
    private final int poiId;
    private final int visitPk;
    private final String name;

    /**
     * fragment must implement PoiVisitDialog.PoiVisitListener to hear the dialog's events.
     */
    public VisitMoveTask(Trip trip, int dayNumber, int periodType, BaseMtripFragment fragment, int subjectId,
                         int poiId, int visitPk, String name) {
        this.trip = trip;
        this.dayNumber = dayNumber;
        this.periodType = periodType;
        this.fragment = fragment;
        this.subjectId = subjectId;
        this.poiId = poiId;
        this.visitPk = visitPk;
        this.name = name;
    }

    @Override
    protected Boolean compute() throws Exception {
        if (trip == null || fragment.isActivityGone()) {
            return false;
        }
        if (dayNumber > 0 && trip.currentDay != dayNumber) {
            trip.currentDay = dayNumber;
            Trip.setDayNumber(DatabaseHelper.getInstance(fragment.getContext()), dayNumber, trip.pk, trip.shareId);
        }
        return true;
    }

    @Override
    public void onResult(Boolean ready) {
        if (ready == null || !ready || fragment.isActivityGone()) {
            return;
        }
        PoiVisitDialog.show(periodType, subjectId, poiId, visitPk, name, fragment.getChildFragmentManager());
    }
}
