package com.velbevik.view.fragment.trip.visitswitch;

import android.database.Cursor;

import androidx.recyclerview.widget.RecyclerView;

import com.velbevik.guide.Trip;

/**
 * What the visit rows and their adapter ask of the list that shows one trip day.
 */
public interface VisitCallbacks {

    /**
     * A visit row was tapped; visitId is the place's key and visitPk the visit's own key.
     */
    void onVisitClicked(int dayNumber, int periodType, int subjectId, int visitId, int visitPk, String name);

    /**
     * The row's drag handle was touched.
     */
    void startDrag(RecyclerView.ViewHolder holder);

    Trip getTrip();

    /**
     * The rows of the trip's current day, headers included, read again after a drop.
     */
    Cursor queryVisits();
}
