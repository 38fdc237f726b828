/*
 * Holds the common header fields of a report, mapped by Gson under the names in the annotations.
 * "platform" starts as "ANDROID" unless deserialized JSON sets it.
 */
package com.valdanor.pinduoduo.apm.common.protocol;

import com.google.gson.annotations.SerializedName;

/**
 * @desc: 基础信息
 */
public class BaseReportInfo {

    @SerializedName("msgType")
    private String msgType;

    @SerializedName("payload")
    private String payload;

    @SerializedName("msg")
    private String msg;

    @SerializedName("traceId")
    private String traceId;
    /**
     * "platform":"ANDROID",
     */
    @SerializedName("platform")
    private String platform = "ANDROID";

}
