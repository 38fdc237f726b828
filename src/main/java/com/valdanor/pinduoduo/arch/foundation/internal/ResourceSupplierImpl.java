package com.valdanor.pinduoduo.arch.foundation.internal;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.valdanor.pinduoduo.arch.foundation.AppTools;
import com.valdanor.pinduoduo.arch.foundation.DeviceTools;
import com.valdanor.pinduoduo.arch.foundation.Environment;
import com.valdanor.pinduoduo.arch.foundation.ResourceSupplier;
import com.valdanor.pinduoduo.arch.foundation.function.Function;
import com.valdanor.pinduoduo.arch.foundation.function.Supplier;
import com.valdanor.pinduoduo.arch.foundation.internal.http.OkHttpJsonBody;
import com.valdanor.pinduoduo.arch.foundation.util.Functions;

import okhttp3.OkHttpClient;

public class ResourceSupplierImpl implements ResourceSupplier {
    private final Supplier<Handler> main = Functions.cache(() -> new Handler(Looper.getMainLooper()));
    private final Supplier<Gson> gson = Functions.cache(Gson::new);
    private final Supplier<OkHttpClient> client = Functions.cache(OkHttpClient::new);
    private final OkHttpJsonBody.Builder.Factory jsonFactory;

    public ResourceSupplierImpl(Supplier<DeviceTools> deviceTools, Supplier<AppTools> appTools, Environment environment) {
        this.jsonFactory = new OkHttpJsonBody.Builder.Factory(deviceTools, appTools, environment, gsonWith(OkHttpJsonBody.gson()));
    }

    @Override
    public Handler main() {
        return main.get();
    }

    @Override
    public Supplier<Gson> gsonWith(Function<Gson, Gson> configflow) {
        return Functions.cache(() -> configflow.apply(gson.get()));
    }

    @Override
    public Supplier<Gson> safeGson() {
        return gson;
    }

    @Override
    public JsonBodyBuilder newJsonBuilder() {
        return jsonFactory.create();
    }

    @Override
    public Supplier<OkHttpClient> clientWith(Function<OkHttpClient, OkHttpClient> configflow) {
        return Functions.cache(() -> configflow.apply(client.get()));
    }
}
