package com.dratalix.audio.audioenginesdk.codec;

import com.dratalix.audio.audioenginesdk.base.FrameBuffer;

/**
 * Receives each encoded frame; isConfig marks the codec-config (AudioSpecificConfig) frame.
 */
public interface AVEncodedFrameListener {
    void onData(FrameBuffer frameBuffer, boolean isConfig);
}
