/*
 * Holds the state that camera implementations share in a single SharedState object. A subclass is
 * given that object and then reads and updates it, for example replacing currentImpl when the
 * camera API changes.
 */
package com.valdanor.pdd_av_foundation.androidcamera.control;

import com.valdanor.pdd_av_foundation.androidcamera.AbstractCamera;
import com.valdanor.pdd_av_foundation.androidcamera.config.CameraInnerConfig;
import com.valdanor.pdd_av_foundation.androidcamera.camera1.BaseCamera;
import com.valdanor.pdd_av_foundation.androidcamera.camera1.CameraContextListener;

import java.lang.ref.WeakReference;

/**
 * 通过封装 状态设计模式 ,实现cameraImpl的切换
 *
 */
public class CameraContext {
    public class SharedState {
        /**
         * The active backend: CameraSwitcher sets it when it is constructed and replaces it on
         * each successful switch.
         */
        public BaseCamera currentImpl;

        public com.valdanor.pdd_av_foundation.androidcamera.camera1.CameraContext cameraImpl;
        public CameraContextListener cameraParams;

        public String logTag = "";
        public WeakReference<AbstractCamera> previewRef;

        public CameraInnerConfig cameraConfig;
        public CameraState switchFlag;
        public CameraEventDispatcher deviceMonitor;
    }

    protected SharedState state;
}
