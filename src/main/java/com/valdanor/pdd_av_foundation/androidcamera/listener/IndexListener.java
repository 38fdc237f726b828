package com.valdanor.pdd_av_foundation.androidcamera.listener;

/**
 * 操作回调接口
 */
public interface IndexListener {
    /**
     * 操作回调
     *
     * @param index 操作
     */
    void onIndex(int index);
}
