package com.valdanor.pdd_av_foundation.androidcamera.listener;

/**
 * 各种状态回调接口
 */
public interface CameraEventListener {
    /**
     * 关闭完成回调
     */
    default void onCloseStop() {

    }

    /**
     * 状态改变回调
     * @param state 状态
     */
    default void onStateChanged(int state) {

    }

    /**
     * 停止回调
     */
    default void onStop() {

    }

    /**
     * 取消操作回调
     */
    default void onCancel() {

    }
}
