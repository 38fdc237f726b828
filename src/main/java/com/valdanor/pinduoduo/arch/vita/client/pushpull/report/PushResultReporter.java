/*
 * Reports the outcome of validating a push update under one group. The isValid tag is "true" or
 * "false", and both the local and pushed user sequence numbers are sent as long fields. The
 * success path takes the pushed sequence from the PushResp via reportPushUpdateSuccess, while the
 * failure path is given both numbers directly.
 */
package com.valdanor.pinduoduo.arch.vita.client.pushpull.report;

import com.valdanor.logger.Logger2;
import com.valdanor.pinduoduo.arch.vita.client.pushpull.PushRemoteComponentInfo;
import com.valdanor.pinduoduo.arch.vita.client.pushpull.PushResp;
import com.valdanor.pinduoduo.arch.vita.context.VitaContext;
import com.valdanor.pinduoduo.vita.patch.c.Md5Util;

import java.util.HashMap;
import java.util.Map;

public class PushResultReporter {
    private static final String TAG = "Vita.PullPush.PushResultReporter";
    private static final int GROUP_ID = 91153;

    /**
     * Only the user sequence is read from pushResp, so it must be non-null.
     */
    public static void reportPushUpdateSuccess(long localUserSeq, PushResp pushResp) {
        reportPushSuccess(localUserSeq, pushResp.getUserSeq());
    }

    private static void reportPushSuccess(long localUserSeq, long pushUserSeq) {
        Map<String, String> tagMap = new HashMap<>();
        Map<String, Long> longMap = new HashMap<>();

        tagMap.put("isValid", "true");
        // Both values go in the long map under fixed keys that reportPushUpdateFailure also uses,
        // so the two outcomes share one schema.
        longMap.put("localUserSeq", localUserSeq);
        longMap.put("pushUserSeq", pushUserSeq);

        Logger2.info(TAG, "reportPushSuccess, tagMap : %s, longMap : %s", tagMap, longMap);
        VitaContext.getVitaReporter().onReport(GROUP_ID, tagMap, null, null, longMap);
    }

    private static void reportPushCompInfo(PushRemoteComponentInfo remoteComponentInfo) {
        Map<String, String> tagMap = new HashMap<>();
        Map<String, String> stringMap = new HashMap<>();

        tagMap.put("compId", Md5Util.md5OfString(remoteComponentInfo.uniqueName));
        tagMap.put("operation", String.valueOf(remoteComponentInfo.operation));
        tagMap.put("releaseStatus", String.valueOf(remoteComponentInfo.releaseStatus));
        stringMap.put("version", remoteComponentInfo.version);

        Logger2.info(TAG, "reportPushCompInfo, tagMap : %s, stringMap : %s", tagMap, stringMap);
        VitaContext.getVitaReporter().onReport(GROUP_ID, tagMap, stringMap, null, null);
    }

    public static void reportPushUpdateFailure(long localUserSeq, long pushUserSeq) {
        Map<String, String> tagMap = new HashMap<>();
        Map<String, Long> longMap = new HashMap<>();

        // Uses the same tag and field layout as reportPushSuccess and differs only in isValid, so
        // success and failure reports can be split on that one tag.
        tagMap.put("isValid", "false");
        longMap.put("localUserSeq", localUserSeq);
        longMap.put("pushUserSeq", pushUserSeq);

        Logger2.info(TAG, "reportPushUpdateFailure, tagMap : %s, longMap : %s", tagMap, longMap);
        VitaContext.getVitaReporter().onReport(GROUP_ID, tagMap, null, null, longMap);
    }
}
