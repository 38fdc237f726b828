/*
 * A CdnFetcher that runs each fetch as a QuickCall request and returns the underlying OkHttp
 * Response; prepare and release hold nothing.
 */
package com.valdanor.pinduoduo.arch.config.mango.fetch;

import com.valdanor.basiccomponent.cdn.network.CdnFetcher;
import com.valdanor.basiccomponent.cdn.network.CdnOptions;
import com.valdanor.pinduoduo.arch.quickcall.HttpQuickResponse;
import com.valdanor.pinduoduo.arch.quickcall.QuickCall;

import okhttp3.Response;

public class ConfigHttpFetcher implements CdnFetcher {

    @Override
    public void prepare() {
        // Do nothing
    }

    @Override
    public Response fetch(String url, CdnOptions cdnOptions) throws Exception {
        HttpQuickResponse<Response> quickResponse;
        // Query params are attached only when the options carry a non-empty map; otherwise the
        // bare URL is requested.
        if (cdnOptions != null && cdnOptions.getParams() != null && cdnOptions.getParams().size() > 0) {
            quickResponse = QuickCall.builderForUrl(url).params(cdnOptions.getParams()).build().execute(Response.class);
        } else {
            quickResponse = QuickCall.builderForUrl(url).build().execute(Response.class);
        }
        // Returns null when QuickCall yields no response object; exceptions from execute propagate
        // to the caller.
        return quickResponse == null ? null : quickResponse.getRawResponse();
    }

    @Override
    public void release() {
        // Do nothing
    }
}
