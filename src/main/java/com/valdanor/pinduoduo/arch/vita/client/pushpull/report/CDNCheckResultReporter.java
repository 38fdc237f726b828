/*
 * Reduces a CDN check response to one metric report per component. The first loop folds the result
 * list into a component-to-version map, using INVALID_VERSION as a marker, and a
 * component-to-error-code map. The second loop reads each marker back and calls reportFailure with
 * the stored code or reportSuccess with the build number. Both report methods send to the same
 * group through the reporter held by VitaContext, with the component id MD5-hashed.
 */
package com.valdanor.pinduoduo.arch.vita.client.pushpull.report;

import com.valdanor.logger.Logger2;
import com.valdanor.pinduoduo.arch.vita.client.pushpull.cdn.CDNCheckResp;
import com.valdanor.pinduoduo.arch.vita.context.VitaContext;
import com.valdanor.pinduoduo.vita.patch.c.Md5Util;
import com.valdanor.pinduoduo.vita.patch.c.StringUtils;

import java.util.HashMap;
import java.util.Map;

public class CDNCheckResultReporter {
    private static final int GROUP_ID = 91154;
    /**
     * Marker stored in the version map for a component that has no allowed result; it is compared
     * by content, not identity.
     */
    private static final String INVALID_VERSION = "INVALID_VERSION";
    private static final String TAG = "Vita.PullPush.CDNCheckResultReporter";

    public static void report(CDNCheckResp resp, boolean autoUpgrade) {
        Map<String, String> compNameVersionMap = new HashMap<>();
        Map<String, Integer> compNameErrorCodeMap = new HashMap<>();

        // a component is reported as allowed if any of its results allows download
        for (final CDNCheckResp.CDNCheckCompResult result : resp.objectList) {
            if (!result.allowDownload) {
                String allowVersion = compNameVersionMap.get(result.compId);

                // Only an empty or already-invalid entry is overwritten, so an earlier allowed
                // build number survives a later rejection; e.g. results [A allowed "120", A
                // rejected code 3] leave A mapped to "120", and A is reported as a success.
                if (StringUtils.isEmpty(allowVersion) || StringUtils.contentEquals(INVALID_VERSION, allowVersion)) {
                    compNameVersionMap.put(result.compId, INVALID_VERSION);
                }
                // When a component has several rejections, the last one's code wins; it is read
                // only if the component ends up marked invalid.
                compNameErrorCodeMap.put(result.compId, result.code);
                Logger2.info(TAG, "comp : %s, buildNo : %s, is not allowed download, errorCode = %s", result.compId, result.buildNo, result.code);
            } else {
                compNameVersionMap.put(result.compId, result.buildNo);
            }
        }

        for (String compName : compNameVersionMap.keySet()) {
            String version = compNameVersionMap.get(compName);
            if (StringUtils.contentEquals(version, INVALID_VERSION)) {
                Integer errorCode = compNameErrorCodeMap.get(compName);
                // Falls back to -1 when no code was recorded for the component.
                long finalErrorCode = (errorCode == null ? -1L : errorCode);
                reportFailure(compName, finalErrorCode, autoUpgrade);
            } else {
                reportSuccess(compName, version, autoUpgrade);
            }
        }
    }

    private static void reportSuccess(String compName, String version, boolean autoUpgradeEnabled) {
        Map<String, String> tagMap = new HashMap<>();
        Map<String, Long> longMap = new HashMap<>();

        tagMap.put("compId", Md5Util.md5OfString(compName));
        tagMap.put("isAllow", "true");
        tagMap.put("autoUpgrade", String.valueOf(autoUpgradeEnabled));

        try {
            // A non-numeric version makes Long.valueOf throw; the buildNo field is then left out,
            // but the success report is still sent.
            longMap.put("buildNo", Long.valueOf(version));
        } catch (Exception e) {
            Logger2.warn(TAG, "exception : %s", e);
        }

        Logger2.info(TAG, "reportSuccess, tagMap : %s, longMap = %s", tagMap, longMap);
        VitaContext.getVitaReporter().onReport(GROUP_ID, tagMap, null, null, longMap);
    }

    private static void reportFailure(String compName, long errorCode, boolean autoUpgradeEnabled) {
        Map<String, String> tagMap = new HashMap<>();
        Map<String, Long> longMap = new HashMap<>();

        tagMap.put("compId", Md5Util.md5OfString(compName));
        tagMap.put("isAllow", "false");
        tagMap.put("autoUpgrade", String.valueOf(autoUpgradeEnabled));
        longMap.put("checkCode", errorCode);

        Logger2.info(TAG, "reportFailure, tagMap : %s, longMap = %s", tagMap, longMap);
        VitaContext.getVitaReporter().onReport(GROUP_ID, tagMap, null, null, longMap);
    }
}
