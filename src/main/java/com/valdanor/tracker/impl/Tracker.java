/*
 * Factory contract for a builder, a metric reporter and a sink. TrackerManager creates
 * implementations by reflection.
 */
package com.valdanor.tracker.impl;

import com.valdanor.tracker.api.MetricReporter;
import com.valdanor.tracker.api.ReportBuilder;
import com.valdanor.tracker.api.report.ReportSink;

public interface Tracker {

    ReportBuilder createBuilder();

    MetricReporter createMetricReporter();

    ReportSink createSink();

}
