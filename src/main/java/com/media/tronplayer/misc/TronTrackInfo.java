package com.media.tronplayer.misc;

import com.media.tronplayer.TronMediaMeta;

/**
 * One track of the media: its stream meta and its type (1 video, 2 audio, 3 timed text, 0
 * unknown).
 */
public class TronTrackInfo {

    private final TronMediaMeta.TronStreamMeta mStreamMeta;

    private int mTrackType = 0;

    public TronTrackInfo(TronMediaMeta.TronStreamMeta streamMeta) {
        mStreamMeta = streamMeta;
    }

    public void setTrackType(int trackType) {
        mTrackType = trackType;
    }

    public int getTrackType() {
        return mTrackType;
    }

    public TronMediaMeta.TronStreamMeta getStreamMeta() {
        return mStreamMeta;
    }
}
