/*
 * Delegates to StrategyManager to pick an IP downgrade url for the url's host, and returns its
 * (handled, url) pair unchanged.
 */
package com.valdanor.basiccomponent.cdn.interceptor;

import android.util.Pair;

import com.valdanor.basiccomponent.cdn.manager.StrategyManager;
import com.valdanor.basiccomponent.cdn.util.CdnUrlUtils;

public class CdnFallbackInterceptor implements CdnInterceptor {
    @Override
    public Pair<Boolean, String> intercept(String fullUrl, String url, String domain) {
        String host = CdnUrlUtils.getHost(url);
        return StrategyManager.getInstance().selectIpDowngradeUrl(url, host, null, domain);
    }
}
