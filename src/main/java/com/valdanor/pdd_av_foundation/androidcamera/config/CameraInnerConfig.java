/*
 * Holds the per-device camera settings that CameraDynamicConfigManager builds from merged JSON
 * with Gson. Each SerializedName is the JSON key, and each initializer is the value used when that
 * key is absent. A plain new CameraInnerConfig() is also the fallback when no config parses, so
 * these initializers then become the live settings. The manager hands out one shared instance and
 * replaces it as a whole on each accepted remote change.
 */
package com.valdanor.pdd_av_foundation.androidcamera.config;

import com.google.gson.annotations.SerializedName;
import com.valdanor.logger.Logger2;

import java.util.Arrays;
import java.util.List;

/**
 * 模型可定制的配置数据
 */
public class CameraInnerConfig {

    /**
     * These JSON names are the keys that DEFAULT, brand and model entries must use. Brand and
     * model overrides apply only to keys present in DEFAULT, so renaming an annotation stops
     * remote values from reaching the field.
     */
    @SerializedName("camera_api_type")
    private int cameraApiType = 2;
    @SerializedName("is_support_zoom")
    private boolean isSupportZoom = true;
    @SerializedName("is_support_focus")
    private boolean isSupportFocus = true;
    @SerializedName("is_support_exposure_compensation")
    private boolean isSupportExposureCompensation = true;
    @SerializedName("time_after_tap_focus")
    private int timeAfterTapFocus = 3000;
    @SerializedName("is_support_preview_fixed_fps")
    private boolean isSupportPreviewFixedFps = true;
    @SerializedName("is_open_auto_focus_face_priority")
    private boolean isOpenAutoFocusFacePriority = false;
    @SerializedName("is_capture_mode_assigned_by_dev")
    private boolean isCaptureModeAssignedByDev = false;

    /**
     * Defaults to 0 when no config provides it.
     */
    @SerializedName("camera_api_fallback_sdk_version")
    private int cameraApiFallbackSdkVersion = 0;

    /**
     * Read through closeNeedWait; it pairs with close_need_wait_os_version just below.
     */
    @SerializedName("close_need_wait")
    private boolean close_need_wait = true;

    @SerializedName("close_need_wait_os_version")
    private int close_need_wait_os_version = 0;

    @SerializedName("render_cost_exception_thresh")
    private int render_cost_exception_thresh = 3000;

    /**
     * Together with the lb, lc and ld fields below it forms an ascending default series 40, 70,
     * 100, 200.
     */
    @SerializedName("capture_la_thresh")
    private int capture_la_thresh = 40;

    @SerializedName("capture_lb_thresh")
    private int capture_lb_thresh = 70;

    @SerializedName("capture_lc_thresh")
    private int capture_lc_thresh = 100;

    @SerializedName("capture_ld_thresh")
    private int capture_ld_thresh = 200;

    /**
     * Ascending default series 15, 30, 70, 150, parallel to the capture thresholds above.
     */
    @SerializedName("render_detect_la_thresh")
    private int render_detect_la_thresh = 15;

    @SerializedName("render_detect_lb_thresh")
    private int render_detect_lb_thresh = 30;

    @SerializedName("render_detect_lc_thresh")
    private int render_detect_lc_thresh = 70;

    @SerializedName("render_detect_ld_thresh")
    private int render_detect_ld_thresh = 150;

    @SerializedName("record_bitrate_mode_cbr")
    private boolean record_bitrate_mode_cbr = false;

    @SerializedName("pic_max_detect_number")
    private int pic_max_detect_number = 5;

    @SerializedName("pic_detect_interval")
    private int pic_detect_interval = 1;

    @SerializedName("pic_min_pass_number")
    private int pic_min_pass_number = 60;

    @SerializedName("multi_camera_check_interval")
    private int multi_camera_check_interval = 3000;

    @SerializedName("no_capture_interval_thresh")
    private int no_capture_interval_thresh = 200;

    @SerializedName("no_capture_opened_dur_thresh")
    private int no_capture_opened_dur_thresh = 2000;

    @SerializedName("wait_close_camera_timeout")
    private int wait_close_camera_timeout = 500;

    /**
     * Arrays.asList gives a fixed-size list, so adding to or removing from the default throws
     * UnsupportedOperationException. A list supplied by Gson replaces it whenever the key is
     * present.
     */
    @SerializedName("preload_business_list")
    private List<String> preload_business_list = Arrays.asList("comment");

    /**
     * Same fixed-size default as preload_business_list.
     */
    @SerializedName("bytebuffer_pool_business_list")
    private List<String> bytebuffer_pool_business_list = Arrays.asList("comment", "pdd_capture", "pdd_live_publish", "app_chat", "merchant", "magic_video", "pdd_mix_capture");

    /**
     * The float thresholds accept fractional JSON numbers; the int fields fail Gson parsing on
     * fractional values, which makes the whole config fall back.
     */
    @SerializedName("face_follow_thresh")
    private float face_follow_thresh = 0.95f;

    @SerializedName("face_move_thresh")
    private float face_move_thresh = 0.7f;

    @SerializedName("face_blur_level_thresh")
    private float face_blur_level_thresh = 3.5f;

    @SerializedName("focus_interval_thresh")
    private int focus_interval_thresh = 5000;

