package com.dratalix.audio.audioenginesdk.recorder;

import android.media.AudioFormat;

/**
 * Capture settings: sample rate, channel count, the AudioFormat channel mask, echo cancelling,
 * and whether audio stamps share the video time base. Made through its Builder.
 */
public class AudioConfiguration {
    private final int frequency;
    private final int channelCount;
    private final int audioChannel;
    private final boolean aec;
    private final boolean useAVSync;

    private AudioConfiguration(Builder builder) {
        frequency = builder.frequency;
        channelCount = builder.channelCount;
        audioChannel = builder.audioChannel;
        aec = builder.aec;
        useAVSync = builder.useAVSync;
    }

    public int getFrequency() {
        return frequency;
    }

    public int getChannelCount() {
        return channelCount;
    }

    public int getAudioChannel() {
        return audioChannel;
    }

    public boolean isUseAVSync() {
        return useAVSync;
    }

    public static class Builder {
        private int frequency = 44100;
        private int channelCount = 2;
        private int audioChannel = AudioFormat.CHANNEL_IN_STEREO;
        private boolean aec = false;
        private boolean useAVSync = false;

        public Builder setFrequency(int frequency) {
            this.frequency = frequency;
            return this;
        }

        public Builder setChannelCount(int channelCount) {
            this.channelCount = channelCount;
            return this;
        }

        public Builder setAudioChannel(int audioChannel) {
            this.audioChannel = audioChannel;
            return this;
        }

        public Builder setAec(boolean aec) {
            this.aec = aec;
            return this;
        }

        public AudioConfiguration build() {
            return new AudioConfiguration(this);
        }
    }
}
