package com.dratalix.audio.audioenginesdk.fileplayer;

/**
 * Events of a file player: started, reached the end, failed with a player status code.
 */
public interface IAEAudioFilePlayerEven {
    void onAudioStart();

    void onAudioFinished();

    void onAudioError(int errorCode);
}
