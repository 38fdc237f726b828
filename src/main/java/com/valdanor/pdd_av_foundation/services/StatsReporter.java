/*
 * Contract for reporting stats: events by id, metric and counter groups keyed by a long id with
 * string tags and float values, a variant with both long and float values, bundles, messages and
 * throwables.
 */
package com.valdanor.pdd_av_foundation.services;

import android.os.Bundle;

import java.util.Map;

public interface StatsReporter {
    void reportEvent(int id, String message);

    void reportMetrics(long groupId, Map<String, String> tags, Map<String, Float> values);

    void reportMetricsWithLong(long groupId, Map<String, String> tags, Map<String, Long> longValues, Map<String, Float> floatValues);

    void reportBundle(Bundle bundle);

    void reportMessage(String message);

    void reportError(Throwable throwable);

    void reportCounters(long groupId, Map<String, String> tags, Map<String, Float> values);
}
