package com.velbevik.tools;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Formats of the date strings the servers send and the app stores. Each call returns a new
 * instance in the device's zone, so callers may change its zone and use it on any thread.
 */
public final class DateFormats {

    private DateFormats() {
    }

    /**
     * Server date and time, "2024-05-01T14:30:00", without a zone. Parsing also takes
     * "2024-05-01 14:30:00" and a date alone, "2024-05-01" (midnight).
     */
    public static SimpleDateFormat dateTimeFormat() {
        return new ServerDateTimeFormat();
    }

    /**
     * Server date, "2024-05-01".
     */
    public static SimpleDateFormat dateFormat() {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    }

    /**
     * 24-hour time, "14:30".
     */
    public static SimpleDateFormat timeFormat() {
        return new SimpleDateFormat("HH:mm", Locale.US);
    }

    /**
     * 12-hour time, "02:30 PM".
     */
    public static SimpleDateFormat time12() {
        return new SimpleDateFormat("hh:mm a", Locale.US);
    }

    private static final class ServerDateTimeFormat extends SimpleDateFormat {

        private static final String[] FALLBACK_PATTERNS = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd"};

        ServerDateTimeFormat() {
            super("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        }

        @Override
        public Date parse(String text, ParsePosition pos) {
            final int start = pos.getIndex();
            Date date = super.parse(text, pos);
            for (int i = 0; date == null && i < FALLBACK_PATTERNS.length; i++) {
                SimpleDateFormat fallback = new SimpleDateFormat(FALLBACK_PATTERNS[i], Locale.US);
                fallback.setTimeZone(getTimeZone());
                fallback.setLenient(isLenient());
                pos.setIndex(start);
                pos.setErrorIndex(-1);
                date = fallback.parse(text, pos);
            }
            return date;
        }
    }
}
