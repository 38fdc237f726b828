/*
 * Public entry point that records which Tracker class TrackerManager should create.
 */
package com.valdanor.tracker;

import com.valdanor.tracker.impl.Tracker;

public class TrackerRegistry {

    public static void setTrackerClass(Class<? extends Tracker> clz) {
        TrackerManager.getInstance().setTrackerClass(clz);
    }
}
