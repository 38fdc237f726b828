/*
 * Contract for reporting metric points at a given timestamp, with tags plus either float fields,
 * or extras and long fields.
 */
package com.valdanor.tracker.api;

import java.util.Map;

public interface MetricReporter {
    void reportTags(long ts, Map<String, String> tagsMap);

    void reportTagsAndFloats(long ts, Map<String, String> tagsMap, Map<String, Float> floatFieldMap);

    void reportTagsExtrasAndLongs(long ts, Map<String, String> tagsMap, Map<String, String> extrasMap, Map<String, Long> longFieldsMap);
}
