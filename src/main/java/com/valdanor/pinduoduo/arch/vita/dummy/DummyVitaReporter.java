/*
 * Implements the Vita reporter by writing each event name and its tag, string, float and long maps
 * to the log at warn level; nothing else is sent.
 */
package com.valdanor.pinduoduo.arch.vita.dummy;

import com.valdanor.logger.Logger2;
import com.valdanor.pinduoduo.arch.vita.VitaManager;

import java.util.Map;

public class DummyVitaReporter implements VitaManager.IVitaReporter {
    private static final String TAG = "vita.DummyVitaReporter";

    @Override
    public void onReport(String eventName, Map<String, String> tagsMap, Map<String, String> strMap, Map<String, Float> floatMap, Map<String, Long> longMap) {
        Logger2.warn(TAG, "onReport, eventName: %s, tagsMap: %s, strDataMap: %s, floatDataMap: %s, longDataMap: %s",
                eventName, tagsMap, strMap, floatMap, longMap);
    }
}
