/*
 * Sends the SDK's statistics to the tracker. Float metrics go through a metric reporter, counters
 * and long-plus-float metrics go as custom reports built with CustomReportParams, and events go
 * out as page reports. Bundle, message and error reports are accepted and dropped.
 */
package com.melnodex.tuanzhang.app_video.core;

import android.os.Bundle;

import com.valdanor.pdd_av_foundation.services.StatsReporter;
import com.valdanor.tracker.TrackerManager;
import com.valdanor.tracker.api.report.params.CustomReportParams;

import java.util.Map;

public class MonitorBridge implements StatsReporter {

    @Override
    public void reportMetrics(long groupId, Map<String, String> extra, Map<String, Float> metadata) {
        // Tags and float values go to reportTagsAndFloats unchanged under the given group id.
        TrackerManager.createMetricReporter().reportTagsAndFloats(groupId, extra, metadata);
    }

    @Override
    public void reportCounters(long groupId, Map<String, String> extra, Map<String, Float> metadata) {
        // Builds one report from the group id, string tags and float values, then sends it.
        CustomReportParams.CustomReportParamsBuilder params = new CustomReportParams.CustomReportParamsBuilder();
        params.setId(groupId);
        params.setTags(extra);
        params.setFloatFields(metadata);
        TrackerManager.createSink().recordCustom(params.build());
    }

    @Override
    public void reportMetricsWithLong(long groupId, Map<String, String> extra, Map<String, Long> longdata, Map<String, Float> metadata) {
        CustomReportParams.CustomReportParamsBuilder params = new CustomReportParams.CustomReportParamsBuilder();
        // Same shape as reportCounters, with the long map added as long fields beside the float
        // fields.
        params.setId(groupId);
        params.setTags(extra);
        params.setLongFields(longdata);
        params.setFloatFields(metadata);
        TrackerManager.createSink().recordCustom(params.build());
    }

    @Override
    public void reportEvent(int e, String data) {
        // The int becomes the page id and the string the page URL of one tracker event, sent at
        // once.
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
