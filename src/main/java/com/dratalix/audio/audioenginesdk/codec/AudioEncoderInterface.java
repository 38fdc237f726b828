package com.dratalix.audio.audioenginesdk.codec;

import com.dratalix.audio.audioenginesdk.base.FrameBuffer;

/**
 * The engine's audio encoder: made with create, started, fed frames, stopped and destroyed.
 */
public interface AudioEncoderInterface {
    int create(int sampleRate, int channelCount, int bitRate);

    int flushEncoder();

    int setEncoderListener(AVEncodedFrameListener encodedFrameListener);

    int start();

    int encode(FrameBuffer frameBuffer);

    int stop();

    int destroy();

    int refreshEncoder();

    int releaseEncoder();
}
