package com.valdanor.pdd_av_foundation.androidcamera.listener;

/**
 * 完成回调
 */
public interface CompletionCallback {
    /**
     * 完成回调
     */
    void onComplete();
}
