package com.valdanor.pinduoduo.basekit.util2;

import com.valdanor.logger.Logger2;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class DateUtil {
    /**
     * Format date into provided format.
     *
     * @param date date to be formatted
     * @param format desired format
     * @return formatted date string
     */
    public static String formatDate(Date date, String format) {
        // Any failure, such as a null date or an invalid pattern, is logged and yields an empty
        // string instead of an exception.
        try {
            return FormatCache.getFormatter(format).format(date);
        } catch (Exception e) {
            Logger2.info("DateUtil", e);
        }
        return "";
    }

    /**
     * Format long integer time into provided format.
     *
     * @param time time to be formatted, support unit of millisecond or second
     * @param format desired format
     * @return formatted date string
     */
    public static String formatTime(long time, String format) {
        return formatDate(toDate(time), format);
    }

    /**
     * Convert long integer time into long values of millisecond
     *
     * @param time time to be formatted, support unit of millisecond or second
     * @return date object with time represented as millisecond
     */
    private static Date toDate(long time) {
        return new Date(toMillis(time));
    }

    /**
     * Format provided time integer into string based on "yyyy-MM-dd HH:mm:ss" format.
     *
     * @param time time to be formatted, support unit of millisecond or second
     * @return formatted time string
     */
    public static String formatTimestamp(long time) {
        return formatTime(time, "yyyy-MM-dd HH:mm:ss");
    }

    /**
     * Convert provided time integer into long values of millisecond
     *
     * @param time time to be formatted, support unit of millisecond or second
     * @return millisecond value of provided time
     */
    public static long toMillis(long time) {
        // Values below 31536000000 count as seconds: 1700000000 becomes 1700000000000, while
        // 1700000000000 is kept as is. Zero and negative values are always multiplied.
        if (!isMillis(time)) {
            return time * 1000L;
        }
        return time;
    }

    /**
     * Integer division truncates, so 5400000 ms gives 1. The int cast wraps for results beyond
     * Integer.MAX_VALUE.
     */
    public static  int toHours(long ms) {
        return (int) (ms / 3600000);
    }

    public static int toMinutes(long ms) {
        return (int) (ms / 60000);
    }

    /**
     * Truncates like toHours; the cast wraps once the seconds exceed Integer.MAX_VALUE.
     */
    public static int toSeconds(long ms) {
        return (int) (ms / 1000);
    }

    /**
     * Check if provided time integer is millisecond value.
     *
     * @param time time to be checked.
     * @return if provided time is ms value
     */
    public static boolean isMillis(long time) {
        return time >= 31536000000L;
    }

    /**
     * SimpleDateFormat is not thread-safe, so each thread gets its own instance per pattern.
     * Entries are never removed.
     */
    private static class FormatCache {
        private static final Object lock = new Object();
        private static Map<String, ThreadLocal<SimpleDateFormat>> formatters
                = new HashMap<>();

        public static SimpleDateFormat getFormatter(final String pattern) {
            ThreadLocal<SimpleDateFormat> threadLocal = formatters.get(pattern);

            if (threadLocal == null) {
                synchronized (lock) {
                    // Checked again under the lock so threads racing on a new pattern end up
                    // sharing one ThreadLocal.
                    threadLocal = formatters.get(pattern);
                    if (threadLocal == null) {
                        threadLocal = new ThreadLocal<SimpleDateFormat>() {
                            @Override
                            protected SimpleDateFormat initialValue() {
                                return newFormatter();
                            }

                            protected SimpleDateFormat newFormatter() {
                                return new SimpleDateFormat(pattern);
                            }
                        };
                        formatters.put(pattern, threadLocal);
                    }
                }
            }

            return threadLocal.get();
        }
    }
}
