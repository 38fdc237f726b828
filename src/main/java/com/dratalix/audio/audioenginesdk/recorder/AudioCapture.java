/*
 * Abstract capture source with a factory that picks the implementation by mode and a config object
 * carrying the capture format. createAudioCapture returns MuteAudioMorkCapture only for
 * MUTE_AUDIO_MORK_CAPTURE and SystemAudioCapture for any other value, including null, since the
 * check is a plain equality test.
 */
package com.dratalix.audio.audioenginesdk.recorder;

public abstract class AudioCapture {

    /**
     * 采集模式
     */
    public enum CaptureMode {
        /**
         * 系统音频采集
         */
        SYSTEM_AUDIO_CAPTURE,
        /**
         * 空包采集
         */
        MUTE_AUDIO_MORK_CAPTURE;
    }

    public static AudioCapture createAudioCapture(CaptureMode captureMode, AudioCaptureConfig captureConfig) {
        if (captureMode == CaptureMode.MUTE_AUDIO_MORK_CAPTURE) {
            return new MuteAudioMorkCapture(captureConfig);
        } else {
            return new SystemAudioCapture(captureConfig);
        }
    }

    public abstract boolean startCapture();

    public abstract void stopCapture();

    public abstract void release();

    public abstract CaptureMode getCaptureMode();

    /**
     * Implementations fill buffer starting at offset; the meaning of the returned int is defined
     * by each subclass.
     */
    public abstract int read(byte[] buffer, int offset, int share);

    /**
     * Holds the values passed to the constructor; no setters exist, so they stay fixed after
     * creation.
     */
    public static class AudioCaptureConfig {
        private int sampleRate;
        private int channels;
        private int audioChannel;
        private boolean communication;

        public AudioCaptureConfig(int sampleRate, int channels, int audioChannel, boolean communication) {
            this.sampleRate = sampleRate;
            this.channels = channels;
            this.audioChannel = audioChannel;
            this.communication = communication;
        }

        public int getSampleRate() {
            return sampleRate;
        }

        public int getChannels() {
            return channels;
        }

        public int getAudioChannel() {
            return audioChannel;
        }

        public boolean communication() {
            return communication;
        }
    }
}
