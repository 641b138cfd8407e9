/*
 * Turns a duration text into seconds in one left-to-right pass: an optional sign, a required P,
 * then digit runs that each end in a unit letter and are added to a running total, with T skipped.
 * For example, "PT1H30M" gives 3600 + 1800 = 5400.
 */
package com.velbevik.calendar;

/**
 * Reads the duration of a calendar event, in the RFC 5545 form the calendar provider stores
 * ("P3600S", "PT1H30M", "P1D", "-P1W"...).
 */
final class DurationParser {

    private DurationParser() {
    }

    /** The duration in seconds; throws IllegalArgumentException for text that is no duration. */
    static long parseSeconds(String value) {
        // Trimming and upper-casing let " pt1h " parse the same as "PT1H".
        String text = value.trim().toUpperCase(java.util.Locale.ROOT);
        int i = 0;
        int sign = 1;
        if (i < text.length() && (text.charAt(i) == '+' || text.charAt(i) == '-')) {
            sign = text.charAt(i) == '-' ? -1 : 1;
            i++;
        }
        if (i >= text.length() || text.charAt(i) != 'P') {
            throw new IllegalArgumentException("Not a duration: " + value);
        }
        i++;
        long seconds = 0;
        // -1 means no digits have been read since the last unit, so a unit with no number ("PH")
        // throws here, and digits with no unit ("P5") throw after the loop.
        long number = -1;
        for (; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c >= '0' && c <= '9') {
                number = (number < 0 ? 0 : number * 10) + (c - '0');
            } else if (c == 'T') {
                continue;
            } else {
                if (number < 0) {
                    throw new IllegalArgumentException("Not a duration: " + value);
                }
                switch (c) {
                    case 'W': seconds += number * 7 * 86400; break;
                    case 'D': seconds += number * 86400; break;
                    case 'H': seconds += number * 3600; break;
                    case 'M': seconds += number * 60; break;
                    case 'S': seconds += number; break;
                    default: throw new IllegalArgumentException("Not a duration: " + value);
                }
                number = -1;
            }
        }
        if (number >= 0) {
            throw new IllegalArgumentException("Not a duration: " + value);
        }
        // The sign applies to the whole total, so "-P1W" gives -604800.
        return sign * seconds;
    }
}
