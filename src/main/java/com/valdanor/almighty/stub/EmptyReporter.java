/*
 * Reporter placeholder: every count, key-value and PMM report and every tag set is accepted and
 * discarded.
 */
package com.valdanor.almighty.stub;

import com.valdanor.almighty.report.AlmightyReporter;

import java.util.Map;
import java.util.Set;

/**
 * 空壳全局上报类
 */
public class EmptyReporter implements AlmightyReporter {
    @Override
    public void reportCount(int groupID, int itemID, int count) {

    }

    @Override
    public void reportCountDaily(int groupID, int itemID) {

    }

    @Override
    public void reportCount(int groupID, int itemID) {

    }

    /**
     * None of the maps is read, so null or empty maps are accepted the same way.
     */
    @Override
    public void reportKV(int metaId, Map<String, String> strings, Map<String, String> optionals, Map<String, Long> longs,
                         Map<String, Float> floats) {

    }

    @Override
    public void reportPMM(long metaID, Map<String, String> strings, Map<String, String> optionals, Map<String, Long> longs,
                          Map<String, Float> floats) {

    }

    @Override
    public void reportKV(int metaId, Map<String, Object> physical) {

    }

    @Override
    public void setTags(Set<String> tags) {

    }
}
