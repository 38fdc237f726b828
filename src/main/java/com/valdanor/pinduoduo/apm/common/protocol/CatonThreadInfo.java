/*
 * Builds the JSON for one thread in a stall report: its number, name, stack depth and frames, plus
 * a flag saying whether it is the stalled thread.
 */
package com.valdanor.pinduoduo.apm.common.protocol;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @desc: 卡顿线程信息
 * <p>
 */
public class CatonThreadInfo {
    /**
     * The flag is stored under "catoned". A null stackFrameInfo leaves the "stacks" key out.
     */
    public static JSONObject buildCatonThreadInfo(long threadNo, int stackCount, String threadName, boolean isCatonThread, JSONArray stackFrameInfo) {
        JSONObject crashThreadInfo = new JSONObject();
        try {
            crashThreadInfo.put("threadNo", threadNo);
            crashThreadInfo.put("stackCount", stackCount);
            crashThreadInfo.put("threadName", threadName);
            crashThreadInfo.put("catoned", isCatonThread);
            crashThreadInfo.put("stacks", stackFrameInfo);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return crashThreadInfo;
    }
}
