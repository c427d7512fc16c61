/*
 * Computes the first and last instant of the month that contains a given Calendar, using that
 * Calendar's time zone.
 */
package com.nortarix.android.utils;

import java.util.Calendar;
import java.util.Date;

/**
 * 月份的起止时间
 */
public class CalendarUtils {

    /**
     * calendar 所在月第一天的 00:00:00.000
     */
    public static Date getFirstDayDateOfMonth(Calendar calendar) {
        // Works on a clone, so the caller's Calendar is left unchanged.
        Calendar c = (Calendar) calendar.clone();
        c.set(Calendar.DAY_OF_MONTH, 1);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }

    /**
     * calendar 所在月最后一天的 23:59:59.999
     */
    public static Date getLastDayDateOfMonth(Calendar calendar) {
        Calendar c = (Calendar) calendar.clone();
        // Uses the month's actual length, so a 30-day month ends on day 30 and February follows
        // the leap year.
        c.set(Calendar.DAY_OF_MONTH, c.getActualMaximum(Calendar.DAY_OF_MONTH));
        c.set(Calendar.HOUR_OF_DAY, 23);
        c.set(Calendar.MINUTE, 59);
        c.set(Calendar.SECOND, 59);
        c.set(Calendar.MILLISECOND, 999);
        return c.getTime();
    }
}
