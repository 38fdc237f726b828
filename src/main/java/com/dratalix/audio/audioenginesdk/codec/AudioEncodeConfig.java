/*
 * Immutable holder of the encoder settings that create builds and initEncode turns into a
 * MediaFormat.
 */
package com.dratalix.audio.audioenginesdk.codec;

public class AudioEncodeConfig {
    private int audioBitRate;
    /**
     * Channel mask for KEY_CHANNEL_MASK, kept apart from channelCount; the constructor takes
     * channelCount before audioChannel.
     */
    private int audioChannel;
    private int audioSampleRate;
    private int channelCount;

    public AudioEncodeConfig(int audioSampleRate,int channelCount,int audioChannel,int audioBitRate){
        this.audioSampleRate = audioSampleRate;
        this.channelCount = channelCount;
        this.audioChannel = audioChannel;
        this.audioBitRate = audioBitRate;
    }


    public int getAudioSampleRate() {
        return audioSampleRate;
    }

    public int getAudioBitRate() {
        return audioBitRate;
    }

    public int getAudioChannel() {
        return audioChannel;
    }

    public int getChannelCount() {
        return channelCount;
    }
}
