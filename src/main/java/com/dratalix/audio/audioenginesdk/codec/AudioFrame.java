package com.dratalix.audio.audioenginesdk.codec;

import java.nio.ByteBuffer;

/**
 * A block of PCM for the encoder, with its format and time stamp.
 */
public class AudioFrame {
    private final ByteBuffer data;
    private final int size;
    private final int sampleRate;
    private final int channels;
    private final int bytesPerSample;
    private final long timeStamp;

    public AudioFrame(ByteBuffer data, int size, int sampleRate, int channels, int bytesPerSample, long timeStamp) {
        this.data = data;
        this.size = size;
        this.sampleRate = sampleRate;
        this.channels = channels;
        this.bytesPerSample = bytesPerSample;
        this.timeStamp = timeStamp;
    }

    public ByteBuffer getData() {
        return data;
    }

    public long getTimeStamp() {
        return timeStamp;
    }
}
