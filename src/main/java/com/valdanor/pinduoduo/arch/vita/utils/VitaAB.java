/*
 * Reads experiment switches for the Vita recorders and forces them on when AimiGlobalConfig.DEBUG
 * is set. The two recorder flags are read once and cached in Boolean fields, where null means not
 * yet read, so later experiment changes do not affect them in this process. patrolReportMetaInfo
 * reads its switch again on every call.
 */
package com.valdanor.pinduoduo.arch.vita.utils;

import com.melvetor.android.common.config.AimiGlobalConfig;
import com.valdanor.pinduoduo.arch.vita.context.VitaContext;

public class VitaAB {
    private static Boolean ENABLE_VITA_ACCESS;
    private static Boolean ENABLE_VITA_VERSION;

    public static boolean enableVitaAccessRecorder() {
        if (ENABLE_VITA_ACCESS == null) {
            // Boolean.parseBoolean gives true only for "true" in any letter case, so a missing
            // value defaults to off.
            ENABLE_VITA_ACCESS = AimiGlobalConfig.DEBUG || Boolean.parseBoolean(VitaContext.getConfigCenter().getExpValue("ab_vita_access_recorder_6490", "false"));
        }
        return ENABLE_VITA_ACCESS;
    }

    public static boolean enableVitaVersionRecorder() {
        if (ENABLE_VITA_VERSION == null) {
            ENABLE_VITA_VERSION = AimiGlobalConfig.DEBUG || Boolean.parseBoolean(VitaContext.getConfigCenter().getExpValue("ab_vita_version_recorder_6490", "false"));
        }
        return ENABLE_VITA_VERSION;
    }

    public static boolean patrolReportMetaInfo() {
        return AimiGlobalConfig.DEBUG || Boolean.parseBoolean(VitaContext.getConfigCenter().getExpValue("ab_vita_patrol_report_meta_info_6580", "false"));
    }
}
