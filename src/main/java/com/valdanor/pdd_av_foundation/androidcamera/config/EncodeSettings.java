/*
 * Carries the video and audio encoding parameters for one recording, built once from
 * EncodeSettingsBuilder. The private constructor copies the builder's values and the getters
 * expose them. The frame rate is the only builder value with a setter, so every other value is the
 * builder default. The use-CBR flag is the only value that can change after build. Speed has an
 * optional override that getEffectiveSpeed prefers when it is positive.
 */
package com.valdanor.pdd_av_foundation.androidcamera.config;

import com.valdanor.pdd_av_foundation.pdd_media_core.PDDMCBase.Resolution;

public class EncodeSettings {
    private int videoBitRate;
    private float speed;
    private float speedOverride;
    private int codecType;
    private int muxerType;
    private int frameRate;
    private float bpp;
    private int iFrameInterval;
    private int audioSampleRate;
    private int audioBitRate;
    private int bitDepth;
    private int audioChannels;
    private boolean useHighProfile;
    private int aacProfile;
    private int gopSize;
    private int bitRateLimit;
    /**
     * The builder has no CBR field, so this starts false in every built object and changes only
     * through setUseCbr.
     */
    private boolean useCbr = false;
    private String outputPath;
    private Resolution videoSize;
    private int quality;
    private boolean enableAudio = true;
    private long duration = 0;
    private boolean openPsnr = false;
    private String outputFormat;

    /**
     * Values are copied at build time, so a built object keeps them when the builder is changed
     * later. The exception is videoSize: it is the same Resolution instance the builder holds.
     */
    private EncodeSettings(EncodeSettingsBuilder builder)
    {
        this.frameRate = builder.frameRate;
        this.bpp = builder.bpp;
        this.iFrameInterval = builder.iFrameInterval;
        this.videoBitRate = builder.videoBitRate;
        this.audioSampleRate = builder.audioSampleRate;
        this.audioBitRate = builder.audioBitRate;
        this.bitDepth = builder.bitDepth;
        this.audioChannels = builder.audioChannels;
        this.useHighProfile = builder.useHighProfile;
        this.aacProfile = builder.aacProfile;
        this.gopSize = builder.gopSize;
        this.bitRateLimit = builder.bitRateLimit;
        this.codecType = builder.codecType;
        this.muxerType = builder.muxerType;
        this.videoSize = builder.videoSize;
        this.quality = builder.quality;
        this.speed = builder.speed;
        this.speedOverride = builder.speedOverride;
        this.outputPath = builder.outputPath;
        this.enableAudio = builder.enableAudio;
        this.duration = builder.duration;
        this.openPsnr = builder.openPsnr;
        this.outputFormat = builder.outputFormat;
    }

    /**
     * An override of zero or below means no override. For example, speed 1.0 with override 0.0
     * gives 1.0, and with override 2.0 gives 2.0.
     */
    public float getEffectiveSpeed() {
        return speedOverride <= 0 ? speed : speedOverride;
    }
    public boolean isUseCbr() { return useCbr; }
    /**
     * This is the only mutator on a built object. VideoConfigAdapter.setUseCbr writes through to
     * it, so the change is seen by every holder of this instance.
     */
    public void setUseCbr(boolean use) { useCbr = use; }
    public int getCodecType() { return codecType; }
    public int getMuxerType() { return muxerType; }
    public int getAudioChannels() { return audioChannels; }
    public int getBitDepth() { return bitDepth; }
    public int getAudioBitRate() { return audioBitRate; }
    public int getAudioSampleRate() { return audioSampleRate; }
    public int getVideoBitRate() { return videoBitRate; }
    public int getIFrameInterval() { return iFrameInterval; }
    public float getBpp() { return bpp; }
    public int getFrameRate() { return frameRate; }
    public boolean isUseHighProfile() { return useHighProfile; }
    public boolean isEnableAudio() { return enableAudio; }
    /**
     * Exposes the duration field under another name; the builder default is 0.
     */
    public long getVideoDuration() { return duration; }
    public boolean isOpenPsnr() {
        return openPsnr;
    }

    public String getOutputFormat() { return outputFormat; }
    public String getOutputPath() { return outputPath; }
    public int getQuality() { return quality; }
    public Resolution getVideoSize() { return videoSize; }
    /**
     * Returns the raw speed and ignores speedOverride; getEffectiveSpeed gives the value with the
     * override applied.
     */
    public float getSpeed() {return speed;}

    /**
     * Each initializer below becomes the built value unless a setter changes it. Only setFrameRate
     * exists, and it returns the builder so calls can be chained before build.
     */
    public final static class EncodeSettingsBuilder {
        private int frameRate = 30;
        private float bpp = 0.1f;
        private int iFrameInterval = 1;
        /**
         * Has no initializer, so it is 0 in every built object, just as outputPath is null.
         */
        private int videoBitRate;
        private String outputPath;
        private int audioSampleRate = 44100;
        private int audioBitRate = 64000;
        private int bitDepth = 16;
        private int audioChannels = 1;
        private boolean useHighProfile = false;
        private int codecType = 0;
        private int muxerType = 0;
        private int gopSize = 3;
        private int aacProfile = 0x16;
        private int bitRateLimit = 4000;
        /**
         * One Resolution is created per builder and shared by every EncodeSettings built from it.
         */
        private Resolution videoSize = new Resolution(1280, 720);
        private int quality = 90;
        private boolean keepAspectRatio = true;
        private float speed = 1.0f;
        /**
         * The default of 0.0 leaves getEffectiveSpeed returning the base speed.
         */
        private float speedOverride = 0.0f;
        private boolean enableAudio = true;
        private long duration = 0;
        private boolean openPsnr = false;
        private String outputFormat = null;

        public EncodeSettingsBuilder() { }

        public EncodeSettingsBuilder setFrameRate(int frameRate){
            this.frameRate = frameRate;
            return this;
        }

        /**
         * Can be called more than once; each call creates a new settings object from the builder's
         * current values.
         */
        public EncodeSettings build() {
            return new EncodeSettings(this);
        }
    }
}
