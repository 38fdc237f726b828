/*
 * Holds a string-to-string map and a string list read from JSON keys. Both start as empty
 * collections unless deserialization replaces them.
 */
package com.valdanor.pinduoduo.arch.vita.client.pushpull;

import com.google.a.a.SerializedName;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class V3CompGrayModel {

    @SerializedName("v3_gray_components")
    private Map<String, String> grayComps = new HashMap<>();

    @SerializedName("v3_components")
    private List<String> v3Comps = new ArrayList<>();

    /**
     * Returns the live map, so a caller's changes alter this model.
     */
    public Map<String, String> getGrayComps() {
        return grayComps;
    }

    public List<String> getV3Comps() {
        return v3Comps;
    }
}
