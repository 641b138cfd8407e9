package com.velbevik.provider;

import android.content.Context;
import android.database.Cursor;
import android.provider.CalendarContract;

/**
 * The device's calendars, read through the system calendar provider (needs READ_CALENDAR).
 */
public final class CalendarProvider {

    private static final String[] COLUMNS = {
            CalendarContract.Calendars._ID,
            CalendarContract.Calendars.NAME,
            CalendarContract.Calendars.CALENDAR_TIME_ZONE,
            CalendarContract.Calendars.CALENDAR_COLOR,
    };

    private CalendarProvider() {
    }

    /** The visible calendars, or null when the provider can't be read; the caller closes it. */
    public static Cursor getCalendarsCursor(Context context) {
        return context.getContentResolver().query(CalendarContract.Calendars.CONTENT_URI, COLUMNS,
                CalendarContract.Calendars.VISIBLE + "=?", new String[]{"1"},
                CalendarContract.Calendars.NAME + " asc");
    }
}
