package com.dratalix.audio.audioenginesdk.recorder;

/**
 * The capture helper as the engine drives it: start and stop, mute, echo cancelling, the switch to
 * silent capture, and its time stamps.
 */
public interface IAudioCaptureHelper {
    void flush();

    long getPTSUs();

    void start();

    void start(AudioConfiguration configuration, boolean hwAec);

    void stop();

    void release();

    void setMute(boolean mute);

    boolean isMute();

    boolean hasOpenHwAec();

    void reStartAudio(boolean hwAec);

    void enableMuteAudioMorkCapture(boolean enableMuteAudioMorkCapture);
}
