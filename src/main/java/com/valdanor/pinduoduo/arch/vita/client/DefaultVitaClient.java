/*
 * Sends the two component requests to the Vita server over HTTP: fetch posts to the manual-fetch
 * API and query posts to the component query endpoint. Each returns a status code and a parsed
 * response through the caller's callback. Both build the same JSON body of components, virtual
 * versions, image format support, screen density, environment and cipher levels, and add accepted
 * diff types when a config switch is on; query also adds indices. Status codes are 0 for success,
 * -1 for a bad URL, -2 for an empty body, -3 for a network or HTTP failure and -4 for a fetch with
 * no components.
 */
package com.valdanor.pinduoduo.arch.vita.client;

import android.app.PddActivityThread;
import android.util.DisplayMetrics;

import com.valdanor.logger.Logger2;
import com.valdanor.pinduoduo.arch.foundation.ResourceSupplier;
import com.valdanor.pinduoduo.arch.quickcall.HttpQuickResponse;
import com.valdanor.pinduoduo.arch.quickcall.QuickCall;
import com.valdanor.pinduoduo.arch.vita.context.VitaContext;
import com.valdanor.pinduoduo.arch.vita.http.VitaHttpJsonBody.JsonBodyBuilder;
import com.valdanor.pinduoduo.arch.vita.http.VitaJsonBodyUtils;
import com.valdanor.pinduoduo.lifecycle2.MapUtils;
import com.valdanor.pinduoduo.vita.patch.c.IoUtils;

import java.io.IOException;

import okhttp3.HttpUrl;
import okhttp3.RequestBody;

public class DefaultVitaClient implements VitaClient {

    private static final String TAG = "Vita.VitaClient";
    /**
     * Screen density truncated to an integer string once at construction, so 2.75 becomes "2"; the
     * same value is sent in every request body.
     */
    private final String density;

    public DefaultVitaClient() {
        DisplayMetrics dm = PddActivityThread.currentApplication().getApplicationContext().getResources().getDisplayMetrics();
        density = String.valueOf((int) dm.density);
    }

    @Override
    public void fetch(final FetchReq fetchReq, final Callback<FetchResp> callback) {
        Env env = VitaContext.getVitaProvider().vitaClientEnv();
        // env is read here only for the log line, and isTesting reads the provider again when the
        // body is built; the request hash lets the request and response log lines be matched.
        Logger2.info(TAG, "fetch, req hash: %s, req: %s, env: %s", fetchReq.hashCode(), fetchReq, env.value());
        // An empty component list ends the call with -4 before any URL or network work, so in that
        // case the callback runs synchronously on the caller's thread.
        if (MapUtils.isEmpty(fetchReq.getComponents())) {
            callback.onCallback(-4, null);
            return;
        }

        HttpUrl httpUrl = getUrl(VitaContext.getVitaProvider().manualFetchApi());
        // HttpUrl.parse returns null when host plus path is not a valid http or https URL; the
        // callback then receives -1, again synchronously.
        if (httpUrl == null) {
            callback.onCallback(-1, null);
            return;
        }
        // The helper may return either of two builder types that have the same put and build
        // calls; anything that is not the vita JsonBodyBuilder is cast to
        // ResourceSupplier.JsonBodyBuilder, so a third type would throw ClassCastException.
        Object jsonBodyBuilder = VitaJsonBodyUtils.generateJsonBodyBuilder();
        RequestBody requestBody = null;
        if (jsonBodyBuilder instanceof JsonBodyBuilder) {
            JsonBodyBuilder builder = ((JsonBodyBuilder) jsonBodyBuilder)
                    .put("components", fetchReq.getComponents())
                    .put("virtual_versions", fetchReq.getVirtualVersions())
                    .put("support_formats", VitaContext.getSupportImageFormat().getSupportFormatsFlag())
                    .put("density", density)
                    .put("env", isTesting() ? "test" : "prod")
                    .put("support_security_level", VitaContext.getVitaCipher().getSupportSecurityLevel())
                    .put("security_version", VitaContext.getVitaCipher().getSecurityVersion());

            // accept_diff_types is sent only while the support_zip_diff_switch flow control is on,
            // with false passed as the fallback.
            if(VitaContext.getConfigCenter().isFlowControl("support_zip_diff_switch", false)) {
                builder.put("accept_diff_types", IoUtils.getAcceptDiffTypes());
            }
            requestBody = builder.build();
        } else {
            // Builds the same body with the foundation builder type; both branches must be kept in
            // step for the server to receive the same fields whichever builder is returned.
            ResourceSupplier.JsonBodyBuilder builder = ((ResourceSupplier.JsonBodyBuilder) jsonBodyBuilder)
                    .put("components", fetchReq.getComponents())
                    .put("virtual_versions", fetchReq.getVirtualVersions())
                    .put("support_formats", VitaContext.getSupportImageFormat().getSupportFormatsFlag())
                    .put("density", density)
                    .put("env", isTesting() ? "test" : "prod")
                    .put("support_security_level", VitaContext.getVitaCipher().getSupportSecurityLevel())
                    .put("security_version", VitaContext.getVitaCipher().getSecurityVersion());

            if(VitaContext.getConfigCenter().isFlowControl("support_zip_diff_switch", false)) {
                builder.put("accept_diff_types", IoUtils.getAcceptDiffTypes());
            }
            requestBody = builder.build();
        }

        // The request carries the provider's headers and is enqueued asynchronously;
        // callbackOnMain(false) means responses are not routed to the main thread.
        QuickCall.getBuilder(httpUrl.toString())
                .headers(VitaContext.getVitaProvider().assembleRequestHeader())
                .callbackOnMain(false)
                .post(requestBody)
                .build()
                .enqueue(new QuickCall.QuickCallback<FetchResp>() {
                    @Override
                    public void onFailure(IOException e) {
                        callback.onCallback(-3, null);
                    }

                    @Override
                    public void onResponse(final HttpQuickResponse<FetchResp> httpQuickResponse) {
                        // A null response or a non-success HTTP status both map to -3, the same
                        // code as an IOException, so callers cannot tell these cases apart by
                        // code.
                        if (httpQuickResponse == null || !httpQuickResponse.isSuccessful()) {
                            callback.onCallback(-3, null);
                            return;
                        }
                        FetchResp fetchResp = httpQuickResponse.body();
                        Logger2.info(TAG, "fetch, req hash: %s, resp: %s", fetchReq.hashCode(), fetchResp);
                        // A successful status with no parsed body gives -2; only a non-null
                        // FetchResp reaches the callback with 0.
                        if (fetchResp == null) {
                            callback.onCallback(-2, null);
                            return;
                        }
                        callback.onCallback(0, fetchResp);
                    }
                });
    }

