/*
 * Builds a "loop" record in which only loopId, reportTime and liveTime come from the caller.
 */
package com.valdanor.pinduoduo.apm.common.protocol;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @desc: 循环调用
 */
public class LoopInfo implements Serializable {
    /**
     * count, loopDuration and loopStartTime are fixed at 0, and startId, scene and actionName at
     * "", as placeholders.
     */
    public static JSONObject buildLoopInfo(long reportTime, String loopId, long liveTime) {
        JSONObject loopInfo = new JSONObject();

        try {
            loopInfo.put("startId", "");
            loopInfo.put("loopId", loopId);
            loopInfo.put("count", 0);
            loopInfo.put("scene", "");
            loopInfo.put("actionName", "");
            loopInfo.put("loopDuration", 0);
            loopInfo.put("loopStartTime", 0);
            loopInfo.put("reportTime", reportTime);
            loopInfo.put("liveTime", liveTime);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return loopInfo;
    }
}
