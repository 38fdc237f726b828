package com.dratalix.audio.audioenginesdk.fileplayer;

/**
 * Events of a mixing player: the first data played, all files finished, a play error.
 */
public interface IAudioMixEvent {
    void onAudioMixStart();

    void onAudioMixFinished();

    void onAudioMixError();
}
