package com.valdanor.basiccomponent.titan.jni.DataStructure;

import java.util.Arrays;
import java.util.HashMap;

/**
 * Where and how the native resolver asks the GSLB servers for long-link addresses.
 */
public class StGslbConfig {
    public HashMap<String, String> params;
    public String scheme;
    public String[] hosts;
    public String[] ipv6Hosts;
    public int retryCount;
    public int version;
    public String path;
    public StNovaTTLInfo ttlInfo;
    public StBannerConfig foregroundBanner;
    public StBannerConfig backgroundBanner;
    public StBannerConfig failBanner;
    public int ipStackType;
    public boolean useIpv6;

    public StGslbConfig(HashMap<String, String> params, String scheme, String[] hosts, String[] ipv6Hosts, int retryCount,
                        int version, String path, StNovaTTLInfo ttlInfo, StBannerConfig foregroundBanner,
                        StBannerConfig backgroundBanner, StBannerConfig failBanner, int ipStackType, boolean useIpv6) {
        this.params = params;
        this.scheme = scheme;
        this.hosts = hosts;
        this.ipv6Hosts = ipv6Hosts;
        this.retryCount = retryCount;
        this.version = version;
        this.path = path;
        this.ttlInfo = ttlInfo;
        this.foregroundBanner = foregroundBanner;
        this.backgroundBanner = backgroundBanner;
        this.failBanner = failBanner;
        this.ipStackType = ipStackType;
        this.useIpv6 = useIpv6;
    }

    @Override
    public String toString() {
        return "StGslbConfig{scheme=" + scheme + ", hosts=" + Arrays.toString(hosts) + ", path=" + path
                + ", retryCount=" + retryCount + ", ttlInfo=" + ttlInfo + '}';
    }
}
