/*
 * Adapts an OkHttp client to the CdnFetcher interface. fetch builds a request from the URL and the
 * CdnOptions, runs it synchronously and keeps the resulting Call so that release can cancel it.
 * prepare does nothing, so no setup call is needed before fetch.
 */
package com.valdanor.basiccomponent.cdnconnect;

import android.text.TextUtils;

import downloader.core.IrisLog;

import com.valdanor.basiccomponent.cdn.network.CdnFetcher;
import com.valdanor.basiccomponent.cdn.network.CdnOptions;

import java.util.Map;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class CdnConnection implements CdnFetcher {

    private final OkHttpClient client;
    private Call call;

    public CdnConnection(OkHttpClient okHttpClient) {
        this.client = okHttpClient;
    }

    @Override
    public Response fetch(String newUrl, CdnOptions options) throws Exception {
        IrisLog.info("Iris.CdnConnector", "newUrl:" + newUrl);
        Request.Builder builder = new Request.Builder().url(newUrl);
        if (options != null) {
            // The HTTP method comes from the "method" entry of the options' headers map, while
            // each entry of the params map is sent as a request header. An absent or empty method
            // leaves the builder's default GET.
            String method = options.getHeaders().get("method");
            if (!TextUtils.isEmpty(method)) {
                builder.method(method, (RequestBody) null);
            }
            for (Map.Entry<String, String> entry : options.getParams().entrySet()) {
                builder.header(entry.getKey(), entry.getValue());
            }
        }
        // Only the latest Call is kept, so release cancels just the most recent fetch made through
        // this instance.
        call = client.newCall(builder.build());
        return call.execute();
    }

    @Override
    public void release() {
        // The field is read once into a local, so a reassignment between the null check and cancel
        // cannot swap the Call being cancelled.
        Call call = this.call;
        if (call != null) {
            call.cancel();
        }
    }

    @Override
    public void prepare() {
        //do nothing.
    }
}
