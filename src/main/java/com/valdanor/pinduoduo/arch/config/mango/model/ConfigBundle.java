/*
 * Gson-mapped holder for a JSON object whose "configs" member maps each key to a FullValue.
 */
package com.valdanor.pinduoduo.arch.config.mango.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Map;

public class ConfigBundle implements Serializable {
    @SerializedName("configs")
    public Map<String, FullValue> configs;
}
