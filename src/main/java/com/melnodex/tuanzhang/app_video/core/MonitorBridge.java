package com.melnodex.tuanzhang.app_video.core;

import android.os.Bundle;

import com.valdanor.pdd_av_foundation.services.StatsReporter;
import com.valdanor.tracker.TrackerManager;
import com.valdanor.tracker.api.report.params.CustomReportParams;

import java.util.Map;

/**
 * Forwards player metrics to the app's reporting. Bundle, message and throwable reports are
 * accepted and dropped.
 */
public class MonitorBridge implements StatsReporter {

    @Override
    public void reportMetrics(long timestamp, Map<String, String> extra, Map<String, Float> metadata) {
        TrackerManager.createMetricReporter().reportTagsAndFloats(timestamp, extra, metadata);
    }

    @Override
    public void reportCounters(long timestamp, Map<String, String> extra, Map<String, Float> metadata) {
        // Builds one report from the timestamp, string tags and float values, then sends it.
        CustomReportParams.CustomReportParamsBuilder params = new CustomReportParams.CustomReportParamsBuilder();
        params.setId(timestamp);
        params.setTags(extra);
        params.setFloatFields(metadata);
        TrackerManager.createSink().recordCustom(params.build());
    }

    @Override
    public void reportMetricsWithLong(long timstamp, Map<String, String> extra, Map<String, Long> longdata, Map<String, Float> metadata) {
        CustomReportParams.CustomReportParamsBuilder params = new CustomReportParams.CustomReportParamsBuilder();
        params.setId(timstamp);
        params.setTags(extra);
        // Same as the three-map form, plus the map of long values.
        params.setLongFields(longdata);
        params.setFloatFields(metadata);
        TrackerManager.createSink().recordCustom(params.build());
    }

    @Override
    public void reportEvent(int e, String data) {
        // Chains e and data into one report and sends it at once.
        TrackerManager.createBuilder().setPageId(e).setPageUrl(data).send();
    }

    @Override
    public void reportBundle(Bundle bundle) {
    }

    @Override
    public void reportMessage(String message) {
    }

    @Override
    public void reportError(Throwable message) {
    }
}
