/*
 * Punch list for a sense, with a total and an array. Helpers return a reversed, capped slice,
 * element 0, the array size, and the punches or their count since local midnight of element 0's
 * day.
 */
package com.nortarix.android.bean;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

public class SensePunchesDto extends BaseDto {

    public int total;

    public PunchDto[] results;

    public List<PunchDto> getResultDates(int maxDays) {
        // Copies the first min(maxDays, length) punches and inserts each at the front, so the
        // order reverses: [A,B,C] with maxDays 2 gives [B,A]. Null results or a non-positive
        // maxDays give an empty list.
        ArrayList<PunchDto> ret = new ArrayList<PunchDto>();
        if (results != null) {
            for (int i = 0; i < Math.min(maxDays, results.length); i++) {
                ret.add(0, results[i]);
            }
        }
        return ret;
    }

    public PunchDto getMostRecentPunch() {
        PunchDto ret = null;
        if (results != null && results.length != 0) {
            ret = results[0];
        }
        return ret;
    }

    public int getPunchCount() {
        int count = 0;
        // Counts the array length, not total; gives 0 for null or empty.
        if (results != null && results.length != 0) {
            count = results.length;
        }
        return count;
    }

    public List<PunchDto> getLastDaysPunches() {
        // Returns null, not an empty list, when there are no punches.
        ArrayList<PunchDto> result = null;
        if (results != null && results.length != 0) {
            result = new ArrayList<PunchDto>();
            result.add(results[0]);
            long createdAt = results[0].created_at;
            Calendar c = new GregorianCalendar();
            // created_at is in seconds. The calendar, in the default time zone, is cut back to
            // midnight of that day and converted back to seconds.
            c.setTimeInMillis(createdAt * 1000);
            c.set(Calendar.HOUR_OF_DAY, 0);
            c.set(Calendar.MINUTE, 0);
            c.set(Calendar.SECOND, 0);
            c.set(Calendar.MILLISECOND, 0);
            long theday = c.getTime().getTime() / 1000;
            for (int i = 1; i < results.length; i++) {
                // Only punches strictly later than midnight are kept, so one at exactly 00:00:00
                // is left out; element 0 is always included.
                if (results[i].created_at > theday) {
                    result.add(results[i]);
                }
            }
        }
        return result;
    }

    public int getLastDaysPunchCount() {
        int result = 0;
        if (results != null && results.length != 0) {
            long createdAt = results[0].created_at;
            Calendar c = new GregorianCalendar();
            c.setTimeInMillis(createdAt * 1000);
            c.set(Calendar.HOUR_OF_DAY, 0);
            c.set(Calendar.MINUTE, 0);
            c.set(Calendar.SECOND, 0);
            c.set(Calendar.MILLISECOND, 0);
            long theday = c.getTime().getTime() / 1000;
            // Same rule as getLastDaysPunches, but it counts instead of collecting; element 0
            // counts as 1.
            result = 1;
            for (int i = 1; i < results.length; i++) {
                if (results[i].created_at > theday) {
                    result++;
                }
            }
        }
        return result;
    }

}
