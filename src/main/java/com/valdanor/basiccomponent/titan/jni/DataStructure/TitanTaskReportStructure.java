/*
 * Holds three maps mapped by Gson from m_tags, m_fields and m_values: the first two map strings to
 * strings, and the third maps strings to Long numbers.
 */
package com.valdanor.basiccomponent.titan.jni.DataStructure;

import com.google.gson.annotations.SerializedName;

import java.util.HashMap;

public class TitanTaskReportStructure {
    @SerializedName("m_tags")
    public HashMap<String, String>   tags;
    @SerializedName("m_fields")
    public HashMap<String, String>   fileds;
    @SerializedName("m_values")
    public HashMap<String, Long>     values;

}
