package com.valdanor.pdd_av_foundation.androidcamera.listener;

/**
 * 停止预览回调监听器
 */
public interface PreviewStopListener {
    /**
     * 停止预览
     */
    void onStopPreview();
}
