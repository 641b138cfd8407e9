/*
 * Holds one calendar row, which is either a real event or a date header, in public fields that
 * EventQuery fills straight from a cursor. Identity is the pair of id and calendar id, so equals
 * and hashCode ignore times and text. setDuration must run after startMillis and endMillis are
 * set, because it fills endMillis only while that is still below 1.
 */
package com.velbevik.calendar;

import com.velbevik.tools.ErrorLogger;
import com.velbevik.tools.StringUtils;

import java.util.Calendar;

public final class CalendarEvent
{

    private final int  calendarId;
    public final  int  id;
    public        long startMillis;
    public        long endMillis;
    int                color;
    public        String title;
    public        String description;
    public        String location;
    public        String timezone;
    public        String endTimezone;
    private       String duration;
    public        boolean allDay;
    public        boolean flagged = false;
    public        boolean isHeader = false;
    public        String type  = "activity";

    public CalendarEvent(int id, int calendarId)
    {
        this.id = id;
        this.calendarId = calendarId;
    }

    // derives the end time from the duration when no end time is set (one hour by default)
    public final CalendarEvent setDuration(String value)
    {
        // With a start of 10:00 and a value that parses to 1800 seconds, the end becomes 10:30. A
        // parse of 0 or less gives 11:00, and a parse result beyond int range wraps in the cast.
        if (endMillis < 1 && !StringUtils.isEmpty(value))
        {
            try
            {
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(startMillis);
                int durationSecs = (int) DurationParser.parseSeconds(value);
                calendar.add(Calendar.SECOND, durationSecs <= 0 ? 3600 : durationSecs);
                endMillis = calendar.getTimeInMillis();
            }
            catch (Exception ex)
            {
                // A failed parse is only logged: endMillis keeps its value, and the raw value is
                // still stored below.
                ErrorLogger.log(ex, false);
            }
        }
        duration = value;
        return this;
    }

    @Override
    public final boolean equals(final Object obj)
    {
        if (obj instanceof CalendarEvent)
        {
            final CalendarEvent evt = (CalendarEvent) obj;
            return evt.id == this.id && evt.calendarId == this.calendarId;
        }

        return false;
    }

    @Override
    public final int hashCode()
    {
        // Combines both identity fields, so id 2 in calendar 5 hashes to 67.
        return 31 * id + calendarId;
    }

    public final boolean hasLocation()
    {
        return !StringUtils.isEmpty(location);
    }
}
