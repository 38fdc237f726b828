/*
 * Sends lifecycle telemetry through an AlmightyReporter: plain and daily counters under one fixed
 * id, plus key-value events for start failures and start timing. Each stage method emits one
 * counter pair whose dimension comes from buildEventCode, and emits nothing for a stage of zero or
 * below. reportStartFailed adds a second pair when errCode is 1, then logs and sends a key-value
 * event whatever the stage. reportStartCostTime sends string tags and float timings as separate
 * maps.
 */
package com.valdanor.almighty.report;

import com.valdanor.logger.Logger2;

import java.util.HashMap;
import java.util.Map;

public class AlmightyLifecycleReporter {

    public static void reportInitCount(AlmightyReporter reporter) {
        reporter.reportCount(90487, 601);
    }

    public static void reportStartupStage(AlmightyReporter reporter, int stage) {
        if (stage > 0) {
            reporter.reportCount(90487, buildEventCode(stage, 1));
            reporter.reportCountDaily(90487, buildEventCode(stage, 2));
        }
    }

    public static void reportLoadStage(AlmightyReporter reporter, int stage) {
        if (stage > 0) {
            reporter.reportCount(90487, buildEventCode(stage, 3));
            reporter.reportCountDaily(90487, buildEventCode(stage, 4));
        }
    }

    public static void reportRunStage(AlmightyReporter reporter, int stage) {
        if (stage > 0) {
            reporter.reportCount(90487, buildEventCode(stage, 5));
            reporter.reportCountDaily(90487, buildEventCode(stage, 6));
        }
    }

    public static void reportStartFailed(AlmightyReporter reporter,
                                         int stage, String module, int entry,
                                         boolean isFirstInstall, int errCode, String errMsg) {
        // The stage guard covers only the counters; the key-value event below is sent for any
        // stage. For stage 3 with errCode 1, counters 1307 and 1309 and daily counters 1308 and
        // 1310 are sent.
        if (stage > 0) {
            reporter.reportCount(90487, buildEventCode(stage, 7));
            reporter.reportCountDaily(90487, buildEventCode(stage, 8));
            if (1 == errCode) {
                reporter.reportCount(90487, buildEventCode(stage, 9));
                reporter.reportCountDaily(90487, buildEventCode(stage, 10));
            }
        }

        final int eventId = 33;
        Map<String, Object> map = new HashMap<>(12);
        map.put("EventId", eventId);
        map.put("ModuleId", module);
        map.put("Entry", entry);
        map.put("FirstInstall", isFirstInstall);
        map.put("errCode", errCode);
        // A null errMsg leaves the key out instead of storing null.
        if (null != errMsg) {
            map.put("errMsg", errMsg);
        }

        Logger2.info("Almighty.AlmightyModuleLifecycleReporter", "reportStartFailed, " + map);
        reporter.reportKV(10208, map);
    }

    public static void reportStartCostTime(AlmightyReporter reporter,
                                           String module, int entry, long startTimes, long startupTimes,
                                           boolean isFirstInstall) {
        final int eventId = 32;
        // Every tag value is turned into a string, with the boolean sent as "1" or "0", because
        // this map holds only strings.
        Map<String, String> map = new HashMap<>(8);
        map.put("EventId", String.valueOf(eventId));
        map.put("ModuleId", module);
        map.put("Entry", String.valueOf(entry));
        map.put("FirstInstall", isFirstInstall ? "1" : "0");

        Map<String, Float> floatMap = new HashMap<>(4);
        floatMap.put("StartTime", (float) startTimes);
        floatMap.put("AvailableTime", (float) startupTimes);
        Logger2.info("Almighty.AlmightyModuleLifecycleReporter", "reportStartCostTime, tagMap:%s, floatMap:%s", map, floatMap);
        reporter.reportKV(10208, map, null, null, floatMap);
    }

    // Dimension code: 1000 + stage * 100 + event offset
    private static int buildEventCode(int stage, int eventCode) {
        // Offsets stay below 100, so codes for different positive stages never overlap; stage 2
        // with offset 5 gives 1205.
        return stage * 100 + 1000 + eventCode;
    }
}
