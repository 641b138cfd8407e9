package com.velbevik.view.fragment.trip;

import org.mapsforge.a.a.a_2;

/**
 * What the trip list's rows ask of the trip screen: the edit mode, and the actions a visit, note,
 * picture or related POI row can start. Positions are adapter positions; day is the trip day.
 */
public interface TripCallbacks {
    /** A visit row was tapped: column -8 resets the trip, other columns select the day and period. */
    void onVisitChanged(int column, int period, int day, int poiId, int newPosition);

    /** A visit's activity was tapped; editAction 1 outside the activity list uses the adapter position. */
    void onPoiChosen(int activity, int period, int day, int type, int position, int editAction, boolean isActivityListTrigger);

    void onPoiSelected(int poiIndexInList, int day, int poiId);

    void onAlbumSelected(int picture, int day);

    boolean isEditing();

    void onLinkClicked(String url);

    void onReviewRequested(int position);

    void onVisitRemoved(int position, int day);

    /** Location of the day's starting point, or null. */
    a_2 getDayLocation(int day);
}
