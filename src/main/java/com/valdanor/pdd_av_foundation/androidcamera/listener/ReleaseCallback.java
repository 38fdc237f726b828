/*
 * Notified once a release has finished.
 */
package com.valdanor.pdd_av_foundation.androidcamera.listener;

/**
 * 释放完成回调
 */
public interface ReleaseCallback {
    void onRelease();
}
