/*
 * Gson-mapped holder whose multi_performance_threshold field maps string keys to long threshold
 * values.
 */
package com.valdanor.pinduoduo.glide.htj;

import com.google.gson.annotations.SerializedName;

import java.util.Map;

/**
 * 获取图片指定的监控阈值
 *
 */
public class HtjMonitorConfig {

    @SerializedName("multi_performance_threshold")
    public Map<String,Long> multiPerformanceThreshold;
}
