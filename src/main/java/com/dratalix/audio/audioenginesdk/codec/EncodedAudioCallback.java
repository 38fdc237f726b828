package com.dratalix.audio.audioenginesdk.codec;

import android.media.MediaFormat;

/**
 * The MediaCodec encoder's output: its format once known, then each encoded frame.
 */
public interface EncodedAudioCallback {
    void onEncodedAudioFrame(EncodedAudioFrame frame);

    void onEncodedReady(MediaFormat format);
}
