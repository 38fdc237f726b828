package com.valdanor.pinduoduo.common.upload.task2;

import com.valdanor.pinduoduo.common.upload.type.UploadTypes;

import okhttp3.Dns;

/**
 * Describes one upload: target URL, body, multipart state, credentials and the listener that
 * receives its stats.
 */
public interface UploadTaskInfo {
    /**
     * 上传的url地址
     */
    String getUrl();
    /**
     * 是否开启断点续传
     */
    boolean isBreakPointEnabled();
    /**
     * 段总数
     */
    int getPartCount();
    /**
     * 上传多段业务id
     */
    String getUploadId();
    /**
     * 上传的媒体内容体
     */
    Dns getRequestBody();
    /**
     * 原始文件路径
     */
    String getFilePath();
    /**
     * 媒体类型
     */
    String getMimeType();
    /**
     * 业务标示
     */
    String getBizTag();
    /**
     * 获取上传统计监听
     */
    UploadStatsListener getStatsListener();
    UploadCredentials getCredentials();
    UploadTypes.UploadEnvironment getTokenInfo();
    boolean isParallel();
}
