package com.dratalix.audio.audioenginesdk.recorder;

import java.nio.ByteBuffer;

/**
 * Receives the capture helper's PCM, one AAC frame's worth at a time, with its time stamp in us.
 */
public interface AudioCaptureHelperListener {
    void onData(ByteBuffer buffer, int size, long presentationTimeUs);
}
