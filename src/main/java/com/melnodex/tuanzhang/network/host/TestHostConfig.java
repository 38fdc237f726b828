package com.melnodex.tuanzhang.network.host;

/**
 * The no-argument constructor defaults to plain http, while ProdHostConfig defaults to https.
 */
class TestHostConfig extends HostConfig {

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
        return baseScheme + "apiv2.test-mall.example";
    }

    @Override
    public String getPortolaHost() {
        return baseScheme + "apiv2.test-mall.example/api/portola/ddtz";
    }

    @Override
    public String getH5Url() {
        return baseScheme + "m.test-pages.example";
    }

    @Override
    public String getYangkeduoApiHost() {
        // Same host as getApiHost here, while production uses separate hosts for the two.
        return baseScheme + "apiv2.test-mall.example";
    }

    @Override
    public String getMobileHost() {
        return baseScheme + "m.test-mall.example";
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
        return "m.test-mall.example";
    }

    @Override
    public String getH5ConfigHost() {
        return "m.test-pages.example";
    }
}
