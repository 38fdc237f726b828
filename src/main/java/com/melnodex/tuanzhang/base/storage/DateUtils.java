package com.melnodex.tuanzhang.base.storage;

import java.util.Calendar;

/**
 * Calendar-day comparisons of millisecond timestamps in the device's time zone.
 */
public class DateUtils {

    public static boolean isSameDay(long time1, long time2) {
        Calendar first = Calendar.getInstance();
        first.setTimeInMillis(time1);
        Calendar second = Calendar.getInstance();
        second.setTimeInMillis(time2);
        return first.get(Calendar.YEAR) == second.get(Calendar.YEAR)
                && first.get(Calendar.DAY_OF_YEAR) == second.get(Calendar.DAY_OF_YEAR);
    }
}
