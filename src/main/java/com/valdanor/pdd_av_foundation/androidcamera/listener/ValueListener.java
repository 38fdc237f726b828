package com.valdanor.pdd_av_foundation.androidcamera.listener;

/**
 * 数值变化回调接口
 */
public interface ValueListener {
    /**
     * 数值变化回调
     *
     * @param value 变化值
     */
    void onValue(int value);
}
