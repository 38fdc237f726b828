/*
 * Builds OkHttp JSON request bodies from a key/value map. Factory pre-fills a Builder with device
 * and app fields, some as Suppliers whose values are read only when the map is serialized. The
 * Gson made by gson() writes each Supplier as the value it returns. build() wraps the map in a
 * deferred, cached serialization, and contentLength and writeTo both read those same cached bytes.
 */
package com.valdanor.pinduoduo.arch.foundation.internal.http;

import android.os.Build;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSerializer;
import com.valdanor.pinduoduo.arch.foundation.AppTools;
import com.valdanor.pinduoduo.arch.foundation.DeviceTools;
import com.valdanor.pinduoduo.arch.foundation.Environment;
import com.valdanor.pinduoduo.arch.foundation.ResourceSupplier;
import com.valdanor.pinduoduo.arch.foundation.function.Function;
import com.valdanor.pinduoduo.arch.foundation.function.Supplier;
import com.valdanor.pinduoduo.arch.foundation.util.Functions;
import com.valdanor.pinduoduo.arch.foundation.util.Objects;

import okio.BufferedSink;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.RequestBody;

public class OkHttpJsonBody extends RequestBody {

    public static class Builder implements ResourceSupplier.JsonBodyBuilder {
        /**
         * Replaced by an unmodifiable view in build(), so any put or putSupplier after build
         * throws UnsupportedOperationException.
         */
        private Map<String, Object> map = new HashMap<>(32);
        private final Supplier<Gson> gson;

        Builder(Supplier<Gson> gson) {
            this.gson = gson;
        }

        @Override
        public ResourceSupplier.JsonBodyBuilder put(String key, Object value) {
            // The key must be non-null but the value may be null; a repeated key overwrites the
            // earlier value.
            map.put(Objects.requireNonNull(key), value);
            return this;
        }

        @Override
        public ResourceSupplier.JsonBodyBuilder putSupplier(String key, Supplier<?> supplier) {
            // The Supplier object itself is stored, so get() runs at serialization time and needs
            // a Gson that knows how to write Supplier, such as one from gson().
            map.put(Objects.requireNonNull(key), Objects.requireNonNull(supplier));
            return this;
        }

        @Override
        public RequestBody build() {
            // The local keeps the mutable map for serialization, while the field is swapped for a
            // read-only view so the builder can no longer change it.
            Map<String, Object> map = this.map;
            this.map = Collections.unmodifiableMap(map);
            return new OkHttpJsonBody(jsontoBytes(map, gson));
        }

        public static class Factory {
            private final Supplier<DeviceTools> deviceToolsSupplier;
            private final Supplier<AppTools> appToolsSupplier;
            private final Environment env;
            private final Supplier<Gson> gson;

            public Factory(Supplier<DeviceTools> deviceToolsSupplier,
                           Supplier<AppTools> appToolsSupplier,
                           Environment env, Supplier<Gson> gson) {
                this.deviceToolsSupplier = deviceToolsSupplier;
                this.appToolsSupplier = appToolsSupplier;
                this.env = env;
                this.gson = gson;
            }

            /**
             * Brand, model, versions, device id and the other plain fields are read now, while
             * operator, screen, network and env are read only when the body is first serialized.
             */
            public ResourceSupplier.JsonBodyBuilder create() {
                AppTools appTools = appToolsSupplier.get();
                DeviceTools deviceTools = deviceToolsSupplier.get();
                // The channel is read once here, so the cached supplier below returns the value
                // from the time create() ran.
                String channel = appTools.channelComposite();
                return new Builder(gson)
                        .put("brand", deviceTools.brand())
                        .put("model", deviceTools.model())
                        .put("platform", deviceTools.platform())
                        .put("os_version", deviceTools.oSVersion())
                        .put("os_version_code", String.valueOf(Build.VERSION.SDK_INT))
                        .put("device_id", appTools.deviceId())
                        .put("appid", appTools.packageName())
                        .put("build_no", String.valueOf(appTools.versionCode()))
                        .put("version", appTools.versionName())
                        .put("sub_type", appTools.subtype())
                        .put("internal_no", appTools.internalNo())
                        .putSupplier("operator", deviceTools::operator)
                        .putSupplier("screen", deviceTools::resolution)
                        .putSupplier("network", deviceTools::simpleNetworkString)
                        .putSupplier("env", env::current)
                        .putSupplier("channel", Functions.cache(() -> channel))
                        ;
            }
        }
    }

    /**
     * The returned function ignores its Gson argument and builds a new Gson each time it is
     * applied.
     */
    public static Function<Gson, Gson> gson() {
        // Suppliers are serialized as the value they supply.
        return x -> new GsonBuilder()
                .registerTypeHierarchyAdapter(Supplier.class, (JsonSerializer<Supplier>) (supplier, type, jsonSerializationContext) -> jsonSerializationContext.serialize(supplier.get()))
                .create();
    }

    // Serializes once on first use; a failed serialization yields an empty body.
    static Supplier<byte[]> jsontoBytes(Map<String, Object> map, Supplier<Gson> supplier) {
        return Functions.cache(() -> {
            try {
                // getBytes() uses the platform default charset, while the declared content type
                // says utf-8.
                return supplier.get().toJson(map).getBytes();
            } catch (RuntimeException e) {
                e.printStackTrace();
                return new byte[0];
            }
        });
    }

    private static final MediaType JSON_TYPE = MediaType.parse("application/json;charset=utf-8");

    private final Supplier<byte[]> bodySupplier;

    OkHttpJsonBody(Supplier<byte[]> bodySupplier) {
        this.bodySupplier = bodySupplier;
    }

    @Override
    public MediaType contentType() {
        return JSON_TYPE;
    }

    @Override
    public long contentLength() {
        // Calling this first triggers serialization; writeTo then writes the same cached array, so
        // the reported length matches the bytes sent, and 0 if serialization failed.
        return bodySupplier.get().length;
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        sink.write(bodySupplier.get());
    }

}
