package com.valdanor.pinduoduo.wxapi;

/**
 * The partner app and its WeChat app id that WXAPIProxyFactory's api speaks for.
 */
public final class WXConfig {
    private static String partnerPackage = "";
    private static String partnerAppId = "";

    private WXConfig() {
    }

    public static void setConfig(String packageName, String appId) {
        partnerPackage = packageName;
        partnerAppId = appId;
    }

    public static String getPackageName() {
        return partnerPackage;
    }

    public static String getAppId() {
        return partnerAppId;
    }
}
