/*
 * Carries one probe report as three flat maps. Gson serializes them under the JSON keys named in
 * each SerializedName, not under the field names.
 */
package com.valdanor.basiccomponent.probe.jni.DataStructure;

import com.google.gson.annotations.SerializedName;

import java.util.HashMap;

/**
 * @desc 上报 只允许有一层的结构体
 */
public class ProbeTaskReportStructure {

    @SerializedName("m_fields")
    public HashMap<String, String> fileds;

    @SerializedName("m_values")
    public HashMap<String, Long> values;

    @SerializedName("m_tags")
    public HashMap<String, String> tags;
}
