/*
 * Supplies the CdnFetcher instance used to perform CDN requests.
 */
package com.valdanor.basiccomponent.cdn.network;

public interface CdnFetcherProvider {

    CdnFetcher getFetcher();
}
