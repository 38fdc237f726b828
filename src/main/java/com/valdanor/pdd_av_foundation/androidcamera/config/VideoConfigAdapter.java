/*
 * Turns EncodeSettings into the final recording configuration. It starts from the settings' video
 * size, codec type and PSNR flag, lets a JSON string from the settings' output format override
 * them, then falls back from codec and PSNR choices that a flag or the device does not allow. Both
 * steps run once in the constructor, so size, codec type, PSNR and the downgrade state are fixed
 * afterwards. The other getters read through to the settings, and setUseCbr writes into the shared
 * settings object.
 */
package com.valdanor.pdd_av_foundation.androidcamera.config;

import android.os.SystemClock;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.valdanor.logger.Logger2;
import com.valdanor.pdd_av_foundation.androidcamera.util.AbTestFlags;
import com.valdanor.pdd_av_foundation.androidcamera.util.CameraUtils;
import com.valdanor.pdd_av_foundation.pdd_media_core.PDDMCBase.Resolution;
import com.valdanor.pdd_av_foundation.softwarevencoder.Soft264VideoEncoder;

// Codec types: 0 = hardware H.264, 1 = software H.264, 2 = hardware HEVC.
public class VideoConfigAdapter {
    private EncodeSettings settings;
    private boolean sizeAdjusted;
    private boolean openPsnr;
    private boolean hevcDowngraded;
    private int codecType;
    /**
     * Read during field initialization, before the constructor body runs, and checked first in
     * checkCodecSupport.
     */
    private boolean hevcSwitchEnabled = AbTestFlags.isFlowControlEnabled("ab_media_record_hevc_switch_6520");

    private Resolution videoSize;

    /**
     * Parsing must come before validation so that codec and PSNR values taken from the remote JSON
     * are also checked against the flags and device support.
     */
    public VideoConfigAdapter(EncodeSettings settings, boolean sizeAdjustable) {
        this.settings = settings;
        this.hevcDowngraded = false;
        videoSize = this.settings.getVideoSize();
        openPsnr = this.settings.isOpenPsnr();
        codecType = this.settings.getCodecType();

        parseRemoteConfig(this.settings.getOutputFormat(), sizeAdjustable);
        validateSupport();
    }

    public int getQuality() {
        return settings.getQuality();
    }

    public Resolution getVideoSize() {
        return videoSize;
    }

    public float getSpeed() {return settings.getSpeed();}
    public float getEffectiveSpeed() {
        return settings.getEffectiveSpeed();
    }
    public boolean isUseCbr() { return settings.isUseCbr(); }
    public void setUseCbr(boolean cbr) { settings.setUseCbr(cbr); }
    public int getCodecType() { return codecType; }
    public boolean isHevcDowngraded() { return hevcDowngraded; }
    public int getMuxerType() { return settings.getMuxerType(); }
    public int getAudioChannels() { return settings.getAudioChannels(); }
    public int getBitDepth() { return settings.getBitDepth(); }
    public int getAudioBitRate() { return settings.getAudioBitRate(); }
    public int getAudioSampleRate() { return settings.getAudioSampleRate(); }
    public int getVideoBitRate() { return settings.getVideoBitRate(); }
    public int getIFrameInterval() { return settings.getIFrameInterval(); }
    public float getBpp() { return settings.getBpp(); }
    public int getFrameRate() { return settings.getFrameRate(); }
    public boolean isUseHighProfile() { return settings.isUseHighProfile(); }
    public boolean isEnableAudio() { return settings.isEnableAudio(); }
    public long getVideoDuration() { return settings.getVideoDuration(); }
    public boolean isOpenPsnr() { return openPsnr; }
    public String getOutputPath() { return settings.getOutputPath(); }

