/*
 * Chooses the camera backend held in the shared state, either Camera1Impl or Camera2Impl, and can
 * later swap it for the other one. The constructor stores the state and picks the first backend by
 * checking, in order: the AB flags, pad-horizontal mode, the forced type from the config provider,
 * and finally the configured API type together with its fallback SDK version. A switch releases
 * the current backend, records the new API number in the camera params and installs the other
 * backend. A switch is refused while switchFlag.running is set or while hasSwitchCameraImpl() is
 * non-zero, and a successful switch sets running to true.
 */
package com.valdanor.pdd_av_foundation.androidcamera.control;

import android.os.Build;

import com.valdanor.logger.Logger2;
import com.valdanor.pdd_av_foundation.androidcamera.camera1.BaseCamera;
import com.valdanor.pdd_av_foundation.androidcamera.camera1.Camera1Impl;
import com.valdanor.pdd_av_foundation.androidcamera.camera1.Camera2Impl;
import com.valdanor.pdd_av_foundation.androidcamera.util.AbTestFlags;

/**
 * CameraContext基础上实现cameraImpl的动态切换能力
 */
public class CameraSwitcher extends CameraContext {
    /**
     * Both flags are read once, by the field initializers, before the constructor body calls
     * initImpl.
     */
    private boolean useCamera1Ab = AbTestFlags.isFlowControlEnabled("ab_use_camera_1_6220");
    private boolean useCamera2Ab = AbTestFlags.isFlowControlEnabled("ab_use_camera_2_6220");

    /**
     * The state must already hold logTag, cameraImpl, cameraParams, switchFlag and cameraConfig,
     * because initImpl reads all of them immediately.
     */
    public CameraSwitcher(SharedState state) {
        super.state = state;
        initImpl();
    }

    private void initImpl() {
        // createImpl only ever returns a Camera1Impl or a Camera2Impl, so exactly one of the two
        // blocks below records the API number.
        state.currentImpl = createImpl();
        if (state.currentImpl instanceof Camera1Impl) {
            Logger2.info(state.logTag, "XCamera new Camera1Impl isEnableDeviceMonitor:" + state.cameraImpl.getConfigProvider().isAutoExposure());
            state.cameraImpl.getCameraParams().setCameraApi(1);
        }

        if (state.currentImpl instanceof Camera2Impl) {
            Logger2.info(state.logTag, "XCamera new Camera2Impl isEnableDeviceMonitor:" + state.cameraImpl.getConfigProvider().isAutoExposure());
            state.cameraImpl.getCameraParams().setCameraApi(2);
        }
    }

    /**
     * The first matching rule wins. If the camera2 AB flag is set on an SDK below Lollipop,
     * nothing is returned at that point and the later rules decide.
     */
    private BaseCamera createImpl() {
        if (useCamera1Ab) {
            Logger2.info(state.logTag, "uid choose camera1 so force to camera1");
            return new Camera1Impl(state.logTag, state.cameraImpl, state.cameraParams);
        } else if (useCamera2Ab) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Logger2.info(state.logTag, "uid choose camera2 so force to camera2");
                return new Camera2Impl(state.logTag, state.cameraImpl, state.cameraParams);
            } else {
                Logger2.info(state.logTag, "uid choose camera2 but unSupported");
            }
        }

        // Pad-horizontal mode forces camera1 whatever the forced type or API config says.
        if (state.switchFlag.padHorizontal) {
            Logger2.info(state.logTag, "isPadPadHorizonModel so force to camera1");
            return new Camera1Impl(state.logTag, state.cameraImpl, state.cameraParams);
        } else if (state.cameraImpl.getConfigProvider().getForceCameraType() == 1) {
            Logger2.info(state.logTag, "FORCE_USE_CAMERA1");
            return new Camera1Impl(state.logTag, state.cameraImpl, state.cameraParams);

        } else if (state.cameraImpl.getConfigProvider().getForceCameraType() == 2) {
            Logger2.info(state.logTag, "FORCE_USE_CAMERA2");
            // A forced type of 2 becomes camera1 on SDKs below Lollipop.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                return new Camera2Impl(state.logTag, state.cameraImpl, state.cameraParams);
            } else {
                return new Camera1Impl(state.logTag, state.cameraImpl, state.cameraParams);
            }

        } else {
            Logger2.info(state.logTag, "SDK_SELECT_MATCHEST_CAMERA_API");
            // For example, with API type 2, SDK 28 and a fallback version of 29, the check 28 < 29
            // picks Camera1Impl, while SDK 29 picks Camera2Impl. Any API type other than 2 picks
            // camera1.
            if (state.cameraConfig.getCameraApiType() == 2 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (Build.VERSION.SDK_INT < state.cameraConfig.getCameraApiFallbackSdkVersion()) {
                    return new Camera1Impl(state.logTag, state.cameraImpl, state.cameraParams);
                } else {
                    return new Camera2Impl(state.logTag, state.cameraImpl, state.cameraParams);
                }
            } else {
                return new Camera1Impl(state.logTag, state.cameraImpl, state.cameraParams);
            }
        }
    }

    /**
     * Only moves off Camera2Impl. The old backend is marked released before the API number is
     * recorded and the new backend replaces it.
     */
    public boolean switchToCamera1() {
        if (state.currentImpl instanceof Camera2Impl
                && !state.switchFlag.running.get()
                && (state.cameraImpl.getCameraParams().hasSwitchCameraImpl() == 0)) {
            Logger2.warn(state.logTag, "switchToCamera1 success ");
            state.switchFlag.running.set(true);
            state.currentImpl.markReleased();
            state.cameraImpl.getCameraParams().setCameraApi(1);
            state.currentImpl = new Camera1Impl(state.logTag, state.cameraImpl, state.cameraParams);
            return true;
        } else {
            Logger2.warn(state.logTag, "switchToCamera1 fail ");
            return false;
        }
    }

    /**
     * Stricter than the initial choice. It needs Android O rather than Lollipop, refuses in
     * pad-horizontal mode and when the config API type is 1, and accepts any current backend that
     * is not Camera2Impl.
     */
    public boolean switchToCamera2() {
        if (!(state.currentImpl instanceof Camera2Impl)
                && !state.switchFlag.running.get()
                && (state.cameraImpl.getCameraParams().hasSwitchCameraImpl() == 0)
                && !state.switchFlag.padHorizontal
                && !(state.cameraConfig.getCameraApiType() == 1)
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Logger2.warn(state.logTag, "switchToCamera2 success ");
            state.switchFlag.running.set(true);
            state.currentImpl.markReleased();
            state.cameraImpl.getCameraParams().setCameraApi(2);
            state.currentImpl = new Camera2Impl(state.logTag, state.cameraImpl, state.cameraParams);
            return true;
        } else {
            Logger2.warn(state.logTag, "switchToCamera2 fail mHasSwitchCameraImpl:" + state.cameraImpl.getCameraParams().hasSwitchCameraImpl() + " VolantisConfig:" + state.cameraConfig.getCameraApiType());
            return false;
        }
    }
}
