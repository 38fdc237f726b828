package com.valdanor.pinduoduo.arch.foundation;

import android.os.Handler;

import com.google.gson.Gson;
import com.valdanor.pinduoduo.arch.foundation.function.Function;
import com.valdanor.pinduoduo.arch.foundation.function.Supplier;

import okhttp3.OkHttpClient;
import okhttp3.RequestBody;

/**
 * 基础资源提供者。
 */
public interface ResourceSupplier {

    /**
     * 获取主线程 Handler。
     *
     * @return 主线程 Handler
     */
    Handler main();

    /**
     * 获取 json 化工具
     *
     * @param configflow 对 {@link Gson} 的配置
     * @return 提供 {@link Gson} 的 {@link Supplier}
     */
    Supplier<Gson> gsonWith(Function<Gson, Gson> configflow);

    /**
     * 获取默认配置的 json 化工具。
     *
     * @return 提供 {@link Gson} 的 {@link Supplier}
     */
    Supplier<Gson> safeGson();

    /**
     * 获取一个用来构造 json 请求体的 Builder。
     *
     * @return {@link JsonBodyBuilder}
     */
    JsonBodyBuilder newJsonBuilder();

    /**
     * Client Supplier
     *
     * @param configflow 配置当前 client
     * @return Supplier<OkHttpClient>
     */
    Supplier<OkHttpClient> clientWith(Function<OkHttpClient, OkHttpClient> configflow);

    /**
     * 一个简单的 Json builder.
     */
    interface JsonBodyBuilder {

        /**
         * 添加数据。
         *
         * @param k   key
         * @param val value
         * @return this
         */
        JsonBodyBuilder put(String k, Object val);

        /**
         * 添加指定 key 的数据，由 val 提供 value。
         *
         * @param key 键
         * @param val 值提供者，调用 {@link Supplier#get()} 生成值；
         * @return this
         */
        JsonBodyBuilder putSupplier(String key, Supplier<?> val);

        /**
         * 基于配置和内容构建 request 的 body
         */
        RequestBody build();
    }
}
