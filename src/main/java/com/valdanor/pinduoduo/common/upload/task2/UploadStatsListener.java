/*
 * Receives upload metrics split by value type. onUploadStats reports a whole upload in string,
 * extra string, long and float maps, while onPartStats reports one part request with an int
 * couldRetry value and its trace id.
 */
package com.valdanor.pinduoduo.common.upload.task2;

import java.util.Map;

public interface UploadStatsListener {
    /**
     * 上传统计
     * @param stringStats 上传请求相关Stats
     * @param extraStringStats 其他信息
     * @param longStats 上传相关数值信息
     */
    void onUploadStats(Map<String,String> stringStats,
                       Map<String,String> extraStringStats,
                       Map<String, Long> longStats,
                       Map<String,Float> floatStats);
    /**
     * 分片上传请求统计
     */
    void onPartStats(int couldRetry,
                     String traceId,
                     Map<String,String> stringStats,
                     Map<String, Long> longStats,
                     Map<String, Float> floatStats);
}
