/*
 * Supplies the production hosts, each prefixed by the scheme chosen at construction, which is
 * https unless http is asked for.
 */
package com.melnodex.tuanzhang.network.host;

import com.valdanor.core.ab.AbTestManager;
import com.valdanor.config.ConfigManager;

class ProdHostConfig extends HostConfig {

    /**
     * Read once when the class loads, so a later change to the flag takes effect only in a new
     * process.
     */
    private static boolean useH5ConfigHost = AbTestManager.getInstance().isFlowControl("ab_tz_config_host_21500", true);

    public ProdHostConfig() {
        this.baseScheme = "https://";
    }

    /**
     * The boxed flag is unboxed here, so a null argument throws NullPointerException.
     */
    public ProdHostConfig(Boolean isHttp) {
        this.baseScheme = isHttp ? "http://" : "https://";
    }

    @Override
    public String getH5ConfigHost() {
        if (useH5ConfigHost) {
            // Returns a bare host with no scheme, while getH5Url reads the same setting and adds
            // the scheme. Both switch to the fixed fallback host when the flag is off.
            return ConfigManager.getInstance().getConfiguration("base.tz_h5_host_21500", "h5.beta-mall.example");
        } else {
            return "m.gamma-mall.example";
        }
    }

    @Override
    public String getApiHost() {
        return baseScheme + "api.alpha-mall.example";
    }

    @Override
    public String getPortolaHost() {
        return baseScheme + "apiv2.alpha-mall.example/api/portola/ddtz";
    }

    @Override
    public String getH5Url() {
        if (useH5ConfigHost) {
            return baseScheme + ConfigManager.getInstance().getConfiguration("base.tz_h5_host_21500", "h5.beta-mall.example");
        } else {
            return baseScheme + "m.gamma-mall.example";
        }
    }

    @Override
    public String getYangkeduoApiHost() {
        return baseScheme + "api.beta-mall.example";
    }

    @Override
    public String getMobileHost() {
        return baseScheme + "mobile.beta-mall.example";
    }

    @Override
    public String getAppId() {
        return "71";
    }

    @Override
    public String getWechatAppId() {
        return "WECHAT_APP_ID_PLACEHOLDER";
    }

    @Override
    public String getH5Domain() {
        return "mobile.beta-mall.example";
    }
}
