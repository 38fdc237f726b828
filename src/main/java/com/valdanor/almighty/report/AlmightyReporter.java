package com.valdanor.almighty.report;

import java.util.Map;
import java.util.Set;

/**
 * Metrics sink of the Almighty framework: counters, key-value and PMM records, and the tags added to
 * each record.
 */
public interface AlmightyReporter {
    void reportCount(int groupId, int itemId, int count);

    void reportCountDaily(int groupId, int itemId);

    void reportCount(int groupId, int itemId);

    void reportKV(int metaId, Map<String, String> strings, Map<String, String> optionals, Map<String, Long> longs,
                  Map<String, Float> floats);

    void reportPMM(long metaId, Map<String, String> strings, Map<String, String> optionals, Map<String, Long> longs,
                   Map<String, Float> floats);

    void reportKV(int metaId, Map<String, Object> values);

    void setTags(Set<String> tags);
}
