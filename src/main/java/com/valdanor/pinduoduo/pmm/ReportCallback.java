/*
 * Host hooks that PMMReport reads for app, biz side, user and device ids, ratio key, platform,
 * path prefix, native loader and tag filling; a dummy with empty values is used when none is set.
 */
package com.valdanor.pinduoduo.pmm;

import com.valdanor.pinduoduo.pmm.report.SoLoader;

import java.util.Map;

public interface ReportCallback {
    String getBizSide();

    String getApp();

    String getPid();

    String getUid();

    String getDid();

    boolean isTestMode();

    boolean isBackgroundAllowed();

    String getRatioKey();

    String getPlatform();

    SoLoader getSoLoader();

    void fillStaticTags(Map<String, String> tags);

    void fillSceneTags(Map<String, String> tags);

    void fillCustomTags(Map<String, String> tags);

    String getPathPrefix() ;
}