    @SerializedName("face_blur_follow_count_thresh")
    private int face_blur_follow_count_thresh = 5;
    @SerializedName("face_bright_abnormal_count_thresh")
    private int face_bright_abnormal_count_thresh = 8;
    /**
     * Together with face_bright_positive_thresh it forms a default window of -50 to 50.
     */
    @SerializedName("face_bright_negative_thresh")
    private int face_bright_negative_thresh = -50;
    @SerializedName("face_bright_positive_thresh")
    private int face_bright_positive_thresh = 50;
    @SerializedName("face_attr_skip_frame")
    private int face_attr_skip_frame = 5;

    /**
     * Gson calls this no-arg constructor, which is what makes the field initializers take effect
     * for keys missing from the JSON.
     */
    public CameraInnerConfig() {
    }

    public int getCameraApiFallbackSdkVersion() {
        return cameraApiFallbackSdkVersion;
    }

    public int getRenderCostExceptionThresh() {
        return render_cost_exception_thresh;
    }

    public int getCaptureLaThresh() {
        return capture_la_thresh;
    }

    public int getCaptureLbThresh() {
        return capture_lb_thresh;
    }

    public int getCaptureLcThresh() {
        return capture_lc_thresh;
    }

    public int getCaptureLdThresh() {
        return capture_ld_thresh;
    }

    public int getRenderDetectLaThresh() {
        return render_detect_la_thresh;
    }

    public int getRenderDetectLbThresh() {
        return render_detect_lb_thresh;
    }

    public int getRenderDetectLcThresh() {
        return render_detect_lc_thresh;
    }

    public int getRenderDetectLdThresh() {
        return render_detect_ld_thresh;
    }

    public int getPicMaxDetectNumber() {
        return pic_max_detect_number;
    }

    public int getPicDetectInterval() {
        return pic_detect_interval;
    }

    public int getPicMinPassNumber() {
        return pic_min_pass_number;
    }

    public int getMultiCameraCheckInterval() {
        return multi_camera_check_interval;
    }
    public int getNoCaptureIntervalThresh() {
        return no_capture_interval_thresh;
    }
    public int getNoCaptureOpenedDurThresh() {
        return no_capture_opened_dur_thresh;
    }
    public int getWaitCloseCameraTimeout() {
        return wait_close_camera_timeout;
    }
    public float getFaceFollowThresh() { return face_follow_thresh; }
    public float getFaceMoveThresh() {
        return face_move_thresh;
    }
    public float getFaceBlurLevelThresh() {
        return face_blur_level_thresh;
    }
    public int getFocusIntervalThresh() { return focus_interval_thresh; }
    public int getFaceBlurFollowCountThresh() { return face_blur_follow_count_thresh; }
    public int getFaceBrightAbnormalCountThresh() { return face_bright_abnormal_count_thresh; }
    public int getFaceBrightNegativeThresh() { return face_bright_negative_thresh; }
    public int getFaceBrightPositiveThresh() { return face_bright_positive_thresh; }
    public int getFaceAttrSkipFrame() { return face_attr_skip_frame; }

    public List<String> getPreloadBusinessList() {
        return preload_business_list;
    }
    public List<String> getBytebufferPoolBusinessList() {
        return bytebuffer_pool_business_list;
    }

    /**
     * Logs on every call, so frequent callers add a log line each time.
     */
    public boolean isRecord_bitrate_mode_cbr() {
        Logger2.info(TAG, "isRecord_bitrate_mode_cbr:" + record_bitrate_mode_cbr);
        return record_bitrate_mode_cbr;
    }

    public boolean closeNeedWait() {
        return close_need_wait;
    }

    public int closeNeedWaitOsVersion() {
        return close_need_wait_os_version;
    }

    public int getCameraApiType() {
        return cameraApiType;
    }

    /**
     * The setters change the shared instance that every caller of getCameraInnerConfig sees. The
     * next accepted remote change replaces the whole object and discards these edits.
     */
    public void setCameraApiType(int cameraApiType) {
        this.cameraApiType = cameraApiType;
    }

    public boolean isSupportZoom() {
        return isSupportZoom;
    }

    public void setSupportZoom(boolean supportZoom) {
        isSupportZoom = supportZoom;
    }

    public boolean isSupportFocus() {
        return isSupportFocus;
    }

    public void setSupportFocus(boolean supportFocus) {
        isSupportFocus = supportFocus;
    }

    public boolean isSupportExposureCompensation() {
        return isSupportExposureCompensation;
    }

    public void setSupportExposureCompensation(boolean supportExposureCompensation) {
        isSupportExposureCompensation = supportExposureCompensation;
    }


    public int getTimeAfterTapFocus() {
        return timeAfterTapFocus;
    }

    public void setTimeAfterTapFocus(int timeAfterTapFocus) {
        this.timeAfterTapFocus = timeAfterTapFocus;
    }

    /**
     * Only a getter is provided; this value can come only from JSON or its default.
     */
    public boolean isSupportPreviewFixedFps() {
        return isSupportPreviewFixedFps;
    }


    public boolean isOpenAutoFocusFacePriority() {
        return isOpenAutoFocusFacePriority;
    }

    public void setOpenAutoFocusFacePriority(boolean openAutoFocusFacePriority) {
        isOpenAutoFocusFacePriority = openAutoFocusFacePriority;
    }

    /**
     * Getter only; the value can come only from JSON or its default.
     */
    public boolean getIsCaptureModeAssignedByDev() {
        return isCaptureModeAssignedByDev;
    }

    final private static String TAG = "CameraInnerConfig";
}
