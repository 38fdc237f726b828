/*
 * Builds the "appBase" JSON object of a report from caller-supplied app and user fields. "appKey"
 * is always an empty string. ReportUploader later reads "internalNo" and "otherData.ua" from this
 * object. A JSONException is logged, and whatever was filled so far is returned.
 */
package com.valdanor.pinduoduo.apm.common.protocol;

import com.valdanor.pinduoduo.apm.common.PapmLogger;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @desc: 应用基础信息
 */
public class AppBaseInfo implements Serializable {

    /**
     * A null argument makes org.json's put remove that key, so null values are left out of the
     * object rather than written as JSON null.
     */
    public static JSONObject buildAppBase(String bundleId, String platform, String version, String buildNo, String channel, String internalNo, String subType, String userId, String appId, boolean pullLiveSign, boolean userActionSign, JSONObject others) {
        JSONObject appBase = new JSONObject();
        try {
            appBase.put("bundleId", bundleId);
            appBase.put("platform", platform);
            appBase.put("version", version);
            appBase.put("buildNo", buildNo);
            appBase.put("channel", channel);
            appBase.put("internalNo", internalNo);
            appBase.put("subType", subType);
            appBase.put("userId", userId);
            appBase.put("appId", appId);
            appBase.put("otherData", others);
            appBase.put("appKey", "");
            appBase.put("pullLiveSign", pullLiveSign);
            appBase.put("userActionSign", userActionSign);
        } catch (JSONException e) {
            PapmLogger.logInfoWithThrowable("Papm", "buildAppBase fail", e);
        }
        return appBase;
    }

}
