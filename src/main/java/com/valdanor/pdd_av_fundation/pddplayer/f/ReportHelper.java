/*
 * Shared report field keys plus small static helpers the reporters use. They copy fixed key sets
 * between maps, turn null into zero, keep running averages, build session ids and convert bytes to
 * megabytes.
 */
package com.valdanor.pdd_av_fundation.pddplayer.f;

import android.text.TextUtils;

import com.valdanor.pdd_av_foundation.services.AVCommonShell;

import java.util.HashMap;

public interface ReportHelper {
    interface ReportKeys {
        String KEY_TRAFFIC_TOTAL = "traffic_total";
        String KEY_PLAYING_URL = "playing_url";
        String KEY_PLAY_SCENARIO = "play_scenario";
        String KEY_IS_HEVC = "is_hevc";
        String KEY_CODEC_TYPE = "codec_type";
        String KEY_BUSINESS_ID = "business_id";
        String KEY_SUB_BUSINESS_ID = "sub_business_id";
        String KEY_FEED_ID = "feed_id";
        String KEY_SOURCE_URL = "source_url";
        String KEY_PLAY_ID = "play_id";
        String KEY_BUSINESS_CONTEXT = "business_context";

        /**
         * Copies nine string keys; a key absent from src is still put into dst with a null value.
         */
        static void copyStringFields(HashMap<String, String> src, HashMap<String, String> dst) {
            copyEntry(KEY_BUSINESS_ID, src, dst);
            copyEntry(KEY_SUB_BUSINESS_ID, src, dst);
            copyEntry(KEY_FEED_ID, src, dst);
            copyEntry(KEY_SOURCE_URL, src, dst);
            copyEntry(KEY_PLAYING_URL, src, dst);
            copyEntry(KEY_PLAY_ID, src, dst);
            copyEntry(KEY_BUSINESS_CONTEXT, src, dst);
            copyEntry("source", src, dst);
            copyEntry("server_ip", src, dst);
        }

        /**
         * Copies five metric keys on the same terms as the string copy.
         */
        static void copyMetricFields(HashMap<String, Float> src, HashMap<String, Float> dst) {
            copyEntry(KEY_TRAFFIC_TOTAL, src, dst);
            copyEntry(KEY_PLAY_SCENARIO, src, dst);
            copyEntry(KEY_IS_HEVC, src, dst);
            copyEntry(KEY_CODEC_TYPE, src, dst);
            copyEntry("exc_traffic_total", src, dst);
        }
    }

    /**
     * src must be non-null; dst always receives the key, even when src lacks it.
     */
    static <T> void copyEntry(String key, HashMap<String, T> src, HashMap<String, T> dst) {
        dst.put(key, src.get(key));
    }

    static float longToFloatOrZero(Long v) {
        if (v != null) {
            return (float) v;
        }
        return 0;
    }

    static float floatOrZero(Float v) {
        return v == null ? 0 : v;
    }

    // average over count previous samples plus the new one
    static long runningAverage(long current, long newValue, long count) {
        // Integer division truncates. Example: current 100, newValue 200, count 1 gives
        // (100+200)/2 = 150; count 0 returns newValue.
        return (current * count + newValue) / (count + 1);
    }

    /**
     * Produces "version_millis", or only the millisecond time when the version is empty; two calls
     * in the same millisecond give the same text.
     */
    static String buildSessionId() {
        StringBuilder builder = new StringBuilder();
        String version = AVCommonShell.getInstance().getVersion();
        if (!TextUtils.isEmpty(version)) {
            builder.append(version).append("_");
        }
        return builder.append(System.currentTimeMillis()).toString();
    }

    static float bytesToMb(long traffic) {
        // Example: 2097152 bytes gives 2.0.
        return traffic * 1.0f / (1024 * 1024);
    }
}
