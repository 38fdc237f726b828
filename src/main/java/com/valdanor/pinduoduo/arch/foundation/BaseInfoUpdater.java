package com.valdanor.pinduoduo.arch.foundation;

import com.valdanor.pinduoduo.arch.foundation.function.Function;

import okhttp3.OkHttpClient;

/**
 * 基础信息更新器
 */
public interface BaseInfoUpdater {

    /**
     * 给其他基础组件提供处理 {@link OkHttpClient} 的能力。
     *
     * @param requestBuilderInterceptor 拦截器
     */
    BaseInfoUpdater allClient(Function<OkHttpClient, OkHttpClient> requestBuilderInterceptor);
}
