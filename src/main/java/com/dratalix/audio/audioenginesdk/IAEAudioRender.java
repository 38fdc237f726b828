package com.dratalix.audio.audioenginesdk;

import java.nio.ByteBuffer;

/**
 * Fills a render buffer with PCM for the track player; returns the bytes put in it.
 */
public interface IAEAudioRender {
    int onAudioRenderData(ByteBuffer buffer);
}
