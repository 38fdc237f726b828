/*
 * Contract for a performance monitor with enabled and paused state, a single value, a snapshot of
 * several metrics, and foreground and background callbacks. The registration methods and the
 * optional getters have defaults that do nothing or return false or null.
 */
package com.valdanor.pdd_av_foundation.services;

public interface PerfMonitorService {
    class PerfValue {
        public float value;
    }
    
    /**
     * All nine fields are floats that stay 0 until an implementation fills them.
     */
    class PerfSnapshot {
        public float fpsAvg;
        public float fpsMin;
        public float fpsMax;
        public float stallRate;
        public float bufferingRatio;
        public float latencyMs;
        public float bitrateKbps;
        public float droppedFrames;
        public float renderTimeMs;
    }

    /**
     * Both methods default to empty bodies, so a callback overrides only the transitions it cares
     * about.
     */
    interface PerfCallback {
        default void onAppGoToForeground() {
        }

        default void onAppGoToBackground() {
        }
    }

    default void addCallback(PerfCallback callback) {
    }

    default void removeCallback(PerfCallback callback) {
    }

    boolean isEnabled();

    boolean isPaused();
    
    PerfValue getValue();

    PerfSnapshot getSnapshot();
    
    default boolean isDebugMode() {
        return false;
    }
    
    default String getLabel() {
        return null;
    }

    interface PerfListener {}

    default void addListener(PerfListener listener) {
    }
}
