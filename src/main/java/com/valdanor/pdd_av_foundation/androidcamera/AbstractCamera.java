/*
 * Public camera facade. A static factory builds the concrete controller, and the methods read and
 * write the inherited `state`. `state.cameraImpl` holds the stored camera parameters, frame buffer
 * and reporter, and `state.currentImpl` is the active implementation that receives device calls.
 * The frame-rate setters always record the target rate, but they push it to the device only on the
 * constant-rate path. Size matching picks a candidate list by camera id and type, then filters it
 * by aspect and area tolerances. Listener setters forward to `state.deviceMonitor`, and two flags
 * read at construction change the focus and frame-rate behaviour.
 */
package com.valdanor.pdd_av_foundation.androidcamera;

import android.content.Context;
import android.text.TextUtils;

import com.valdanor.logger.Logger2;
import com.valdanor.pdd_av_foundation.devicemonitor.DeviceMonitor;
import com.valdanor.pdd_av_foundation.androidcamera.config.CameraConfig;
import com.valdanor.pdd_av_foundation.androidcamera.control.CameraContext;
import com.valdanor.pdd_av_foundation.androidcamera.camera1.Camera1Impl;
import com.valdanor.pdd_av_foundation.androidcamera.listener.CameraEventListener;
import com.valdanor.pdd_av_foundation.androidcamera.listener.EnabledCallback;
import com.valdanor.pdd_av_foundation.androidcamera.listener.FrameListener;
import com.valdanor.pdd_av_foundation.androidcamera.listener.PreviewStopListener;
import com.valdanor.pdd_av_foundation.androidcamera.listener.ProgressListener;
import com.valdanor.pdd_av_foundation.androidcamera.listener.ReleaseCallback;
import com.valdanor.pdd_av_foundation.androidcamera.listener.SizeListener;
import com.valdanor.pdd_av_foundation.androidcamera.monitor.CameraReporter;
import com.valdanor.pdd_av_foundation.androidcamera.stats.CameraStats;
import com.valdanor.pdd_av_foundation.androidcamera.stats.CameraStatsHolder;
import com.valdanor.pdd_av_foundation.androidcamera.util.AbTestFlags;
import com.valdanor.pdd_av_foundation.androidcamera.util.CameraBizUtil;
import com.valdanor.pdd_av_foundation.androidcamera.util.CameraUtils;
import com.valdanor.pdd_av_foundation.pdd_media_core.PDDMCBase.Resolution;
import com.valdanor.pdd_av_foundation.pdd_media_core.egl.EglCore.ThreadPolicy;

import java.util.List;

/**
 * Camera 的对外暴露并且负责具体的业务实现
 */
public abstract class AbstractCamera extends CameraContext {
    /**
     * Includes the identity hash code so log lines from separate camera instances can be told
     * apart.
     */
    protected final String tag = "XCamera#" + hashCode();
    protected DeviceMonitor deviceMonitor;
    protected CameraStatsHolder camera;

    /**
     * Same as the three-argument factory with a null thread policy.
     */
    public static AbstractCamera create(Context context, CameraConfig config) {
        return create(context, config, null);
    }

    /**
     * The fully qualified name is needed because this package also declares an interface named
     * `CameraController`.
     */
    public static AbstractCamera create(Context context, CameraConfig config, ThreadPolicy threadPolicy) {
        return new com.valdanor.pdd_av_foundation.androidcamera.control.CameraController(context, config, threadPolicy);
    }

    public void onStart() {

    }

    /**
     * Closes the camera; the callback hears when it is released.
     */
    public void onCameraEvent(ReleaseCallback callback) {

    }

    /**
     * Opens the camera; the listener hears onCameraOpened, or onCameraOpenError with the error.
     */
    public void onCameraError(ProgressListener error) {
    }

    public void onStop() {

    }

