/*
 * Maps the shortened process names p0, p1 and p2 of the app package to titan, lifecycle and
 * support when AimiGlobalConfig.processNameShortened is set. Any other name, empty or null input,
 * or an unset flag returns the input unchanged.
 */
package com.valdanor.pinduoduo.app;

import android.text.TextUtils;

import com.melvetor.android.common.config.AimiGlobalConfig;

public class ProcessNameMapper {

    public static String mapProcessName(String processName) {
        if (!AimiGlobalConfig.processNameShortened) {
            return processName;
        }
        if (TextUtils.isEmpty(processName)) {
            return processName;
        }
        switch (processName) {
            case "com.valdanor.pinduoduo:p0":
                return "com.valdanor.pinduoduo:titan";
            case "com.valdanor.pinduoduo:p1":
                return "com.valdanor.pinduoduo:lifecycle";
            case "com.valdanor.pinduoduo:p2":
                return "com.valdanor.pinduoduo:support";
            default:
                return processName;
        }
    }
}
