/*
 * Router service contract for the dispatcher, looked up under KEY. Every method has a default, so
 * an implementation overrides only what it needs. The defaults drop reports, skip the split-config
 * push, and turn XLog writing off.
 */
package com.bytedance.android.bytehook;

import com.valdanor.router.GlobalService;

import java.util.HashMap;

public interface IByteHookExtraDelegate extends GlobalService {

    String KEY = "ByteHookExtraDelegateForRouter";

    default void reportError(int code, String msg, HashMap<String, String> dimensionMap, HashMap<String, Long> metricsMap) {
    }

    default void reportMetrics(int type, HashMap<String, String> summaryMap, HashMap<String, String> dimensionMap, HashMap<String, Long> metricsMap) {
    }

    default HashMap<String, StPartialSplitTaskConfig> getPartialSplitTaskConfig() {
        return null;
    }

    default boolean getEnableXLogWrite() {
        return false;
    }
}
