/*
 * Turns the events cursor for one calendar and time range into a flat list in which each new day
 * gets a header entry before its events. For each row the code picks a display time zone, builds a
 * header the first time that row's start-of-day value is seen, and then builds the event itself.
 * setDuration runs last because it reads the start and end already copied into the event. Errors
 * are logged, and the list built so far is returned.
 */
package com.velbevik.calendar;

import android.content.Context;
import android.database.Cursor;

import com.velbevik.database.Database;
import com.velbevik.provider.EventProvider;
import com.velbevik.tools.DateFormatUtils;
import com.velbevik.tools.ErrorLogger;
import com.velbevik.tools.StringUtils;
import com.velbevik.util.DateUtils;
import com.runawaytrips.guides.alicante.R;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.TimeZone;

public final class EventQuery
{
    public static ArrayList<CalendarEvent> queryEvents(int calendarId, long startRange, long endRange, final Context context)
    {
        final ArrayList<CalendarEvent> results = new ArrayList<>();

        // Both range bounds pass through shiftByOffset with true before the provider query runs,
        // and try-with-resources closes the cursor.
        try (final Cursor c = EventProvider.getEventsCursor(calendarId, DateUtils.shiftByOffset(startRange, true), DateUtils.shiftByOffset(endRange, true), context))
        {
            // Holds the start-of-day values that already have a header; it is a list, so each
            // lookup scans all earlier headers.
            final ArrayList<Long> headers = new ArrayList<>();
            // One formatter is reused for every row, so its time zone is reset on each pass before
            // it formats a header.
            final DateFormat df = DateFormatUtils.getDateFormat(context);
            final TimeZone defTimeZone = TimeZone.getDefault();

            while (c != null && c.moveToNext())
            {
                // process the events
                long currTime = System.currentTimeMillis();
                final String eventTimezoneId = Database.getString(c, "eventTimezone");
                // An event counts as normalized when its zone is UTC in any letter case, or when
                // it has the same offset as the device zone at this moment. For example, an event
                // zone two hours ahead on a device also two hours ahead takes the UTC branch,
                // while an empty zone never does.
                final boolean timezoneNormalized = "UTC".equalsIgnoreCase(eventTimezoneId) ||
                                                   (!StringUtils.isEmpty(eventTimezoneId) && TimeZone.getTimeZone(eventTimezoneId).getOffset(currTime)
                                                                          ==
                                                                          TimeZone.getTimeZone(defTimeZone.getID()).getOffset(currTime));

                final long eventStartMillis = Database.getLong(c, "dtstart");
                final long eventEndMillis = Database.getLong(c, "dtend");
                final boolean eventAllDay = Database.getInt(c, "allDay") == 1;

                long headerTime;
                if (timezoneNormalized)
                {
                    df.setTimeZone(TimeZone.getTimeZone("UTC"));
                    headerTime = DateUtils.startOfDayMillisInZone(eventStartMillis, "UTC");
                }
                else
                {
                    df.setTimeZone(defTimeZone);
                    headerTime = DateUtils.startOfDayMillisInZone(eventStartMillis, null);
                }

                // Headers are keyed by day, not by row order, so if a day's events are not
                // adjacent, only the first of them gets a header before it.
                if (!headers.contains(headerTime))
                {
                    headers.add(headerTime);

                    // A header takes the negated cursor position as its id, so the header before
                    // row 3 gets id -3 and the header for row 0 gets id 0.
                    final CalendarEvent dateHeader = new CalendarEvent(-c.getPosition(), calendarId);
                    dateHeader.title = df.format(headerTime);
                    dateHeader.isHeader = true;
                    results.add(dateHeader);
                }

                // Get the event values
                final CalendarEvent evt = new CalendarEvent(Database.getInt(c, "_id"),
                                                            Database.getInt(c, "calendar_id"));

                // An empty title falls back to the localized New_event string.
                evt.title = StringUtils.defaultIfEmpty(Database.getString(c, "title"), context.getString(R.string.New_event));
                evt.timezone = eventTimezoneId;
                evt.endTimezone = Database.getString(c, "eventEndTimezone");
                evt.color = Database.getInt(c, "eventColor");
                evt.location = Database.getString(c, "eventLocation");
                evt.description = Database.getString(c, "description");
                evt.startMillis = eventStartMillis;
                evt.endMillis = eventEndMillis;
                evt.allDay = eventAllDay;
                evt.setDuration(Database.getString(c, "duration"));
                results.add(evt);
            }
        }
        catch (final Exception e)
        {
            ErrorLogger.log(e, false);
        }

        return results;
    }
}