    /**
     * Chooses the candidate list from the stored camera id and type. Id 0 gives video sizes for
     * type 1 and thumbnail sizes for type 2; id 1 gives preview sizes for type 1 and picture sizes
     * for type 2. Any other id or type returns null, which makes `getMatchedSize` fail early.
     */
    public List<Resolution> getPreviewSizes() {
        if (state.cameraImpl.getCameraParams().getCameraId() == 0) {
            if (state.cameraImpl.getCameraParams().getCameraType() == 1) {
                return CameraUtils.getVideoSizes();
            } else if (state.cameraImpl.getCameraParams().getCameraType() == 2) {
                return CameraUtils.getThumbnailSizes();
            }
        } else if (state.cameraImpl.getCameraParams().getCameraId() == 1) {
            if (state.cameraImpl.getCameraParams().getCameraType() == 1) {
                return CameraUtils.getPreviewSizes();
            } else if (state.cameraImpl.getCameraParams().getCameraType() == 2) {
                return CameraUtils.getPictureSizes();
            }
        }
        return null;
    }

    /**
     * Returns a listed size close to `targetSize` in both aspect ratio and area, rebuilt with the
     * shorter side first, or null when nothing falls within the tolerances. Both tolerances are
     * fractions, so 0.1 allows a ten percent deviation.
     */
    public Resolution getMatchedSize(Resolution targetSize, float scaleRatioDiffAllowed, float areaRatioDiffAllowed) {
        List<Resolution> allSizes = getPreviewSizes();

        Resolution optSize = null;
        // A null list, a non-positive target dimension or a negative tolerance fails here without
        // sending a report.
        if (allSizes == null || targetSize == null || targetSize.getHeight() <= 0 || targetSize.getWidth() <= 0
                || scaleRatioDiffAllowed < 0 || areaRatioDiffAllowed < 0) {
            Logger2.info(tag, "getMatchestSize failed: wrong parameter");
            return optSize;
        }

        //将size转换为高尺寸小于宽尺寸
        Resolution targetSizeNormal;
        float outputScale;
        // `outputScale` is always the short side over the long side, so it is at most 1. For
        // 1920x1080 it is 1080/1920 = 0.5625, and the normalized target puts 1080 first.
        if (targetSize.getWidth() > targetSize.getHeight()) {
            outputScale = targetSize.getHeight() * 1.0f / targetSize.getWidth();
            targetSizeNormal = new Resolution(targetSize.getHeight(), targetSize.getWidth());
        } else {
            outputScale = targetSize.getWidth() * 1.0f / targetSize.getHeight();
            targetSizeNormal = targetSize;
        }

        //先查找高宽比最接近的，再结合面积选择
        optSize = CameraUtils.findClosestSize(scaleRatioDiffAllowed, allSizes,
                outputScale, targetSizeNormal, true);

        float sizeDiff = 0.0f;
        if (optSize != null) {
            // Area of the candidate over area of the target; only products are used, so
            // orientation does not matter. For a 1920x1080 target, 1280x720 gives 921600/2073600 ≈
            // 0.44 and 1920x1088 gives about 1.0074.
            sizeDiff = optSize.getHeight() * 1.0f * optSize.getWidth() / targetSizeNormal.getWidth() / targetSizeNormal.getHeight();
        }
        // 由于高尺寸小于宽尺寸，这里调整优化分辨率的高尺寸小于宽尺寸
        if (optSize == null || sizeDiff < 1 - areaRatioDiffAllowed
                || sizeDiff > 1 + areaRatioDiffAllowed) {
            optSize = null;
            CameraReporter.reportChangeSizeEvents(new CameraReporter.SizeChangeInfo(
                            targetSizeNormal.getHeight(), targetSizeNormal.getWidth(),
                            state.cameraImpl.getCameraParams().getCameraType(),
                            state.cameraImpl.getCameraParams().getCameraId(),
                            0
                    )
            );
            Logger2.info(tag, "getMatchestSize failed");
        } else {
            // Rebuilds the result with the shorter side first, matching the normalized target
            // whatever the candidate's orientation.
            int optHigh, optWide;
            if (optSize.getWidth() > optSize.getHeight()) {
                optHigh = optSize.getHeight();
            } else {
                optHigh = optSize.getWidth();
            }

            if (optSize.getWidth() < optSize.getHeight()) {
                optWide = optSize.getHeight();
            } else {
                optWide = optSize.getWidth();
            }
            optSize = new Resolution(optHigh, optWide);
            // `scaleDiff` and the folded `sizeDiff` feed only the log line; an area ratio of
            // 1.0074 is logged as an area difference of 0.0074.
            float scaleRatio = optHigh * 1.0f / optWide;
            float scaleDiff = scaleRatio - outputScale;
            if (scaleDiff < 0) {
                scaleDiff = -scaleDiff;
            }

            if (sizeDiff < 1) {
                sizeDiff = 1 - sizeDiff;
            } else {
                sizeDiff = sizeDiff - 1;
            }
            Logger2.info(tag, "getMatchestSize success, targetSize:" + targetSize.getWidth() + "x" + targetSize.getHeight()
                    + ", optSize:" + optSize.getWidth() + "x" + optSize.getHeight()
                    + ", areaDiff:" + (sizeDiff) + ", scaleDiff:" + (scaleDiff));
        }
        return optSize;
    }

