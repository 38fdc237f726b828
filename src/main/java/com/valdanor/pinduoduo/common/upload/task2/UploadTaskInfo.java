package com.valdanor.pinduoduo.common.upload.task2;

import com.valdanor.pinduoduo.common.upload.type.UploadTypes;

import okhttp3.Dns;

/**
 * What the app supplies to every upload: app id, network environment, debug flag, DNS, tokens,
 * user agent, credentials and the listener that receives the stats.
 */
public interface UploadTaskInfo {
    /**
     * 业务 app id
     */
    String getAppId();
    /**
     * 是否是 debug 环境
     */
    boolean isDebug();
    /**
     * 当前网络环境
     */
    int getNetworkEnvironment();
    /**
     * app 版本号
     */
    String getAppVersion();
    /**
     * 域名解析
     */
    Dns getDns();
    /**
     * Anti-token
     */
    String getAntiToken();
    /**
     * User-Agent
     */
    String getUserAgent();
    /**
     * AccessToken
     */
    String getAccessToken();
    /**
     * 获取上传统计监听
     */
    UploadStatsListener getStatsListener();
    UploadCredentials getCredentials();
    UploadTypes.UploadEnvironment getTokenInfo();
    boolean isParallel();
}
