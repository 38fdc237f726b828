/*
 * Static helpers for the upload code: the key-value store, one shared Gson instance, yyyyMMdd date
 * keys, the calendar-day gap since the helper's timestamp, a main-thread check and the default
 * time-zone id.
 */
package com.valdanor.pinduoduo.xlog;

import android.os.Looper;
import android.util.Pair;

import com.valdanor.kv.KvManager;
import com.valdanor.kv.KvProvider;
import com.valdanor.logger.Logger2;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

class XlogUploadUtil {
    private static final com.google.gson.Gson gson = new com.google.gson.Gson();
    public static KvProvider.KvEditor getKvStore() {
        return KvManager.getInstance().createKV("XlogUpload", true);
    }

    public static com.google.gson.Gson getGson() {
        return gson;
    }

    /**
     * Truncates both the helper's timestamp and now to local midnight and divides the gap by one
     * day. Example: timestamp yesterday at 23:00 and now 01:00 gives (true, 1). The same day gives
     * (false, 0), and a future timestamp gives a negative count.
     */
    public static Pair<Boolean, Integer> getDayDiff(){
        long timestamp = XlogUploader.getHelper().getTimestamp();
        long now = System.currentTimeMillis();
        Calendar calendar2 = Calendar.getInstance();
        calendar2.setTime(new Date(timestamp));
        calendar2.set(Calendar.HOUR_OF_DAY, 0);
        calendar2.set(Calendar.MINUTE, 0);
        calendar2.set(Calendar.SECOND, 0);
        calendar2.set(Calendar.MILLISECOND, 0);
        Calendar calendar1 = Calendar.getInstance();
        calendar1.setTime(new Date(now));
        calendar1.set(Calendar.HOUR_OF_DAY, 0);
        calendar1.set(Calendar.MINUTE, 0);
        calendar1.set(Calendar.SECOND, 0);
        calendar1.set(Calendar.MILLISECOND, 0);
        int diff = (int) ((calendar1.getTime().getTime() - calendar2.getTime().getTime()) / (1000 * 60 * 60 * 24));
        if(diff == 0){
            return new Pair<>(false, diff);
        } else {
            return new Pair<>(true, diff);
        }
    }

    /**
     * Formats in the default time zone, so the key is the local calendar day of the timestamp.
     */
    public static String formatDate(long timestamp) {
        Date date = new Date(timestamp);
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd", Locale.US);
        return simpleDateFormat.format(date);
    }

    /**
     * Returns one yyyyMMdd key per local day in the range, and swaps in from for to when to is
     * earlier. Example: from Monday 18:00 to Wednesday 09:00 moves from back to Monday midnight,
     * then steps through Tuesday and Wednesday midnight, giving 3 keys. If the date cannot be
     * parsed back, only the first day's key is returned.
     */
    public static Set<String> getDateKeys(long from, long to) {
        if(to<from){
            to = from;
        }
        Set<String> result = new HashSet<>();
        String fromString = formatDate(from);
        try {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd");
            Date date = simpleDateFormat.parse(fromString);
            from = date.getTime();
        } catch (Throwable e) {
            Logger2.error("XlogUploadUtil", "makeDataList:error:%s", e.getMessage());
            from = 0L;
        }
        result.add(fromString);
        if (from == 0L) {
            return result;
        }
        from += 24 * 60 * 60 * 1000L;

        while (from <= to) {
            fromString = formatDate(from);
            result.add(fromString);
            from += 24 * 60 * 60 * 1000L;
        }

        return result;
    }

    /**
     * True only on the thread that owns the main Looper.
     */
    public static boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /**
     * Maps a null id to an empty string.
     */
    public static String getTimeZoneId() {
        String timeZone =  TimeZone.getDefault().getID();
        return timeZone ==null ? "" :timeZone;
    }
}
