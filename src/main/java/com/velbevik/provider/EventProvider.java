package com.velbevik.provider;

import android.content.Context;
import android.database.Cursor;
import android.provider.CalendarContract;

/**
 * The events of one device calendar, read through the system calendar provider (needs
 * READ_CALENDAR).
 */
public final class EventProvider {

    private static final String[] COLUMNS = {
            CalendarContract.Events._ID,
            CalendarContract.Events.CALENDAR_ID,
            CalendarContract.Events.TITLE,
            CalendarContract.Events.DESCRIPTION,
            CalendarContract.Events.EVENT_LOCATION,
            CalendarContract.Events.EVENT_COLOR,
            CalendarContract.Events.DTSTART,
            CalendarContract.Events.DTEND,
            CalendarContract.Events.DURATION,
            CalendarContract.Events.ALL_DAY,
            CalendarContract.Events.EVENT_TIMEZONE,
            CalendarContract.Events.EVENT_END_TIMEZONE,
    };

    private EventProvider() {
    }

    /**
     * The calendar's events that start within [startRange, endRange] (millis), by start time, or
     * null when the provider can't be read; the caller closes it.
     */
    public static Cursor getEventsCursor(int calendarId, long startRange, long endRange, Context context) {
        return context.getContentResolver().query(CalendarContract.Events.CONTENT_URI, COLUMNS,
                CalendarContract.Events.CALENDAR_ID + "=? and " + CalendarContract.Events.DELETED + "=0 and "
                        + CalendarContract.Events.DTSTART + ">=? and " + CalendarContract.Events.DTSTART + "<=?",
                new String[]{String.valueOf(calendarId), String.valueOf(startRange), String.valueOf(endRange)},
                CalendarContract.Events.DTSTART + " asc");
    }
}
