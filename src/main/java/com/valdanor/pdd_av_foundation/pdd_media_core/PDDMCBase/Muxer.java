/*
 * Common muxer contract shared by the platform MediaMuxer adapter and the native TronMuxer;
 * SampleInfo wraps a MediaCodec.BufferInfo so writeSampleData can carry offset, size, timestamp
 * and flags.
 */
package com.valdanor.pdd_av_foundation.pdd_media_core.PDDMCBase;

import android.media.MediaCodec;
import android.media.MediaFormat;

import java.nio.ByteBuffer;

public interface Muxer {

    void setOrientationHint(int degrees);

    void start() throws IllegalStateException;

    void stop() throws IllegalStateException;

    void release();

    int addTrack(MediaFormat format) throws IllegalArgumentException, IllegalStateException;

    int writeSampleData(int trackIndex, ByteBuffer byteBuf, SampleInfo sampleInfo);

    class SampleInfo {
        public MediaCodec.BufferInfo bufferInfo;
    }
}
