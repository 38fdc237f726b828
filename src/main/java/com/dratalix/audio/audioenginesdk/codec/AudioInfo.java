package com.dratalix.audio.audioenginesdk.codec;

/**
 * The audio half of a MetaInfo: codec (1 AAC), sample rate and channel count.
 */
public class AudioInfo {
    public int codec;
    public int sample_rate;
    public int nb_channels;
}
