package com.media.tronplayer;

/**
 * The RTC live side of the core, as the controllers ask about it: its API level, which the core
 * reports once its library is loaded.
 */
public class TronRtcLivePlay {

    public static int getApiLevel() {
        return TronMediaPlayer.getRtcLiveApiLevel();
    }
}
