/*
 * Holds the current environment's hosts behind one shared instance and derives the app's endpoint
 * URLs from them. Subclasses supply the raw hosts and ids, and the concrete URL getters here
 * append fixed paths to the API host, which already includes the scheme. The instance defaults to
 * production over https on first use, and setEnvironment replaces it. A separate static flag marks
 * debug mode.
 */
package com.melnodex.tuanzhang.network.host;

import java.util.concurrent.atomic.AtomicReference;

public abstract class HostConfig {

    /**
     * Empty until getInstance or setEnvironment first stores a config, so isProdEnvironment
     * returns false before either has run.
     */
    private static AtomicReference<HostConfig> instance = new AtomicReference<>();

    protected String baseScheme;
    /**
     * Once enableDebugMode sets it, it stays true, because nothing here clears it.
     */
    private static boolean debugMode;

    public static void enableDebugMode() {
        debugMode = true;
    }

    public abstract String getAppId();

    public abstract String getWechatAppId();

    public abstract String getH5Domain();

    public abstract String getH5ConfigHost();

    public abstract String getApiHost();

    public abstract String getPortolaHost();
    public abstract String getH5Url();

    public abstract String getMobileHost();

    public abstract String getYangkeduoApiHost();

    public String getReportAppId() {
        return "93";
    }

    /** The web pages' domain, where the login cookies are written first. */
    public String getPrimaryDomain() {
        return getH5Domain();
    }

    /** The host of the H5 url, the second domain that gets the login cookies. */
    public String getSecondaryDomain() {
        String url = getH5Url();
        int start = url.indexOf("://");
        String rest = start < 0 ? url : url.substring(start + 3);
        int end = rest.indexOf('/');
        return end < 0 ? rest : rest.substring(0, end);
    }

    public String getLoginUrl() {
        // Each URL is built anew on every call from this instance's API host and scheme.
        return getApiHost() + "/login";
    }

    public String getSignProtocolUrl() {
        return getApiHost() + "/api/jinbaoapp/wechat_auth/account/sign_protocol";
    }

    public String getCaptainProtocolsUrl() {
        return getApiHost() + "/api/jinbaoapp/wechat_weak_auth/app/query/captain_protocols_detail";
    }

    public String getGenerateImageUrl() {
        return getApiHost() + "/api/jinbaoapp/wechat_auth/coupon/generate_image";
    }

    public String getGenerateQrcodeUrl() {
        return getApiHost() + "/api/jinbaoapp/wechat_auth/coupon/generate_qrcode_url";
    }

    public String getGenerateSpGoodsImageUrl() {
        return getApiHost() + "/api/jinbaoapp/wechat_auth/coupon/generate_sp_goods_image";
    }

    public String getGenerateCouponUrl() {
        return getApiHost() + "/api/jinbaoapp/wechat_auth/coupon/generate_url";
    }

    public String getGenerateUrl() {
        return getApiHost() + "/api/jinbaoapp/wechat_auth/generate_url";
    }

    public String getGroupShareUrl() {
        return getApiHost() + "/api/jinbaoapp/wechat_auth/group/query/group_for_share";
    }

    public String getChannelRecordUrl() {
        return getApiHost() + "/api/grotius/channel/record";
    }

    public String getChannelInvalidUrl() {
        return getApiHost() + "/api/grotius/channel/invalid";
    }

    public String getPhantomUrl() {
        return getYangkeduoApiHost() + "/api/phantom/fbdbpuedv/iurdxkfyb";
    }

    public static HostConfig getInstance() {
        if (instance.get() == null) {
            // With no environment set yet, this falls back to production with the https scheme.
            instance.set(new ProdHostConfig());
        }
        return instance.get();
    }

    public static void setEnvironment(boolean isTestEnvironment, boolean isHttp) {
        // Replaces the shared instance, so a caller that kept the old one keeps seeing its hosts.
        instance.set(isTestEnvironment ? new TestHostConfig(isHttp) : new ProdHostConfig(isHttp));
    }

    public static boolean isProdEnvironment() {
        return instance.get() instanceof ProdHostConfig;
    }

    public static boolean isDebugMode() {
        return debugMode;
    }
}