    @Override
    public void query(final QueryReq queryReq, final Callback<QueryResp> callback) {
        Env env = VitaContext.getVitaProvider().vitaClientEnv();
        Logger2.info(TAG, "query, req hash: %s, req: %s, env: %s", queryReq.hashCode(), queryReq, env.value());
        // Unlike fetch, query has no empty-component check, so it goes to the network whenever the
        // URL parses.
        HttpUrl httpUrl = getUrl("/api/app/v1/component/query");
        if (httpUrl == null) {
            callback.onCallback(-1, null);
            return;
        }
        Object jsonBodyBuilder = VitaJsonBodyUtils.generateJsonBodyBuilder();
        RequestBody requestBody = null;
        if (jsonBodyBuilder instanceof JsonBodyBuilder) {
            // An empty indices value is passed to the builder as null rather than as an empty
            // collection.
            JsonBodyBuilder builder = ((JsonBodyBuilder) jsonBodyBuilder)
                    .put("components", queryReq.getComponents())
                    .put("virtual_versions", queryReq.getVirtualVersions())
                    .put("indices", MapUtils.isEmpty(queryReq.getIndices()) ? null : queryReq.getIndices())
                    .put("support_formats", VitaContext.getSupportImageFormat().getSupportFormatsFlag())
                    .put("density", density)
                    .put("env", isTesting() ? "test" : "prod")
                    .put("support_security_level", VitaContext.getVitaCipher().getSupportSecurityLevel())
                    .put("security_version", VitaContext.getVitaCipher().getSecurityVersion());

            if(VitaContext.getConfigCenter().isFlowControl("support_zip_diff_switch", false)) {
                builder.put("accept_diff_types", IoUtils.getAcceptDiffTypes());
            }
            requestBody = builder.build();
        }  else {
            ResourceSupplier.JsonBodyBuilder builder = ((ResourceSupplier.JsonBodyBuilder) jsonBodyBuilder)
                    .put("components", queryReq.getComponents())
                    .put("virtual_versions", queryReq.getVirtualVersions())
                    .put("indices", MapUtils.isEmpty(queryReq.getIndices()) ? null : queryReq.getIndices())
                    .put("support_formats", VitaContext.getSupportImageFormat().getSupportFormatsFlag())
                    .put("density", density)
                    .put("env", isTesting() ? "test" : "prod")
                    .put("support_security_level", VitaContext.getVitaCipher().getSupportSecurityLevel())
                    .put("security_version", VitaContext.getVitaCipher().getSecurityVersion());

            if(VitaContext.getConfigCenter().isFlowControl("support_zip_diff_switch", false)) {
                builder.put("accept_diff_types", IoUtils.getAcceptDiffTypes());
            }
            requestBody = builder.build();
        }

        QuickCall.getBuilder(httpUrl.toString())
                .headers(VitaContext.getVitaProvider().assembleRequestHeader())
                .callbackOnMain(false)
                .post(requestBody)
                .build()
                .enqueue(new QuickCall.QuickCallback<QueryResp>() {
                    @Override
                    public void onFailure(IOException e) {
                        callback.onCallback(-3, null);
                    }

                    @Override
                    public void onResponse(final HttpQuickResponse<QueryResp> httpQuickResponse) {
                        if (httpQuickResponse == null || !httpQuickResponse.isSuccessful()) {
                            callback.onCallback(-3, null);
                            return;
                        }
                        QueryResp queryResp = httpQuickResponse.body();
                        Logger2.info(TAG, "query req hash: %s, resp: %s", queryReq.hashCode(), queryResp);
                        if (queryResp == null) {
                            callback.onCallback(-2, null);
                            return;
                        }
                        callback.onCallback(0, queryResp);
                    }
                });
    }

    /**
     * Host and path are joined by plain concatenation with no separator handling, so a host ending
     * in a slash combined with a path starting with one gives a double slash.
     */
    private HttpUrl getUrl(String api) {
        return HttpUrl.parse(VitaContext.getVitaProvider().providerHost() + api);
    }

    /**
     * Only HTJ_TEST and ONLINE_TEST count as testing and send env test; every other Env value
     * sends prod.
     */
    private boolean isTesting() {
        Env env = VitaContext.getVitaProvider().vitaClientEnv();
        switch (env) {
            case HTJ_TEST:
            case ONLINE_TEST:
                return true;
            default:
                return false;
        }
    }
}
