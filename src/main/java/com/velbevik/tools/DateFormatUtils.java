package com.velbevik.tools;

import android.content.Context;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Date, time and duration formats for display, in the app's language. Each call returns a new
 * instance, so callers may change its zone.
 */
public final class DateFormatUtils {

    private DateFormatUtils() {
    }

    /**
     * Medium date, e.g. "May 1, 2024".
     */
    public static DateFormat getDateFormat(Context context) {
        return DateFormat.getDateInstance(DateFormat.MEDIUM, AppPreferences.getLocale(context));
    }

    /**
     * Short date, e.g. "5/1/24".
     */
    public static DateFormat getShortDateFormat(Context context) {
        return DateFormat.getDateInstance(DateFormat.SHORT, AppPreferences.getLocale(context));
    }

    /**
     * Short time, e.g. "2:30 PM".
     */
    public static DateFormat getLocalTimeFormat(Context context) {
        return DateFormat.getTimeInstance(DateFormat.SHORT, AppPreferences.getLocale(context));
    }

    /**
     * Week day, day and month, e.g. "Wed, May 1".
     */
    public static DateFormat getDayFormat(Context context) {
        return bestPattern(context, "EEEdMMM");
    }

    /**
     * Month and year, e.g. "May 2024".
     */
    public static DateFormat getMonthFormat(Context context) {
        return bestPattern(context, "MMMMyyyy");
    }

    private static DateFormat bestPattern(Context context, String skeleton) {
        Locale locale = AppPreferences.getLocale(context);
        return new SimpleDateFormat(android.text.format.DateFormat.getBestDateTimePattern(locale, skeleton), locale);
    }

    /**
     * Reads value with source and writes it with display. Unparseable text is returned as it is.
     */
    public static String formatTime(String value, SimpleDateFormat source, DateFormat display) {
        try {
            return display.format(source.parse(value));
        } catch (Exception e) {
            return StringUtils.nullToEmpty(value);
        }
    }

    public static void setTimeText(String value, SimpleDateFormat source, DateFormat display, TextView view) {
        view.setText(formatTime(value, source, display));
    }

    /**
     * A duration given in milliseconds, e.g. "2 h 05 min ".
     */
    public static String formatDuration(long millis, Context context) {
        return formatDuration(TimeUnit.MILLISECONDS.toMinutes(millis), false, context) + " ";
    }

    /**
     * A duration given in minutes: "2 h 05 min" or "45 min", or compact "2h05" and "45min".
     */
    public static String formatDuration(long minutes, boolean compact, Context context) {
        Locale locale = AppPreferences.getLocale(context);
        long hours = minutes / 60;
        long rest = minutes % 60;
        if (hours == 0) {
            return String.format(locale, compact ? "%dmin" : "%d min", rest);
        }
        return String.format(locale, compact ? "%dh%02d" : "%d h %02d min", hours, rest);
    }
}
