/*
 * Calendar-based date helpers. Unless a zone id is passed, they work in the device's default time
 * zone and locale. Several treat small inputs (below 1 or 2) as "no value" and return 0, -1, null
 * or the current time instead. Values are passed as epoch milliseconds, except where a method
 * converts from or to seconds.
 */
package com.velbevik.util;

import com.velbevik.format.FormatLocales;
import com.velbevik.tools.StringUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 * Date/time helpers.
 */
public final class DateUtils {

    public static boolean isToday(Date dateToCompare) {
        return isSameDay(dateToCompare, Calendar.getInstance().getTime());
    }

    /**
     * A null on either side gives false. Equality means the same era, year and day of year in the
     * default zone, regardless of time of day.
     */
    public static boolean isSameDay(Date date1, Date date2) {
        if (date1 == null || date2 == null) {
            return false;
        }
        Calendar c1 = Calendar.getInstance();
        c1.setTime(date1);
        Calendar c2 = Calendar.getInstance();
        c2.setTime(date2);
        return isSameDayOfYear(c1, c2);
    }

    private static boolean isSameDayOfYear(Calendar c1, Calendar c2) {
        return c1 != null
                && c2 != null
                && isSameYear(c1, c2)
                && c1.get(Calendar.DAY_OF_YEAR) == c2.get(Calendar.DAY_OF_YEAR);
    }

