/*
 * Checks ShowNotificationTask.isTimeInRange with start, end and current times built by parseTime,
 * covering times inside, before and after a window, windows of a few minutes, and a whole-day
 * window.
 */
package ru.pelraro.util.gcm;

import java.util.Date;

import junit.framework.TestCase;

public class NotificationTimeRangeTest extends TestCase {
    static long parseTime(String time) {
        // The Date constructor takes the year as an offset from 1900 and a zero-based month, but
        // only the fixed day matters: every parsed time falls on that same day in the default time
        // zone, so results depend on hour and minute alone.
        final Date date = new Date(2000, 1, 1);
        date.setHours(Integer.parseInt(time.split(":")[0]));
        date.setMinutes(Integer.parseInt(time.split(":")[1]));
        date.setSeconds(0);
        return date.getTime();
    }

    public void testInsideRange() {
        assertTrue(ShowNotificationTask.isTimeInRange(parseTime("09:00"), parseTime("21:00"), parseTime("14:00")));
    }

    public void testOutsideRange() {
        assertFalse(ShowNotificationTask.isTimeInRange(parseTime("09:00"), parseTime("21:00"), parseTime("22:00")));
    }

    public void testEarlyMinuteInRange() {
        assertTrue(ShowNotificationTask.isTimeInRange(parseTime("05:00"), parseTime("21:00"), parseTime("05:01")));
    }

    public void testNarrowWindowInRange() {
        // The current time "9:45" has no leading zero; parseInt reads it the same as "09:45".
        assertTrue(ShowNotificationTask.isTimeInRange(parseTime("09:30"), parseTime("09:50"), parseTime("9:45")));
    }

    public void testLateOutsideRange() {
        assertFalse(ShowNotificationTask.isTimeInRange(parseTime("23:25"), parseTime("23:50"), parseTime("23:00")));
    }

    public void testMinuteWindowInRange() {
        assertTrue(ShowNotificationTask.isTimeInRange(parseTime("02:35"), parseTime("02:45"), parseTime("02:36")));
    }

    public void testCurrentTimeInRange() {
        // Places the current hour on the same fixed date as the range, so only the time of day counts
        // and the range covers every hour of the day.
        final Date now = new Date();
        assertTrue(ShowNotificationTask.isTimeInRange(parseTime("00:00"), parseTime("23:59"), parseTime(now.getHours() + ":30")));
    }
}
