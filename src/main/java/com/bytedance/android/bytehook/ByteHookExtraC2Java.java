/*
 * Forwards error and metrics reports to ByteHookExtraDispatcher, catching any Throwable. A failure
 * in the dispatcher or delegate is logged by its message and never reaches the caller.
 */
package com.bytedance.android.bytehook;

import com.valdanor.logger.Logger2;

import java.util.HashMap;

public class ByteHookExtraC2Java {

    private static final String TAG = "ByteHookExtraC2Java";

    /**
     * The report is dropped without a log when no delegate is loaded, because the dispatcher
     * checks for null first.
     */
    public static void reportError(int code, String msg, HashMap<String, String> dimensionMap, HashMap<String, Long> metricsMap) {
        try {
            ByteHookExtraDispatcher.reportError(code, msg, dimensionMap, metricsMap);
        } catch (Throwable e) {
            Logger2.error(TAG, "reportError: %s", e.getMessage());
        }
    }

    public static void reportMetrics(int type, HashMap<String, String> summaryMap, HashMap<String, String> dimensionMap, HashMap<String, Long> metricsMap) {
        try {
            ByteHookExtraDispatcher.reportMetrics(type, summaryMap, dimensionMap, metricsMap);
        } catch (Throwable e) {
            Logger2.error(TAG, "reportMetrics: %s", e.getMessage());
        }
    }

}
