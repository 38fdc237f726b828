package com.melnodex.tuanzhang.network.host;

/**
 * The no-argument constructor defaults to plain http, while ProdHostConfig defaults to https.
 */
public class TestHostConfig extends HostConfig {

    public TestHostConfig() {
        this.baseScheme = "http://";
    }

    /**
     * isHttp must not be null, because it is unboxed.
     */
    public TestHostConfig(Boolean isHttp) {
        this.baseScheme = isHttp ? "http://" : "https://";
    }

    @Override
    public String getApiHost() {
        return baseScheme + host("apiv2.test-mall.example");
    }

    @Override
    public String getPortolaHost() {
        return baseScheme + host("apiv2.test-mall.example") + "/api/portola/ddtz";
    }

    @Override
    public String getH5Url() {
        return baseScheme + host("m.test-pages.example");
    }

    @Override
    public String getYangkeduoApiHost() {
        // Same host as getApiHost here, while production uses separate hosts for the two.
        return baseScheme + host("apiv2.test-mall.example");
    }

    @Override
    public String getMobileHost() {
        return baseScheme + host("m.test-mall.example");
    }

    @Override
    public String getAppId() {
        return "10004";
    }

    @Override
    public String getWechatAppId() {
        return "WECHAT_TEST_APP_ID_PLACEHOLDER";
    }

    @Override
    public String getH5Domain() {
        return host("m.test-mall.example");
    }

    @Override
    public String getH5ConfigHost() {
        return host("m.test-pages.example");
    }

    /**
     * The setting tz.test.host (host:port) points every test host at one server, such as a stand-in
     * on this machine.
     */
    public static String host(String defaultHost) {
        return System.getProperty("tz.test.host", defaultHost);
    }

    /**
     * A host outside HostConfig: the setting tz.test.host points it at that server (over http) in
     * any environment; without the setting, the given origin.
     */
    public static String originOr(String origin) {
        String testHost = System.getProperty("tz.test.host");
        return testHost != null ? "http://" + testHost : origin;
    }
}
