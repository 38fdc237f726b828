package com.valdanor.pdd_av_foundation.pddplayerkit.player;

/**
 * A plugin that wants the play progress (event -99019) as numbers: position, duration and
 * buffered percent.
 */
public interface ProgressListener {

    void onProgress(long currentPosition, long duration, long bufferPercent);
}
