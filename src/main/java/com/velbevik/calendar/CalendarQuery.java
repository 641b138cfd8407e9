/*
 * Reads every row of the calendars cursor into an AgendaItem that carries id, name, time zone and
 * colour. Any exception ends the read and is logged, so callers get the items built so far or an
 * empty list, never null.
 */
package com.velbevik.calendar;

import android.content.Context;
import android.database.Cursor;

import com.velbevik.database.Database;
import com.velbevik.provider.CalendarProvider;
import com.velbevik.tools.ErrorLogger;

import java.util.ArrayList;

public final class CalendarQuery
{
    public static ArrayList<AgendaItem> queryCalendars(final Context context)
    {
        final ArrayList<AgendaItem> results = new ArrayList<>();

        // try-with-resources closes the cursor, and a null cursor skips both the loop and the
        // close.
        try (final Cursor c = CalendarProvider.getCalendarsCursor(context))
        {
            while (c != null && c.moveToNext())
            {
                // Get the field values
                final AgendaItem cal = new AgendaItem(Database.getInt(c, "_id"));
                cal.name = Database.getString(c, "name");
                final String timeZoneId = Database.getString(c, "calendar_timezone");
                cal.timezone = timeZoneId;
                cal.color = Database.getInt(c, "calendar_color");
                results.add(cal);
            }
        }
        catch (final Exception e)
        {
            ErrorLogger.log(e, false);
        }

        return results;
    }
}
