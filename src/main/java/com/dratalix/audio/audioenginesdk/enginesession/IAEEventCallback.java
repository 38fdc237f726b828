package com.dratalix.audio.audioenginesdk.enginesession;

import java.util.HashMap;
import java.util.Map;

/**
 * The host's hooks for the engine session: A/B switches and metric reports.
 */
public interface IAEEventCallback {
    boolean ae_abBoolKeyValue(String keyName, boolean defaultValue);

    void ae_reportInfo(Map<String, String> stringMap, Map<String, Long> longMap, HashMap<String, Float> floatMap);
}
