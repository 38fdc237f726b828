package com.dratalix.audio.audioenginesdk.fileplayer;

import java.nio.ByteBuffer;

/**
 * AudioPlayer's feed loop reports each played buffer, the end or a failure of its data, and the
 * first buffer written after a start.
 */
public interface PlayDataCallback {
    void onPlayDataCallback(ByteBuffer buffer);

    void onPlayDataFinished();

    void onPlayDataError();

    void onPlayerStart();
}
