package com.velbevik.view.deeplink;

/**
 * What a trip calendar (CalendarFragment) tells its host, the parent fragment or else the
 * activity. Day indexes are zero-based, day numbers one-based.
 */
public final class CalendarHost {

    private CalendarHost() {
    }

    /**
     * A host that lets the user pick a day.
     */
    public interface Listener {
        /**
         * The trip has no day to show.
         */
        void onSelectionCleared();

        /**
         * The calendar was (re)loaded on the trip's current day, which falls in this year.
         */
        void onYearSelected(int year);

        /**
         * The selection moved into another month (Calendar.MONTH).
         */
        void onMonthSelected(int month);

        /**
         * The user picked the day at this index.
         */
        void onDaySelected(int day);
    }

    /**
     * A host that pages through the trip's days along with the calendar.
     */
    public interface CalendarHostListener {
        /**
         * The calendar was (re)loaded on this day number.
         */
        void onDayChanged(int currentDay);

        /**
         * A day was tapped.
         */
        void handleEditorAction(int index);

        /**
         * The previous-day button was pressed.
         */
        void handleJournalAction(int index);

        /**
         * The next-day button was pressed.
         */
        void handleDownloadAction(int index);

        /**
         * The calendar goes to the background; the host keeps its position.
         */
        void saveSelectedTab();
    }
}