    /**
     * An empty string or a Gson failure leaves the values from the settings in place; a parse
     * error is only logged. The remote size is applied only when sizeAdjustable is true, both
     * dimensions are positive and the 1080p flag is on.
     */
    private void parseRemoteConfig(String config, boolean sizeAdjustable) {
        Logger2.info("VideoConfigAdapter", "remoteConfig: " + config);
        if (!TextUtils.isEmpty(config)) {
            RemoteVideoConfig remoteConfig = null;
            try {
                remoteConfig = new Gson().fromJson(config, RemoteVideoConfig.class);
            } catch (Exception e) {
                Logger2.error("VideoConfigAdapter", "parseRemoteConfig error: " + e.toString());
            }

            if (remoteConfig != null) {
                if (sizeAdjustable) {
                    if (remoteConfig.getVideoWidth() > 0 && remoteConfig.getVideoHeight() > 0 && AbTestFlags.isBoolConfigEnabled("ab_enable_1080p_record_6530")) {
                        // The larger side becomes the width and the smaller the height, so
                        // 1080x1920 and 1920x1080 both give 1920x1080.
                        videoSize = new Resolution(Math.max(remoteConfig.getVideoHeight(), remoteConfig.getVideoWidth()), Math.min(remoteConfig.getVideoHeight(), remoteConfig.getVideoWidth()));
                        sizeAdjusted = true;
                    }
                }

                // Once the JSON parses, the codec type is always replaced, even when its fields
                // are absent, because the defaults (hardware 1, HEVC 0) give 0. Hardware with HEVC
                // gives 2, software without HEVC gives 1, and software with HEVC gives 0.
                if (remoteConfig.isHardwareEncoder()) {
                    codecType = remoteConfig.isHevcEncoder() ? 2 : 0;
                } else {
                    codecType = !remoteConfig.isHevcEncoder() ? 1 : 0;
                }
                // This is also always replaced, so JSON without openPsnr turns PSNR off even if
                // the settings had it on.
                openPsnr = remoteConfig.isOpenPsnr();
            }
        }
    }

    /**
     * Codec checks run before PSNR checks; neither check depends on the other's result.
     */
    private void validateSupport() {
        checkCodecSupport();
        checkPsnrSupport();
    }

    /**
     * PSNR stays on only if it was requested and the remote flag allows it; this method never
     * turns it on.
     */
    private void checkPsnrSupport() {
        if (openPsnr) {
            if (!AbTestFlags.isBoolConfigEnabled("ab_camera_record_open_psnr_huston")) {
                openPsnr = false;
                Logger2.info("VideoConfigAdapter", "checkPsnrExp mAbOpenPsnr is false");
            }
        }
        Logger2.info("VideoConfigAdapter", "need openPsnr:" + openPsnr);
    }

    /**
     * Every fallback goes to 0. HEVC (2) needs the switch flag, device support and the enable
     * flag, checked in that order, and only missing device support sets hevcDowngraded. Software
     * (1) needs Soft264VideoEncoder.loadLibraries to return true.
     */
    private void checkCodecSupport() {
        if (codecType == 2 && !this.hevcSwitchEnabled) {
            Logger2.info("VideoConfigAdapter", "switch off hevc");
            codecType = 0;
        }

        if (codecType == 2) {
            // Times the device probe with the monotonic elapsedRealtime clock so the log shows how
            // long it took.
            long start = SystemClock.elapsedRealtime();
            boolean deviceSupport = CameraUtils.supportsHevc();
            Logger2.info("VideoConfigAdapter", "test hevc support cost: " + (SystemClock.elapsedRealtime() - start));
            if (!deviceSupport) {
                Logger2.warn("VideoConfigAdapter", "device not support hevc, downgrade to HW_H264");
                codecType = 0;
                hevcDowngraded = true;
            } else {
                boolean enableHevc = AbTestFlags.isBoolConfigEnabled("ab_media_record_enable_hevc_6520");
                Logger2.info("VideoConfigAdapter", "v3 config enable hevc: " + enableHevc);
                if (!enableHevc) {
                    Logger2.info("VideoConfigAdapter", "v3 config not enableHEVC, use HW_H264 instead");
                    codecType = 0;
                }
            }
        } else if (codecType == 1 && !Soft264VideoEncoder.loadLibraries()) {
            Logger2.warn("VideoConfigAdapter", "libraries not loaded, use HW_H264 instead");
            codecType = 0;
        }
    }

    /**
     * True only when parseRemoteConfig applied a remote size.
     */
    public boolean isSizeAdjusted() { return sizeAdjusted; }

    @Override
    public String toString() {
        String log = "mVideoFrameRate: " + getFrameRate();
        log += "\n mBPP:" + getBpp();
        log += "\n mIFrameInterval:" + getIFrameInterval();
        log += "\n mVideoBitRate:" + getVideoBitRate();
        log += "\n mAudioBitRate:" + getAudioBitRate();
        log += "\n mAudioSampleRate:" + getAudioSampleRate();
        log += "\n mUseHighMediacodecProfile:" + isUseHighProfile();
        log += "\n codecType:" + getCodecType();
        log += "\n muxerType:" + getMuxerType();
        log += "\n speed:" + getSpeed();
        log += "\n useBitrateModeCbr:" + isUseCbr();
        log += "\n videoDuration:" + getVideoDuration();
        log += "\n openPsnr:" + isOpenPsnr();
        log += "\n videoWidth:" + getVideoSize().getWidth();
        log += "\n videoHeight:" + getVideoSize().getHeight();
        return log;
    }
}
