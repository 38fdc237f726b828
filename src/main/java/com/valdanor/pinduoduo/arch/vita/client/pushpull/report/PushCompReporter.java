/*
 * Sends one report per pushed component. Each report tags the MD5-hashed unique name, operation
 * and release status, and carries the version as a string field.
 */
package com.valdanor.pinduoduo.arch.vita.client.pushpull.report;

import com.valdanor.logger.Logger2;
import com.valdanor.pinduoduo.arch.vita.client.pushpull.PushRemoteComponentInfo;
import com.valdanor.pinduoduo.arch.vita.context.VitaContext;
import com.valdanor.pinduoduo.vita.patch.c.Md5Util;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PushCompReporter {
    private final static String TAG = "Vita.PullPush.PushCompReporter";
    private final static int GROUP_ID = 91148;

    /**
     * Each component is a separate report call; an empty list sends nothing.
     */
    public static void report(List<PushRemoteComponentInfo> remoteComponentInfoList) {
        for (PushRemoteComponentInfo component : remoteComponentInfoList) {
            singleReport(component);
        }
    }

    private static void singleReport(PushRemoteComponentInfo component) {
        Map<String, String> tagMap = new HashMap<>();
        Map<String, String> stringMap = new HashMap<>();

        tagMap.put("compId", Md5Util.md5OfString(component.uniqueName));
        // Operation and release status are turned into text with String.valueOf because the tag
        // map holds only strings.
        tagMap.put("operation", String.valueOf(component.operation));
        tagMap.put("releaseStatus", String.valueOf(component.releaseStatus));
        stringMap.put("version", component.version);

        Logger2.info(TAG, "singleReport, tagMap : %s, stringMap : %s", tagMap, stringMap);
        VitaContext.getVitaReporter().onReport(GROUP_ID, tagMap, stringMap, null, null);
    }
}
