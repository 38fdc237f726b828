/*
 * Sends a pullType-tagged report to one group, with one public method per reason a pull was
 * started; none of them takes input or shares state.
 */
package com.valdanor.pinduoduo.arch.vita.client.pushpull.report;

import com.valdanor.logger.Logger2;
import com.valdanor.pinduoduo.arch.vita.context.VitaContext;

import java.util.HashMap;
import java.util.Map;

public class PullRequestReporter {
    private static final String TAG = "Vita.PullPush.PullRequestReporter";
    private static final int GROUP_ID = 91145;

    /**
     * The pullType value is the only dimension separating these three reports, so each method must
     * keep a distinct string.
     */
    public static void reportDailyPull() {
        Map<String, String> tagMap = new HashMap<>();
        // 日常拉取
        tagMap.put("pullType", "dailyQuery");

        Logger2.info(TAG, "reportDailyPull, tagMap : %s", tagMap);
        // Only the tag map is filled; the other three map arguments are passed as null in every
        // method here.
        VitaContext.getVitaReporter().onReport(GROUP_ID, tagMap, null, null, null);
    }

    public static void reportPushExceptionPull() {
        Map<String, String> tagMap = new HashMap<>();
        // 推送不合法
        tagMap.put("pullType", "pushInValid");

        Logger2.info(TAG, "reportPushExceptionPull, tagMap : %s", tagMap);
        VitaContext.getVitaReporter().onReport(GROUP_ID, tagMap, null, null, null);
    }

    public static void reportMissLocalPull() {
        Map<String, String> tagMap = new HashMap<>();
        // 本地组件为空
        tagMap.put("pullType", "fetchLocalEmpty");

        Logger2.info(TAG, "reportMissLocalPull, tagMap : %s", tagMap);
        VitaContext.getVitaReporter().onReport(GROUP_ID, tagMap, null, null, null);
    }
}
