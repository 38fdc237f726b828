/*
 * Receives metric reports from the almighty component and discards them. Every reporting callback
 * has an empty body, so the counts and key-value maps passed in are dropped. An instance fills a
 * MetricsReporter slot without sending anything anywhere.
 */
package com.melnodex.tuanzhang.almighty;

import com.valdanor.almighty.puppet.metrics.MetricsReporter;

import java.util.Map;

public class AlmightyReportListener extends MetricsReporter {

    @Override
    public void reportCount(long id, long total_count, long report_count) {

    }

    @Override
    public void reportKV(long id, Map<String, String> str_params, Map<String, String> values) {

    }

    @Override
    public void reportKVLong(long id, Map<String, String> str_params, Map<String, String> str_values, Map<String, Long> long_values) {

    }

    @Override
    public void reportKVFloatLong(long id, Map<String, String> str_params, Map<String, String> str_values, Map<String, Float> float_values, Map<String, Long> long_values) {

    }

    @Override
    public void reportCountDaily(long id, long total_count, long report_count) {

    }

    @Override
    public void reportKVFloat(long id, Map<String, String> params, Map<String, String> attribs, Map<String, Float> metrics) {

    }
}
