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
     * 相机打开失败
     *
     * @param errorCode 错误码
     */
    void onCameraOpenError(int errorCode);
}
