package com.valdanor.pdd_av_foundation.androidcamera.audio;

/**
 * The AAC encoding of a recording: sample rate, channel count, channel mask and bit rate.
 */
public class AudioConfig {
    private final int sampleRate;
    private final int channelCount;
    private final int channelMask;
    private final int bitRate;

    public AudioConfig(int sampleRate, int channelCount, int channelMask, int bitRate) {
        this.sampleRate = sampleRate;
        this.channelCount = channelCount;
        this.channelMask = channelMask;
        this.bitRate = bitRate;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public int getChannelCount() {
        return channelCount;
    }

    public int getChannelMask() {
        return channelMask;
    }

    public int getBitRate() {
        return bitRate;
    }
}
