package com.valdanor.basiccomponent.titan.jni.DataStructure;

/**
 * Everything the native resolver (Nova) is set up with.
 */
public class StNovaSetupConfig {
    public StGslbConfig gslbConfig;
    public boolean isDebug;
    public boolean isTestEnv;
    public String cacheDir;
    public String processName;
    public int appId;
    public String userAgent;
    public int platform;
    public String appVersion;
    public String titanId;
    public boolean enableHttpDns;
    public StHttpDnsConfig httpDnsConfig;
    public StBannerConfig foregroundBanner;
    public StBannerConfig backgroundBanner;
    public StBannerConfig failBanner;
    public int ipStackType;

    public StNovaSetupConfig(StGslbConfig gslbConfig, boolean isDebug, boolean isTestEnv, String cacheDir, String processName,
                             int appId, String userAgent, int platform, String appVersion, String titanId,
                             boolean enableHttpDns, StHttpDnsConfig httpDnsConfig, StBannerConfig foregroundBanner,
                             StBannerConfig backgroundBanner, StBannerConfig failBanner, int ipStackType) {
        this.gslbConfig = gslbConfig;
        this.isDebug = isDebug;
        this.isTestEnv = isTestEnv;
        this.cacheDir = cacheDir;
        this.processName = processName;
        this.appId = appId;
        this.userAgent = userAgent;
        this.platform = platform;
        this.appVersion = appVersion;
        this.titanId = titanId;
        this.enableHttpDns = enableHttpDns;
        this.httpDnsConfig = httpDnsConfig;
        this.foregroundBanner = foregroundBanner;
        this.backgroundBanner = backgroundBanner;
        this.failBanner = failBanner;
        this.ipStackType = ipStackType;
    }

    @Override
    public String toString() {
        return "StNovaSetupConfig{gslbConfig=" + gslbConfig + ", cacheDir=" + cacheDir + ", processName=" + processName
                + ", appId=" + appId + ", appVersion=" + appVersion + ", httpDnsConfig=" + httpDnsConfig + '}';
    }
}
