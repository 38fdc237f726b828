/*
 * Sends one custom tracking record made of a group id plus string, long and float field maps.
 */
package com.valdanor.pinduoduo.download.util;

import com.valdanor.tracker.TrackerManager;
import com.valdanor.tracker.api.report.params.CustomReportParams;

import java.util.Map;

/**
 * 统计结果上报帮助类
 */

public class StatsReporter {


    /**
     * 上报自定义字段
     */
    public static void report(long groupId, Map<String, String> tags, Map<String, String> extras, Map<String, Long> longFields, Map<String, Float> floatFields) {
        // Builds one custom report from the group id and the four field maps.
        CustomReportParams reportParams = new CustomReportParams.CustomReportParamsBuilder()
                .setId(groupId)
                .setTags(tags)
                .setExtras(extras)
                .setLongFields(longFields)
                .setFloatFields(floatFields).build();
        // A sink is obtained from TrackerManager on every call and the record is passed to it
        // directly; nothing is buffered in this class.
        TrackerManager.createSink().recordCustom(reportParams);
    }
}
