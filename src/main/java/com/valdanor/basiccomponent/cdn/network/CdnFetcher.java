/*
 * Declares the prepare, fetch and release steps of a CDN request client that returns OkHttp
 * Responses. NONE does nothing and its fetch returns null, so callers must handle a null response.
 */
package com.valdanor.basiccomponent.cdn.network;

import okhttp3.Response;

/**
 * @description CDN 请求接口
 */
public interface CdnFetcher {

    void prepare();

    /**
     * 真正发起 resp 请求
     */
    Response fetch(String url, CdnOptions options) throws Exception;

    void release();


    // 空实现，fetch 返回 null
    CdnFetcher NONE = new CdnFetcher() {

        @Override
        public void prepare() {

        }

        @Override
        public Response fetch(String url, CdnOptions options) throws Exception {
            return null;
        }

        @Override
        public void release() {

        }
    };
}
