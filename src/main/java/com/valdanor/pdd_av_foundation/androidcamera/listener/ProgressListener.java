package com.valdanor.pdd_av_foundation.androidcamera.listener;

/**
 * 处理进度回调
 */
public interface ProgressListener {
    /**
     * 处理开始
     */
    void onStart();

    /**
     * 处理进度
     *
     * @param percentage 进度百分比
     */
    void onProgress(int percentage);
}
