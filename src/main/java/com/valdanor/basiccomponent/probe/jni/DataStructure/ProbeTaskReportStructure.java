package com.valdanor.basiccomponent.probe.jni.DataStructure;

import com.google.a.a.c_2;

import java.util.HashMap;

/**
 * @desc 上报 只允许有一层的结构体
 */
public class ProbeTaskReportStructure {

    /**
     * Keep every map flat with only string or long values; nested structures are not allowed.
     */
    @c_2(a = "m_fields")
    public HashMap<String, String> fileds;

    @c_2(a = "m_values")
    public HashMap<String, Long> values;

    @c_2(a = "m_tags")
    public HashMap<String, String> tags;
}
