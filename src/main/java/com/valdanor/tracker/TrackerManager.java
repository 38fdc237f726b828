/*
 * Routes the static create calls to one lazily built Tracker. TrackerRegistry records which
 * Tracker class to use, and the first lookup creates that class by reflection and caches it in the
 * singleton. When no class is registered or creation fails, a DefaultTracker is handed out
 * instead.
 */
package com.valdanor.tracker;

import com.valdanor.logger.Logger2;
import com.valdanor.tracker.api.MetricReporter;
import com.valdanor.tracker.api.ReportBuilder;
import com.valdanor.tracker.api.report.ReportSink;
import com.valdanor.tracker.impl.DefaultTracker;
import com.valdanor.tracker.impl.Tracker;

public class TrackerManager {


    private static volatile TrackerManager instance;
    /**
     * Once this is set, any later setTrackerClass call has no effect, because the class is only
     * read while this is null.
     */
    private Tracker tracker;
    private Class<? extends Tracker> trackerClass;


    //---------------------------------deprecated--------------------------------------------------

    @Deprecated
    public static ReportBuilder createBuilder() {
        return getTracker().createBuilder();
    }

    @Deprecated
    public static MetricReporter createMetricReporter() {
        return getTracker().createMetricReporter();
    }

    public static ReportSink createSink() {
        return getTracker().createSink();
    }


    private TrackerManager() {

    }

    static TrackerManager getInstance() {
        if (instance == null) {
            instance = new TrackerManager();
        }
        return instance;
    }

    void setTrackerClass(Class<? extends Tracker> clz) {
        this.trackerClass = clz;
    }

    private static Tracker getTracker() {
        Tracker t = getInstance().tracker;
        if (t == null) {
            Class<? extends Tracker> clz = getInstance().trackerClass;
            if (clz != null) {
                try {
                    // Class.newInstance needs an accessible no-argument constructor, and any
                    // exception it throws is caught below.
                    t = clz.newInstance();
                    getInstance().tracker = t;
                } catch (Exception e) {
                    Logger2.info("Acme.ITracker", e);
                }
            }
            // fall back to a no-op tracker when none is registered or creation failed
            if (t == null) {
                // The fallback is not cached, so the next call tries the registered class again.
                t = new DefaultTracker();
            }
        }
        return t;
    }
}
