/*
 * Builds the base JSON object describing one crash: process, timing, memory and storage figures,
 * logs, the thread, exception details and native libraries. A JSONException is logged rather than
 * thrown, and the partly filled object is returned.
 */
package com.valdanor.pinduoduo.apm.common.protocol;

import com.valdanor.pinduoduo.apm.common.PapmLogger;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @desc: 崩溃信息
 * <p>
 */
public class CrashInfo implements Serializable {
    /**
     * The boxed Float and Boolean parameters may be null, and a null value is simply left out of
     * the object. A NaN or infinite Float makes put throw, which stops filling at that point. Keys
     * are filled in the order below, not in parameter order: "logcat" comes after "liveTime", and
     * "manufacture" after "soInfo". After such a failure, only the keys put before it are present.
     * The foreground flag is stored under "isForeground".
     */
    public static JSONObject buildCrashInfoBase(String processName, long crashTime, long reportTime,
                                                Float freeMemory, Float memorySize, Float freeStorageSize, Boolean foreground, String logcat,
                                                String liveTime, String crashThreadName, String registerData,
                                                String crashType, String exceptionName, boolean nativeCrash,
                                                String exceptionInfo, String crashNameLabel, String manufacture, String pageLog, String soInfo, String memDetail) {
        JSONObject crashInfoBase = new JSONObject();
        try {
            crashInfoBase.put("processName", processName);
            crashInfoBase.put("crashTime", crashTime);
            crashInfoBase.put("reportTime", reportTime);
            crashInfoBase.put("freeMemory", freeMemory);
            crashInfoBase.put("memorySize", memorySize);
            crashInfoBase.put("freeStorageSize", freeStorageSize);
            crashInfoBase.put("isForeground", foreground);
            crashInfoBase.put("liveTime", liveTime);
            crashInfoBase.put("logcat", logcat);
            crashInfoBase.put("crashThreadName", crashThreadName);
            crashInfoBase.put("registerData", registerData);
            crashInfoBase.put("crashType", crashType);
            crashInfoBase.put("exceptionName", exceptionName);
            crashInfoBase.put("nativeCrash", nativeCrash);
            crashInfoBase.put("exceptionInfo", exceptionInfo);
            crashInfoBase.put("crashNameLabel", crashNameLabel);
            crashInfoBase.put("pageLog", pageLog);
            crashInfoBase.put("soInfo", soInfo);
            crashInfoBase.put("manufacture", manufacture);
            crashInfoBase.put("memDetail", memDetail);
        } catch (JSONException e) {
            PapmLogger.logInfoWithThrowable("Papm", "buildCrashInfoBase fail.", e);
        }
        return crashInfoBase;
    }

}
