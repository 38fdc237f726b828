package com.valdanor.pdd_av_foundation.androidcamera.listener;

/**
 * 亮度变化回调接口
 */
public interface BrightnessListener {
    /**
     * 亮度变化回调
     * @param brightness 亮度
     */
    void onBrightness(int brightness);
}
