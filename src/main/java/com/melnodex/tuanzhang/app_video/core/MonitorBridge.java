package com.melnodex.tuanzhang.app_video.core;

import android.os.Bundle;

import com.valdanor.pdd_av_foundation.services.StatsReporter;

import java.util.Map;

/**
 * Forwards player metrics to the app's reporting. Bundle, message and throwable reports are
 * accepted and dropped.
 */
public class MonitorBridge implements StatsReporter {

    @Override
    public void reportMetrics(long timestamp, Map<String, String> extra, Map<String, Float> metadata) {
        com.valdanor.a.e.a_2.b().a(timestamp, extra, metadata);
    }

    @Override
    public void reportCounters(long timestamp, Map<String, String> extra, Map<String, Float> metadata) {
        // Builds one report from the timestamp, string tags and float values, then sends it.
        com.valdanor.a.e.a.a.a.b_2.a_2 params = new com.valdanor.a.e.a.a.a.b_2.a_2();
        params.a(timestamp);
        params.b(extra);
        params.d(metadata);
        com.valdanor.a.e.a_2.c().a(params.b());
    }

    @Override
    public void reportMetricsWithLong(long timstamp, Map<String, String> extra, Map<String, Long> longdata, Map<String, Float> metadata) {
        com.valdanor.a.e.a.a.a.b_2.a_2 params = new com.valdanor.a.e.a.a.a.b_2.a_2();
        params.a(timstamp);
        params.b(extra);
        // Same as the three-map form, plus the map of long values.
        params.c(longdata);
        params.d(metadata);
        com.valdanor.a.e.a_2.c().a(params.b());
    }

    @Override
    public void reportEvent(int e, String data) {
        // Chains e and data into one report and sends it at once.
        com.valdanor.a.e.a_2.a().b(e).b(data).a();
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
