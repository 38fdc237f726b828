package com.valdanor.pdd_av_foundation.androidcamera.listener;

/**
 * 启用状态改变回调接口
 */
public interface EnabledCallback {
    /**
     * 启用状态改变回调
     *
     * @param enabled 启用状态
     */
    void onEnabledChanged(boolean enabled);
}
