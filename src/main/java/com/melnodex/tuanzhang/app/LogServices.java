/*
 * Provides the tracker parts. Report builders and metric reporters come from a single static
 * DefaultTracker shared by every instance, and each sink request returns the PMMReport singleton.
 * No state is kept per instance, so any number of LogServices objects behave the same.
 */
package com.melnodex.tuanzhang.app;

import com.valdanor.tracker.api.MetricReporter;
import com.valdanor.tracker.api.ReportBuilder;
import com.valdanor.tracker.api.report.ReportSink;
import com.valdanor.tracker.impl.DefaultTracker;
import com.valdanor.tracker.impl.Tracker;
import com.valdanor.pinduoduo.pmm.PMMReport;

/**
 * Builders and metric reporters come from one shared DefaultTracker. Reports go out through the
 * PMMReport singleton.
 */
public class LogServices implements Tracker {
    /**
     * Static, so every LogServices instance hands out builders and reporters from this one
     * tracker.
     */
    private static final DefaultTracker provider = new DefaultTracker();

    @Override
    public ReportBuilder createBuilder() {
        return provider.createBuilder();
    }

    @Override
    public MetricReporter createMetricReporter() {
        return provider.createMetricReporter();
    }

    @Override
    public ReportSink createSink() {
        return PMMReport.getInstance();
    }
}
