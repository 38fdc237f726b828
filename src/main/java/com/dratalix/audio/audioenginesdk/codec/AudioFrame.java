package com.dratalix.audio.audioenginesdk.codec;

import java.nio.ByteBuffer;

/**
 * A block of PCM for the encoder and its time stamp; the encoder takes the whole buffer, so the
 * size and format given with it are not kept.
 */
public class AudioFrame {
    private final ByteBuffer data;
    private final long timeStamp;

    public AudioFrame(ByteBuffer data, int size, int sampleRate, int channels, int bytesPerSample, long timeStamp) {
        this.data = data;
        this.timeStamp = timeStamp;
    }

    public ByteBuffer getData() {
        return data;
    }

    public long getTimeStamp() {
        return timeStamp;
    }
}
