/*
 * Holds per-frame metadata. Each public constructor sets only one of signal, video info or audio
 * info, leaving the others null or 0. Timestamps and flag are public fields set directly.
 */
package com.dratalix.audio.audioenginesdk.base;

import com.dratalix.audio.audioenginesdk.codec.AudioInfo;

public class MetaInfo {

    private MetaInfo() {}

    public MetaInfo(int signal){
        signal_ = signal;
    }

    public MetaInfo(VideoInfo video){
        video_ = video;
    }

    public MetaInfo(AudioInfo audio){
        audio_ = audio;
    }

    public VideoInfo getVideo() {
        return video_;
    }

    public AudioInfo getAudio() {
        return audio_;
    }
    public int getSignal() {
        return signal_;
    }

    public void setSignal(int signal) {
        signal_ = signal;
    }

    public long init_ts;
    public long ntp_ts;
    public long pts;
    public long dts;
    public int flag = 0;
    private VideoInfo video_ = null;
    private AudioInfo audio_ = null;
    /**
     * Only the signal can change after construction.
     */
    private int signal_ = 0;
}
