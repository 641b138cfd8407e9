package com.velbevik.view.fragment.trip.holder;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * A row of a trip day. Each bind stores the row's visit ids here so that the row's click handlers
 * act on the row the holder shows now.
 */
public class BaseTripHolder extends RecyclerView.ViewHolder {
    /** Row key of the entry (the _id column). */
    int entryId;
    int position;
    int subjectId;
    int dayNumber;
    int periodType;
    int orderInView;
    boolean validCoordinate;
    boolean startingPoint;

    public BaseTripHolder(View itemView) {
        super(itemView);
    }
}