    /**
     * Requires `state.currentImpl` to be set.
     */
    public boolean isCameraOpened() {
        return state.currentImpl.isCameraOpened();
    }

    /**
     * When the stored auto-focus flag is set, this only records the target rate in the frame
     * buffer and parameters. Otherwise the flag is clear, so `setPreviewFps` takes its
     * constant-rate branch and may update the device.
     */
    public void setAutoPreviewFps(int frameRate) {
        if (state.cameraImpl.getCameraParams().isAutoFocus()) {
            Logger2.info(tag, "updateAutoPreviewFps auto targetFps:" + frameRate);
            state.cameraImpl.getFrameBuffer().setTargetFps(frameRate);
            state.cameraImpl.getCameraParams().setTargetFps(frameRate);
        } else {
            Logger2.info(tag, "updateAutoPreviewFps set fps = " + frameRate);
            setPreviewFps(frameRate);
        }
    }

    public void setPreviewFps(int frameRate) {
        // With the Camera1 backend or the forbid flag, and the auto flag set, the rate is only
        // recorded and never pushed to the device.
        if ((state.currentImpl instanceof Camera1Impl || forbidConstantFps) && state.cameraImpl.getCameraParams().isAutoFocus()) {
            Logger2.info(tag, "updatePreviewFps need autoFps = " + frameRate + " forbidConstantFps:" + forbidConstantFps);
            state.cameraImpl.getFrameBuffer().setTargetFps(frameRate);
            state.cameraImpl.getCameraParams().setTargetFps(frameRate);
        } else {
            Logger2.info(tag, "updatePreviewFps fps = " + frameRate + " forbidConstantFps:" + forbidConstantFps);
            state.cameraImpl.getFrameBuffer().setTargetFps(frameRate);
            // Clearing the auto flag makes later `setAutoPreviewFps` calls route through
            // `setPreviewFps`.
            state.cameraImpl.getCameraParams().setAutoFocus(false);
            // `getPreviewFps` reads the stored parameters' target, which this branch does not
            // update. The comparison is therefore against the previously stored target, and a
            // match skips the device call.
            if (getPreviewFps() == frameRate) {
                Logger2.info(tag, "no need to update preview Fps");
                return;
            }
            state.currentImpl.updatePreviewFps(frameRate);
        }
    }

    /**
     * Returns the stored target rate, not a value read back from the device.
     */
    public int getPreviewFps() {
        int frameRate = state.cameraImpl.getCameraParams().getTargetFps();
        Logger2.info(tag, "getPreviewFps fps = " + frameRate);
        return frameRate;
    }

    public Resolution getPreviewSize() {
        Resolution size = state.cameraImpl.getCameraParams().getPreviewSize();
        Logger2.info(tag, "getPreviewSize: " + size);
        return size;
    }

