/*
 * Implements Tracker with objects that do nothing, used by TrackerManager when no working tracker
 * is available. The builders, reporters and sinks it returns are never null. They accept every
 * call and drop the data.
 */
package com.valdanor.tracker.impl;

import android.content.Context;

import com.valdanor.tracker.api.MetricReporter;
import com.valdanor.tracker.api.ReportBuilder;
import com.valdanor.tracker.api.report.ReportSink;
import com.valdanor.tracker.api.report.ReportType;
import com.valdanor.tracker.api.report.params.CustomReportParams;
import com.valdanor.tracker.api.report.params.ErrorReportParams;

import java.util.Map;

public class DefaultTracker implements Tracker {

    @Override
    public ReportBuilder createBuilder() {
        // A new anonymous builder is made on each call, and each setter ignores its argument and
        // returns that same builder.
        return new ReportBuilder() {
            @Override
            public ReportBuilder setPageId(int pageId) {
                return this;
            }

            @Override
            public ReportBuilder setContext(Context context) {
                return this;
            }

            @Override
            public ReportBuilder setUserId(String userId) {
                return this;
            }

            @Override
            public ReportBuilder setPageUrl(String url) {
                return this;
            }

            @Override
            public ReportBuilder setTags(Map<String, String> tags) {
                return this;
            }

            @Override
            public ReportBuilder setCount(int count) {
                return this;
            }

            // Sends nothing, since the values set earlier were never stored.
            @Override
            public void send() {

            }
        };
    }

    @Override
    public MetricReporter createMetricReporter() {
        // A new reporter on each call, and every report method discards its arguments.
        return new MetricReporter() {
            @Override
            public void reportTags(long ts, Map<String, String> tagsMap) {

            }

            @Override
            public void reportTagsAndFloats(long ts, Map<String, String> tagsMap, Map<String, Float> floatFieldMap) {

            }

            @Override
            public void reportTagsExtrasAndLongs(long ts, Map<String, String> tagsMap, Map<String, String> extrasMap, Map<String, Long> longFieldsMap) {

            }
        };
    }

    @Override
    public ReportSink createSink() {
        // recordCustom and recordError ignore the params they are given, including null.
        return new ReportSink() {
            @Override
            public void recordCustom(CustomReportParams params) {

            }

            @Override
            public void recordError(ErrorReportParams params) {

            }

            @Override
            public boolean shouldReport(ReportType type, long timestamp) {
                // Always false, so a caller that checks this before recording will skip every
                // report type at every timestamp.
                return false;
            }
        };
    }
}
