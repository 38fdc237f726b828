/*
 * Builds one stall ("caton") record and wraps it in a single-element JSONArray. Callers receive an
 * array even though it only ever holds one entry.
 */
package com.valdanor.pinduoduo.apm.common.protocol;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @desc: 卡顿
 * <p>
 */
public class CatonInfo implements Serializable {
    /**
     * If catonDuration is NaN or infinite, put throws and the catch leaves out "catonDuration",
     * "catonStartTime" and "isForeground". The partial record is still added to the array.
     */
    public static JSONArray buildCatonInfo(String id, JSONObject catonSceneBase, JSONArray catonThreadBases,
                                           JSONArray threadInfos, float catonDuration, long catonStartTime, boolean isForeground) {
        JSONArray callCountInfos = new JSONArray();
        JSONObject catonInfo = new JSONObject();
        try {
            catonInfo.put("id", id);
            catonInfo.put("catonSceneBase", catonSceneBase);
            catonInfo.put("catonThreadBases", catonThreadBases);
            catonInfo.put("threadInfos", threadInfos);
            catonInfo.put("catonDuration", catonDuration);
            catonInfo.put("catonStartTime", catonStartTime);
            catonInfo.put("isForeground", isForeground);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        callCountInfos.put(catonInfo);
        return callCountInfos;
    }
}
