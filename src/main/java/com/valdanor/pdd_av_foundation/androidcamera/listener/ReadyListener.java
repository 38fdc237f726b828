package com.valdanor.pdd_av_foundation.androidcamera.listener;

/**
 * 就绪状态回调接口
 */
public interface ReadyListener {
    /**
     * 就绪状态回调
     */
    void onReady();

    /**
     * 错误回调
     *
     * @param errorCode 错误码
     */
    void onError(int errorCode);
}
