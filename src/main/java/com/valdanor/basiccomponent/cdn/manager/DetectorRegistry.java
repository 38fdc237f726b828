/*
 * Keeps one process-wide map from string keys to CdnUrlMatcher detectors, filled by
 * registerDetector and read by getDetector. Registering under a key that is already present
 * replaces the earlier detector. Null keys and null detectors are ignored, so getDetector returns
 * null for a null or unknown key. The map is a plain HashMap with no locking.
 */
package com.valdanor.basiccomponent.cdn.manager;

import com.valdanor.basiccomponent.cdn.network.CdnUrlMatcher;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the registered domain detectors by key.
 */
public class DetectorRegistry {

    private static DetectorRegistry instance;

    private final Map<String, CdnUrlMatcher> detectors = new HashMap<>();

    public static DetectorRegistry getInstance() {
        if (instance == null) {
            instance = DetectorRegistryHolder.INSTANCE;
        }
        return instance;
    }

    private DetectorRegistry() {
    }

    public void registerDetector(String key, CdnUrlMatcher detector) {
        if (key == null || detector == null) {
            return;
        }
        detectors.put(key, detector);
    }

    public CdnUrlMatcher getDetector(String key) {
        if (key == null) {
            return null;
        }
        return detectors.get(key);
    }

    private static class DetectorRegistryHolder {
        static DetectorRegistry INSTANCE = new DetectorRegistry();
    }

}
