package com.dratalix.audio.audioenginesdk;

import java.nio.ByteBuffer;

/**
 * The track player's data source: fills the buffer and returns how many bytes to write.
 */
public interface IAudioTrackData {
    int onAudioTrackData(ByteBuffer audioTrackData);
}
