package com.dratalix.audio.audioenginesdk.stream;

import java.nio.ByteBuffer;

/**
 * PCM frames exchanged with the real-time link.
 */
public class ImRtcBase {

    public interface INativeFrameListener {
        void onNativeAudioFrame(RtcAudioFrame frame);
    }

    public static class RtcAudioFrame {
        public ByteBuffer data_;
        public byte[] bytes;
        public int size_;
        public int sampleRate_;
        public int channels_;
        public int bytesPerSample_;
        public long pts_;

        public RtcAudioFrame(ByteBuffer data, int size, int sampleRate, int channels, int bytesPerSample, long pts) {
            data_ = data;
            size_ = size;
            sampleRate_ = sampleRate;
            channels_ = channels;
            bytesPerSample_ = bytesPerSample;
            pts_ = pts;
        }
    }
}
