package com.valdanor.pinduoduo.upload;

import com.valdanor.pinduoduo.upload.body.UploadCallFactory;
import com.valdanor.pinduoduo.upload.core.Call;
import com.valdanor.pinduoduo.upload.core.http.HttpRequest;
import com.valdanor.pinduoduo.upload.core.http.HttpResponseBody;

import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Dns;
import okhttp3.OkHttpClient;

/**
 * The upload library's switches and its call entry: calls are made by an UploadCallFactory over
 * one base client with the upload timeouts.
 */
public class FeatureFlags {

    /** Read and write timeout of the upload client, seconds. */
    private static final long RW_OVER_TIME = 60;
    /** Connect timeout of the upload client, seconds. */
    private static final long CO_OVER_TIME = 15;

    private final Call.CallFactory<HttpRequest, HttpResponseBody> callFactory;

    private FeatureFlags() {
        final OkHttpClient baseClient = new OkHttpClient.Builder()
                .connectTimeout(CO_OVER_TIME, TimeUnit.SECONDS)
                .readTimeout(RW_OVER_TIME, TimeUnit.SECONDS)
                .writeTimeout(RW_OVER_TIME, TimeUnit.SECONDS)
                .build();
        callFactory = new UploadCallFactory(() -> baseClient);
    }

    public static FeatureFlags getInstance() {
        return Holder.INSTANCE;
    }

    public Call<HttpResponseBody> newCall(HttpRequest request, Dns dns, Map<String, String> attr) {
        return callFactory.create(request, dns, attr);
    }

    /**
     * A call whose client pins the certificates in pins (host pattern to "sha256/..." pins).
     */
    public Call<HttpResponseBody> newCall(HttpRequest request, Map<String, List<String>> pins, Dns dns, Map<String, String> attr) {
        return callFactory.create(request, pins, dns, attr);
    }

    /**
     * On: a request is throttled only when it carries a speed limit of its own.
     */
    public static boolean isSpeedLimitEnabled() {
        return true;
    }

    public static long getRwOverTime() {
        return RW_OVER_TIME;
    }

    public static long getCoOverTime() {
        return CO_OVER_TIME;
    }

    private static class Holder {
        private static final FeatureFlags INSTANCE = new FeatureFlags();
    }
}
