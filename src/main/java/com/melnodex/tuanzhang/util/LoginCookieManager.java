/*
 * Writes the app's login access token and ETag into the WebView cookie store on both the primary
 * and the secondary host domain, so pages loaded there carry the session. It can also wipe that
 * store.
 */
package com.melnodex.tuanzhang.util;

import android.text.TextUtils;

import com.melnodex.tuanzhang.app.PddApp;
import com.melnodex.tuanzhang.base.storage.AbConstants;
import com.melnodex.tuanzhang.network.host.HostConfig;
import com.tencent.smtt.sdk.CookieManager;
import com.valdanor.logger.Logger2;

/**
 * 登录cookie 管理类
 */
public class LoginCookieManager {
    /**
     * 同步登录信息里的cookie
     */
    public static void syncCookies() {
        // Makes four cookie writes in total, two keys on each of two domains.
        setCookieForHosts("PDDAccessToken", PddApp.getInstance().getAccessToken());
        setCookieForHosts("ETag", PddApp.getInstance().getEtag());
    }

    private static void setCookieForHosts(String key, String value) {
        setCookie(key, value, HostConfig.getInstance().getPrimaryDomain());
        setCookie(key, value, HostConfig.getInstance().getSecondaryDomain());
    }

    private static void setCookie(String key, String value, String domain) {
        if (TextUtils.isEmpty(key)) {
            Logger2.error("LoginCookieManager", "setPddCookie key=%s, value=%s", key, value);
            return;
        }
        // Gives a cookie such as "ETag=value;Domain=host;Path=/;Max-Age=86400", valid for one day
        // (60 * 60 * 24 seconds). A null value becomes an empty value. The HttpOnly and Secure
        // attributes depend on the two runtime switches.
        String cookieStr = key + "=" + (null == value ? "" : value) + ";Domain=" + domain + ";Path=/;Max-Age=" + (60 * 60 * 24);
        if (AbConstants.isUseHttpOnly()) {
            cookieStr += "; HttpOnly";
        }
        if (AbConstants.isUseSecure()) {
            cookieStr += "; Secure";
        }
        CookieManager.getInstance().setCookie(domain, cookieStr);
    }

    /**
     * 清除所有cookie
     */
    public static void clearAllCookies() {
        // Removes every cookie in the manager, not just the two login keys.
        CookieManager.getInstance().removeAllCookie();
    }
}
