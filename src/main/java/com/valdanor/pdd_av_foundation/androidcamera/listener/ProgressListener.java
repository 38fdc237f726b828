package com.valdanor.pdd_av_foundation.androidcamera.listener;

/**
 * 处理进度回调
 */
public interface ProgressListener {
    /**
     * 相机已打开
     */
    void onCameraOpened();

    /**
     * 处理进度
     *
     * @param percentage 进度百分比
     */
    void onProgress(int percentage);
}
