/*
 * Classifies each locally known component against the server's V3 response and sends exactly one
 * event per component: checkNewVersion with the remote gray and release versions,
 * checkNoNewVersionLocalExist with the local version, or checkNoNewVersionLocalNotExist. A
 * component is matched by name against each response entry's compId, and only the first match is
 * used. Every event carries the MD5-hashed id and the autoUpgrade flag as tags and goes to the
 * same group through the reporter from VitaContext.
 */
package com.valdanor.pinduoduo.arch.vita.client.pushpull.report;

import com.valdanor.logger.Logger2;
import com.valdanor.pinduoduo.arch.vita.client.UpdateComp;
import com.valdanor.pinduoduo.arch.vita.client.pushpull.V3RespCompInfo;
import com.valdanor.pinduoduo.arch.vita.context.VitaContext;
import com.valdanor.pinduoduo.vita.patch.c.Md5Util;
import com.valdanor.pinduoduo.vita.patch.c.StringUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CompMetaInfoResultReporter {
    private final static String TAG = "Vita.PullPush.CompMetaInfoResultReporter";
    private final static int GROUP_ID = 91128;

    public static void report(List<UpdateComp> componentList,
                                                   boolean autoUpgrade,
                                                   List<V3RespCompInfo> v3RespCompInfoList) {
        // Matching is a linear scan of the response list for each component, so cost grows with
        // components times entries; the break stops at the first entry with the same compId.
        for (UpdateComp component : componentList) {
            String compName = component.name;
            boolean queried = false;

            for (V3RespCompInfo v3RespCompInfo : v3RespCompInfoList) {
                if (StringUtils.contentEquals(compName, v3RespCompInfo.compId)) {
                    queried = true;

                    // The response entry decides, against the local version, whether an update
                    // exists. A matched component with no update is reported as locally present
                    // even when its currentVersion is empty.
                    if (v3RespCompInfo.hasNewVersion(component.currentVersion)) {
                        checkNewVersion(v3RespCompInfo, autoUpgrade);
                    } else {
                        checkNoNewVersionLocalExist(compName, component.currentVersion, autoUpgrade);
                    }
                    break;
                }
            }

            // Components missing from the response are split on whether a local version string
            // exists; e.g. currentVersion "" gives the not-exist event, and "12" gives the exist
            // event with localVersion "12".
            if (!queried) {
                if (StringUtils.isEmpty(component.currentVersion)) {
                    checkNoNewVersionLocalNotExist(compName, autoUpgrade);
                } else {
                    checkNoNewVersionLocalExist(compName, component.currentVersion, autoUpgrade);
                }
            }
        }
    }

    private static void checkNewVersion(V3RespCompInfo v3RespCompInfo, boolean autoUpgradeEnabled) {
        Map<String, String> tagMap = new HashMap<>();
        Map<String, String> stringMap = new HashMap<>();

        tagMap.put("compId", Md5Util.md5OfString(v3RespCompInfo.compId));
        tagMap.put("event", "checkNewVersion");
        tagMap.put("autoUpgrade", String.valueOf(autoUpgradeEnabled));
        stringMap.put("newGrayVersion", v3RespCompInfo.getGrayVersion());
        stringMap.put("newReleaseVersion", v3RespCompInfo.getReleaseVersion());

        Logger2.info(TAG, "checkNewVersion, tagMap : %s, stringMap : %s", tagMap, stringMap);
        VitaContext.getVitaReporter().onReport(GROUP_ID, tagMap, stringMap, null, null);
    }

    private static void checkNoNewVersionLocalNotExist(String compName, boolean autoUpgrade) {
        Map<String, String> tagMap = new HashMap<>();

        tagMap.put("compId", Md5Util.md5OfString(compName));
        tagMap.put("event", "checkNoNewVersionLocalNotExist");
        tagMap.put("autoUpgrade", String.valueOf(autoUpgrade));

        Logger2.info(TAG, "checkNoNewVersionLocalNotExist, tagMap : %s", tagMap);
        // This event has no field maps, so only tags are passed and the other slots are null.
        VitaContext.getVitaReporter().onReport(GROUP_ID, tagMap, null, null, null);
    }

    private static void checkNoNewVersionLocalExist(String compName, String localVersion, boolean autoUpgrade) {
        Map<String, String> tagMap = new HashMap<>();
        Map<String, String> stringMap = new HashMap<>();

        tagMap.put("compId", Md5Util.md5OfString(compName));
        tagMap.put("event", "checkNoNewVersionLocalExist");
        tagMap.put("autoUpgrade", String.valueOf(autoUpgrade));
        stringMap.put("localVersion", localVersion);

        Logger2.info(TAG, "checkNoNewVersionLocalExist, tagMap : %s, stringMap : %s", tagMap, stringMap);
        VitaContext.getVitaReporter().onReport(GROUP_ID, tagMap, stringMap, null, null);
    }
}
