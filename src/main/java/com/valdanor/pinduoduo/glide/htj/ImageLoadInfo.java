/*
 * Record of one image load, serialized by Gson under snake_case keys: string tags and extras,
 * long-valued metrics, abnormal performance entries and a timestamp. All fields are final and set
 * only by the constructor, and the getters return the same map instances passed in.
 */
package com.valdanor.pinduoduo.glide.htj;

import com.google.gson.annotations.SerializedName;

import java.util.Map;

public class ImageLoadInfo {
    @SerializedName("extra_info")
    private final Map<String, String> extras;

    @SerializedName("tag_info")
    private final Map<String, String> tags;

    @SerializedName("long_info")
    private final Map<String, Long> longMap;

    public Map<String, String> getExtras() {
        return extras;
    }

    public Map<String, String> getTags() {
        return tags;
    }

    public Map<String, Long> getLongMap() {
        return longMap;
    }

    @SerializedName("abnormal_performance")
    private final Map<String, String> abnormalPerformances;

    public Map<String, String> getAbnormalPerformances() {
        return abnormalPerformances;
    }

    @SerializedName("timestamp")
    private final long timestamp;

    public long getTimestamp() {
        return timestamp;
    }

    /**
     * Argument order differs from field order: tags come before extras, so swapping them at a call
     * site still compiles.
     */
    public ImageLoadInfo(Map<String, String> tags, Map<String, String> extras, Map<String, Long> longMap, Map<String, String> abnormalPerformances, long timestamp) {
        this.extras = extras;
        this.tags = tags;
        this.longMap = longMap;
        this.abnormalPerformances = abnormalPerformances;
        this.timestamp = timestamp;
    }
}