    /**
     * Both flags are read once per instance at construction, so later flag changes do not affect
     * an existing camera.
     */
    private boolean fixMirrorFocus = AbTestFlags.isFlowControlEnabled("ab_fix_mirror_focus_6390");
    private boolean forbidConstantFps = AbTestFlags.isFlowControlEnabled("ab_camera_forbid_constant_fps");

    /**
     * Until the camera is open the call only logs an error and returns.
     */
    public void setAfAeRect(float x, float y, float screenHeight, float screenWidth) {
        Logger2.info(tag, "setAFAERect  x = " + x + " y = " + y + " viewWidth = " + screenHeight + " viewHeight = " + screenWidth);
        if (!isCameraOpened()) {
            Logger2.error(tag, "setAFAERect fail camera not opened");
            return;
        }
        // When the mirror-focus flag is on and the camera is ready, x is mirrored across
        // `screenHeight`; for example, x = 100 with `screenHeight` 1080 becomes 980.
        if (fixMirrorFocus && state.cameraImpl.getCameraParams().isCameraReady()) {
            state.currentImpl.setAFAERect(screenHeight - x, y, screenHeight, screenWidth);
        } else {
            state.currentImpl.setAFAERect(x, y, screenHeight, screenWidth);
        }
    }

    public void setAutoFocusMode(boolean b) {
        Logger2.info(tag, "setAutoFocusMode: " + b);
        state.currentImpl.setAutoFocusMode(b);
    }

    public CameraStats getCameraState() {
        return state.cameraImpl.getCameraParams();
    }

    public CameraConfig getConfig() {
        return state.cameraImpl.getConfigProvider();
    }

    public void setSettingsUpdatedListener(SizeListener listener) {
        state.deviceMonitor.setSettingsUpdatedListener(listener);
    }

    public void setStateChangeListener(CameraEventListener listener) {
        state.deviceMonitor.setStateChangeListener(listener);
    }

    public void setFrameListener(FrameListener listener) {
        state.deviceMonitor.setFrameListener(listener);
    }

    public void setPreviewListener(PreviewStopListener listener) {
        state.deviceMonitor.setPreviewListener(listener);
    }

    /**
     * Keeps the holder and registers it as the frame listener of `state.cameraImpl`.
     */
    public void setDisplay(CameraStatsHolder display) {
        this.camera = display;
        state.cameraImpl.setFrameListener(display);
    }

    public CameraReporter getRenderInfo() {
        return state.cameraImpl.getEventReporter();
    }

    /**
     * Null or empty ids are ignored. Otherwise the id goes to `CameraBizUtil`, to this class's own
     * `deviceMonitor` field and to the stored parameters.
     */
    public void setBusinessId(String businessId) {
        Logger2.info(tag, "setBusinessId: " + businessId);
        if (TextUtils.isEmpty(businessId)) {
            return;
        }
        CameraBizUtil.setBusinessId(businessId);
        deviceMonitor.setBusinessId(businessId);
        state.cameraImpl.getCameraParams().setBusinessId(businessId);
    }

    /**
     * Returns the current implementation's `getZoomRatio`, or 0 when no implementation is set.
     */
    public float getMaxZoom() {
        return state.currentImpl != null ? state.currentImpl.getZoomRatio() : 0;
    }

    /**
     * Returns the current implementation's `getFrameInterval`, or 0 when none is set.
     */
    public long getRecordDuration() {
        return state.currentImpl != null ? state.currentImpl.getFrameInterval() : 0;
    }

    /**
     * False when no configuration is set.
     */
    public boolean isRecordBitrateCbr() {
        return state.cameraConfig != null && state.cameraConfig.isRecord_bitrate_mode_cbr();
    }

    /**
     * Forwards to `changeSizeTo1080p` on the current implementation. When none is set, nothing
     * happens and the callback is never invoked.
     */
    public void setFrameCallback(boolean flag, EnabledCallback enabledCallback) {
        if (state.currentImpl != null) state.currentImpl.changeSizeTo1080p(flag, enabledCallback);
    }

}
