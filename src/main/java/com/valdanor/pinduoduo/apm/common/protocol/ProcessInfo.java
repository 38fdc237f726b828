/*
 * Builds the "process base" JSON object: process name, storage and memory figures, CPU use, device
 * fields, a stall tag, and page and logcat text.
 */
package com.valdanor.pinduoduo.apm.common.protocol;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @desc: 进程基础信息 ProcessBase
 */
public class ProcessInfo implements Serializable {

    /**
     * A NaN or infinite float makes put throw, and the catch ends filling there. pageLog and
     * logcat are put last, so they are the first keys to go missing after such a failure.
     */
    public static JSONObject buildProcessInfo(String processName, float storageSize, float memorySize, float freeMemory,
                                              float freeStorageSize, String pageLog, String logcat, float cpuUse,
                                              String machine, String catonTag, String manufacture) {
        JSONObject crashInfoBase = new JSONObject();
        try {
            crashInfoBase.put("processName", processName);
            crashInfoBase.put("storageSize", storageSize);
            crashInfoBase.put("memorySize", memorySize);
            crashInfoBase.put("freeMemory", freeMemory);
            crashInfoBase.put("freeStorageSize", freeStorageSize);
            crashInfoBase.put("cpuUse", cpuUse);
            crashInfoBase.put("machine", machine);
            crashInfoBase.put("catonTag", catonTag);
            crashInfoBase.put("manufacture", manufacture);
            crashInfoBase.put("pageLog", pageLog);
            crashInfoBase.put("logcat", logcat);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return crashInfoBase;
    }

}
