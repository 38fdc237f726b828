package com.dratalix.audio.audioenginesdk.codec;

/**
 * A PCM-to-AAC encoder that delivers its output to a registered callback.
 */
public interface IAEAudioEncoder {
    void registerEncodedAudioFrameCallback(EncodedAudioCallback encodedAudioCallback);

    int initEncode(AudioEncodeConfig audioEncodeConfig);

    int encode(AudioFrame pcmAudioFrame);

    void release(boolean needFlush);
}
