/*
 * Hands out a new ConfigHttpFetcher on every getFetcher call, so fetchers share no state.
 */
package com.valdanor.pinduoduo.arch.config.mango.fetch;

import com.valdanor.basiccomponent.cdn.network.CdnFetcher;
import com.valdanor.basiccomponent.cdn.network.CdnFetcherProvider;

public class ConfigHttpFetcherFactory implements CdnFetcherProvider {
    @Override
    public CdnFetcher getFetcher() {
        return new ConfigHttpFetcher();
    }
}
