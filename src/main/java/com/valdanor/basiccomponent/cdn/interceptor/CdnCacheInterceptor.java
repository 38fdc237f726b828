/*
 * Keeps the url when FetcherRecordManager reports its host available for the full url, and
 * otherwise asks StrategyManager for a backup url. Either success yields true with the url to use;
 * (false, original url) means no backup was chosen.
 */
package com.valdanor.basiccomponent.cdn.interceptor;

import android.util.Pair;

import com.valdanor.basiccomponent.cdn.manager.FetcherRecordManager;
import com.valdanor.basiccomponent.cdn.manager.StrategyManager;
import com.valdanor.basiccomponent.cdn.util.CdnUrlUtils;

public class CdnCacheInterceptor implements CdnInterceptor {

    @Override
    public Pair<Boolean, String> intercept(String fullUrl, String url, String domain) {
        String host = CdnUrlUtils.getHost(url);

        if (FetcherRecordManager.checkDomainAvailable(fullUrl, host)) {
            return new Pair<>(true, url);
        }

        Pair<Boolean, String> cacheResult = StrategyManager.getInstance().selectBackupUrl(fullUrl, url, host,
                null, domain);
        if (cacheResult.first) {
            return cacheResult;
        }

        return new Pair<>(false, url);
    }
}
