/*
 * Global sink for counter and key-value metrics. The host supplies a subclass,
 * AlmightyPuppetImpl.init installs it through setInstance, and AlmightyReporterImpl reads
 * getInstance on each report, dropping the report with a warning while it is null.
 */
package com.valdanor.almighty.puppet.metrics;

import java.util.Map;

public abstract class MetricsReporter {
    /**
     * Volatile, so a reporter installed on one thread is seen by reporting threads; null until
     * setInstance is called.
     */
    public static volatile MetricsReporter instance = null;

    public static MetricsReporter getInstance() {
        return instance;
    }

    public static void setInstance(MetricsReporter instance) {
        MetricsReporter.instance = instance;
    }

    public abstract void reportCount(long groupId, long id, long count);
    public abstract void reportKV(long groupId, Map<String, String> tags, Map<String, String> values);
    public abstract void reportKVLong(long groupId, Map<String, String> tags, Map<String, String> values, Map<String, Long> longValues);
    public abstract void reportKVFloatLong(long groupId, Map<String, String> tags, Map<String, String> values,
                                  Map<String, Float> floatValues, Map<String, Long> longValues);
    public abstract void reportCountDaily(long groupId, long id, long count);
    public abstract void reportKVFloat(long groupId, Map<String, String> tags, Map<String, String> values, Map<String, Float> floatValues);;
}
