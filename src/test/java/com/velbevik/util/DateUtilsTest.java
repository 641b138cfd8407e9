/*
 * Covers DateUtils: second-based dates with 0 or 1 meaning now, an inclusive date range in which a
 * null end counts as outside, fractional day differences in which a start of 0 gives 0, and
 * truncation to local midnight.
 */
package com.velbevik.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

/** The date rules behind a guide's free window and the one-day freshness of downloaded data. */
public class DateUtilsTest {

    @Test
    public void freeWindowDatesAreSecondsAndAMissingDateMeansNow() {
        long before = System.currentTimeMillis();
        assertTrue(DateUtils.toMillisOrNow(0) >= before);
        // Both 0 and 1 count as a missing date and give the current time.
        assertTrue(DateUtils.toMillisOrNow(1) >= before);
        // Seconds are multiplied by 1000: 1700000000 s becomes 1700000000000 ms.
        assertEquals(1700000000000L, DateUtils.toMillisOrNow(1700000000L));
    }

    @Test
    public void rangeIsInclusiveAndNullIsOutside() {
        Date start = new Date(1000), end = new Date(5000);
        assertTrue(DateUtils.isInRange(start, end, new Date(1000)));
        // Both ends are inclusive, while 5001 falls just outside.
        assertTrue(DateUtils.isInRange(start, end, new Date(5000)));
        assertFalse(DateUtils.isInRange(start, end, new Date(5001)));
        assertFalse(DateUtils.isInRange(start, null, new Date(3000)));
    }

    @Test
    public void staleOnlyFromTheNextDay() {
        Calendar day = Calendar.getInstance();
        day.set(2026, Calendar.MARCH, 10, 9, 30, 0);
        long morning = day.getTimeInMillis();
        // The result is a fractional day count: 10 hours is about 0.42, below 1, while 30 hours is
        // 1.25.
        assertTrue(DateUtils.daysBetween(morning, morning + TimeUnit.HOURS.toMillis(10)) < 1.0);
        assertTrue(DateUtils.daysBetween(morning, morning + TimeUnit.HOURS.toMillis(30)) >= 1.0);
        // A start of 0 gives 0 days, not the full span up to the morning.
        assertEquals(0, DateUtils.daysBetween(0, morning), 0);
        Date midnight = DateUtils.startOfDay(new Date(morning));
        day.setTime(midnight);
        assertEquals(0, day.get(Calendar.HOUR_OF_DAY));
        // Truncation keeps 10 March and sets hour 0.
        assertEquals(10, day.get(Calendar.DAY_OF_MONTH));
    }
}