    public static boolean isSameYear(Calendar c1, Calendar c2) {
        return c1 != null
                && c2 != null
                && c1.get(Calendar.ERA) == c2.get(Calendar.ERA)
                && c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR);
    }

    public static long todayStartSeconds() {
        return startOfDay(Calendar.getInstance().getTime()).getTime() / 1000;
    }

    public static Date startOfDay(final Date date) {
        final Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        // HOUR_OF_DAY is set last and takes precedence over AM_PM, so 15:42:10.500 becomes
        // 00:00:00.000 of the same day.
        cal.set(Calendar.AM_PM, Calendar.AM);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTime();
    }

    /**
     * Both bounds are inclusive. The equals checks also return true when dateCheck matches a bound
     * even if startDate is after endDate.
     */
    public static boolean isInRange(Date startDate, Date endDate, Date dateCheck) {
        if (startDate == null || endDate == null || dateCheck == null) {
            return false;
        }
        return dateCheck.equals(startDate)
                || dateCheck.equals(endDate)
                || (!dateCheck.before(startDate) && !dateCheck.after(endDate));
    }

    public static boolean isYesterday(Date date) {
        final Calendar c = Calendar.getInstance();
        // This steps back one calendar day from now, across month and year boundaries.
        c.add(Calendar.DAY_OF_YEAR, -1);
        return isSameDay(date, c.getTime());
    }

    public static long startOfDayMillis(long date) {
        return startOfDayMillisInZone(date, null);
    }

    /**
     * An empty or null zone id keeps the default zone. TimeZone.getTimeZone returns GMT for an id
     * it does not recognise.
     */
    public static long startOfDayMillisInZone(long date, String timeZoneId) {
        Calendar calendarStart = Calendar.getInstance();
        if (!StringUtils.isEmpty(timeZoneId)) {
            calendarStart.setTimeZone(TimeZone.getTimeZone(timeZoneId));
        }
        calendarStart.setTimeInMillis(date);
        calendarStart.set(Calendar.AM_PM, Calendar.AM);
        calendarStart.set(Calendar.HOUR_OF_DAY, 0);
        calendarStart.set(Calendar.MINUTE, 0);
        calendarStart.set(Calendar.SECOND, 0);
        calendarStart.set(Calendar.MILLISECOND, 0);
        return calendarStart.getTimeInMillis();
    }

    public static double absDaysBetween(final long start, final long end) {
        return Math.abs(daysBetween(start, end));
    }

    public static double daysBetween(final long start, final long end) {
        // Equal values, or either value below 1, give 0.
        if (start == end || start < 1 || end < 1) {
            return 0;
        }
        Calendar calendarStart = Calendar.getInstance();
        calendarStart.setTimeInMillis(start);
        // Only the hour is zeroed, so minutes and seconds remain. For example, 10:30 to 09:15 the
        // next day gives (24 h − 15 min) / 24 h ≈ 0.9896, not 1.
        calendarStart.set(Calendar.HOUR_OF_DAY, 0);
        final long from = calendarStart.getTimeInMillis();
        calendarStart.setTimeInMillis(end);
        calendarStart.set(Calendar.HOUR_OF_DAY, 0);
        final long till = calendarStart.getTimeInMillis();
        return (double) (till - from) / TimeUnit.DAYS.toMillis(1);
    }

    public static double daysBetweenRaw(final long start, final long end) {
        if (start == end) {
            return 0;
        }
        // Exact elapsed time in days, negative when end is before start; 36 hours gives 1.5.
        return (double) (end - start) / TimeUnit.DAYS.toMillis(1);
    }

    public static long hoursBetween(final long start, final long end) {
        final long seconds = secondsBetween(start, end);
        // Integer division truncates toward zero, so 5,400 seconds gives 1 hour.
        return seconds / 60 / 60;
    }

    public static long secondsBetween(final long start, final long end) {
        return (end - start) / 1000;
    }

    /**
     * @return {@link Date utc now}
     */
    public static Date getUtcNow() {
        final Calendar calendar = Calendar.getInstance();
        final Date date = calendar.getTime();
        return toUtcDate(date);
    }

    /**
     * The instant is formatted as GMT wall time and then parsed back as default-zone wall time.
     * The result is the UTC clock reading shown as local time, shifted by the zone offset, with
     * milliseconds dropped. In UTC+2 at 14:00 local, the returned Date shows 12:00 local. If
     * parsing fails, the current time is returned.
     */
    private static Date toUtcDate(final Date date) {
        try {
            final String pattern = "yyyy-MMM-dd HH:mm:ss";
            final SimpleDateFormat sdf = new SimpleDateFormat(pattern);
            sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
            final String strDate = sdf.format(date);
            final SimpleDateFormat sdf2 = new SimpleDateFormat(pattern);
            return sdf2.parse(strDate);
        } catch (final Exception ex) {
            return Calendar.getInstance().getTime();
        }
    }

    /**
     * The given Calendar is changed in place and returned, not copied.
     */
    public static Calendar startOfDayCalendar(final Calendar cal) {
        cal.set(Calendar.AM_PM, Calendar.AM);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal;
    }

    public static Date dayFloor(final Date date) {
        final Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.set(Calendar.AM_PM, cal.getActualMinimum(Calendar.AM_PM));
        cal.set(Calendar.HOUR_OF_DAY, cal.getActualMinimum(Calendar.HOUR_OF_DAY));
        cal.set(Calendar.MINUTE, cal.getActualMinimum(Calendar.MINUTE));
        cal.set(Calendar.SECOND, cal.getActualMinimum(Calendar.SECOND));
        cal.set(Calendar.MILLISECOND, cal.getActualMinimum(Calendar.MILLISECOND));
        return cal.getTime();
    }

    /**
     * The actual maxima give 23:59:59.999 of the same day.
     */
    public static Date dayCeiling(final Date date) {
        final Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.set(Calendar.AM_PM, cal.getActualMaximum(Calendar.AM_PM));
        cal.set(Calendar.HOUR_OF_DAY, cal.getActualMaximum(Calendar.HOUR_OF_DAY));
        cal.set(Calendar.MINUTE, cal.getActualMaximum(Calendar.MINUTE));
        cal.set(Calendar.SECOND, cal.getActualMaximum(Calendar.SECOND));
        cal.set(Calendar.MILLISECOND, cal.getActualMaximum(Calendar.MILLISECOND));
        return cal.getTime();
    }

    public static long endOfDayMillisInZone(long date, String timeZoneId) {
        // Values below 1 give 0. Otherwise the result is 23:59:59.999 of that day in the chosen
        // zone, with the zone id rules as in startOfDayMillisInZone.
        if (date < 1) {
            return 0;
        }
        Calendar calendarStart = Calendar.getInstance();
        if (!StringUtils.isEmpty(timeZoneId)) {
            calendarStart.setTimeZone(TimeZone.getTimeZone(timeZoneId));
        }
        calendarStart.setTimeInMillis(date);
        calendarStart.set(Calendar.AM_PM, calendarStart.getActualMaximum(Calendar.AM_PM));
        calendarStart.set(Calendar.HOUR_OF_DAY, calendarStart.getActualMaximum(Calendar.HOUR_OF_DAY));
        calendarStart.set(Calendar.MINUTE, calendarStart.getActualMaximum(Calendar.MINUTE));
        calendarStart.set(Calendar.SECOND, calendarStart.getActualMaximum(Calendar.SECOND));
        calendarStart.set(Calendar.MILLISECOND, calendarStart.getActualMaximum(Calendar.MILLISECOND));
        return calendarStart.getTimeInMillis();
    }

    public static Date startOfDayDate(long date) {
        Calendar calendarStart = Calendar.getInstance();
        calendarStart.setTimeInMillis(date);
        calendarStart.set(Calendar.HOUR_OF_DAY, 0);
        calendarStart.set(Calendar.MINUTE, 0);
        calendarStart.set(Calendar.SECOND, 0);
        calendarStart.set(Calendar.MILLISECOND, 0);
        return calendarStart.getTime();
    }

    public static long toMillisOrNow(final long value) {
        // Values below 2 give the current time in milliseconds. Anything else is taken as seconds,
        // so 90 gives 90,000.
        if (value < 2) {
            try {
                return System.currentTimeMillis();
            } catch (final Exception ignored) {
                return System.currentTimeMillis();
            }
        }
        return value * 1000;
    }

    /**
     * Unlike toDateFromSeconds, this takes milliseconds as they are.
     */
    public static Date toDateOrNull(final long value) {
        if (value < 2) {
            return null;
        }
        return new Date(value);
    }

    public static Date toDateFromSeconds(final long value) {
        if (value < 2) {
            return null;
        }
        return new Date(secondsToMillis(value));
    }

    public static long millisToSeconds(final Long millis) {
        // Null gives -1; otherwise the value is divided by 1000 with truncation, so 1,999 gives 1.
        if (millis == null) {
            return -1;
        }
        return millis / 1000;
    }

    /**
     * The default-style zone offset at that instant is added, so in UTC+2 the result is two hours
     * later: the local wall-clock time read as if it were UTC.
     */
    public static long toGmtMillis(final Calendar date) {
        final Date time = date.getTime();
        final int offset = date.getTimeZone().getOffset(time.getTime());
        final Calendar gmtCal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        gmtCal.setTime(time);
        gmtCal.add(Calendar.MILLISECOND, offset);
        return gmtCal.getTime().getTime();
    }

    /**
     * Values below 1 give 0. The default zone's offset at that instant is subtracted when subtract
     * is true and added otherwise.
     */
    public static long shiftByOffset(final long date, boolean subtract) {
        if (date < 1) {
            return 0;
        }
        final Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(date);
        final Date time = calendar.getTime();
        final int offset = calendar.getTimeZone().getOffset(time.getTime());
        final Calendar gmtCal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        gmtCal.setTime(time);
        if (subtract) {
            gmtCal.add(Calendar.MILLISECOND, -offset);
        } else {
            gmtCal.add(Calendar.MILLISECOND, offset);
        }
        return gmtCal.getTime().getTime();
    }

    public static String formatGmtOffset(final Double offsetHours) {
        // Offsets outside −12…+14 hours, or null, give an empty string.
        if (offsetHours == null || offsetHours < -12 || offsetHours > 14) {
            return "";
        }
        // For example, 5.5 gives 19,800,000 ms and "GMT+05:30". Hours and minutes are taken with
        // truncating division and then abs, so −3.5 gives "GMT-03:30" and −0.5 gives "GMT-00:30".
        int milliseconds = (int) (offsetHours * 60 * 60 * 1000);
        return String.format(FormatLocales.locale, "GMT%s%02d:%02d",
                milliseconds >= 0 ? "+" : "-",
                Math.abs(milliseconds / (60 * 60 * 1000)),
                Math.abs(milliseconds / (60 * 1000) % 60));
    }

    public static long startOfDayMillisMin(final long date) {
        // Values below 1 give 0. Otherwise this returns the start of that day in the default zone.
        if (date < 1) {
            return 0;
        }
        Calendar calendarStart = Calendar.getInstance();
        String timeZoneId = null;
        if (!StringUtils.isEmpty(timeZoneId)) {
            calendarStart.setTimeZone(TimeZone.getTimeZone(timeZoneId));
        }
        calendarStart.setTimeInMillis(date);
        calendarStart.set(Calendar.AM_PM, calendarStart.getActualMinimum(Calendar.AM_PM));
        calendarStart.set(Calendar.HOUR_OF_DAY, calendarStart.getActualMinimum(Calendar.HOUR_OF_DAY));
        calendarStart.set(Calendar.MINUTE, calendarStart.getActualMinimum(Calendar.MINUTE));
        calendarStart.set(Calendar.SECOND, calendarStart.getActualMinimum(Calendar.SECOND));
        calendarStart.set(Calendar.MILLISECOND, calendarStart.getActualMinimum(Calendar.MILLISECOND));
        return calendarStart.getTimeInMillis();
    }

    public static long durationMillis(final long days, final long hours, final long minutes) {
        // For example, 1 day, 2 hours and 30 minutes give 86,400,000 + 7,200,000 + 1,800,000 =
        // 95,400,000 ms.
        return TimeUnit.DAYS.toMillis(days)
                + TimeUnit.HOURS.toMillis(hours)
                + TimeUnit.MINUTES.toMillis(minutes);
    }

    /**
     * Converts a seconds-precision epoch value to milliseconds, returning -1 for values below 2.
     */
    public static long secondsToMillis(final long seconds) {
        if (seconds < 2) {
            return -1;
        }
        return seconds * 1000;
    }

    /**
     * Seconds to milliseconds when toMillis is set, milliseconds to seconds otherwise, as the
     * database keeps its timestamps in seconds.
     */
    public static long convertTimestamp(final long value, final boolean toMillis) {
        return toMillis ? secondsToMillis(value) : millisToSeconds(value);
    }
}
