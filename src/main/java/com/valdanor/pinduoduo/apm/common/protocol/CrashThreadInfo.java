/*
 * Builds the JSON for one thread in a crash report: its number, name, stack depth and frames, plus
 * a flag marking the crashed thread.
 */
package com.valdanor.pinduoduo.apm.common.protocol;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @desc: 崩溃的线程信息
 * <p>
 */
public class CrashThreadInfo {
    /**
     * Same layout as the stall-thread builder, except the flag key is "crashed". A null
     * stackFrameInfo omits "stacks".
     */
    public static JSONObject buildCrashThreadInfo(long threadNo, int stackCount, String threadName, boolean isCrashThread, JSONArray stackFrameInfo) {
        JSONObject crashThreadInfo = new JSONObject();
        try {
            crashThreadInfo.put("threadNo", threadNo);
            crashThreadInfo.put("stackCount", stackCount);
            crashThreadInfo.put("threadName", threadName);
            crashThreadInfo.put("crashed", isCrashThread);
            crashThreadInfo.put("stacks", stackFrameInfo);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return crashThreadInfo;
    }
}
