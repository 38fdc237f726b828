/*
 * Holds an audio stream's sample rate, sample format and channel layout, and compares two
 * configurations by value; it also lists the sample formats and codec types used with it. Channel
 * layouts are compared by channel count rather than by identity.
 */
package com.valdanor.pdd_av_foundation.pdd_media_core.audio;

public class AudioConfig {
    private int sampleRate;
    private SampleFormat sampleFormat;
    private ChannelLayout channelLayout;

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof AudioConfig) {
            AudioConfig other = (AudioConfig) obj;
            // Requires a non-null sampleFormat on this object, since equals is called on it; the
            // other object's format may be null.
            return (ChannelLayout.channelsEqual(channelLayout, other.channelLayout)
                    && sampleFormat.equals(other.sampleFormat)
                    && sampleRate == other.sampleRate);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }

    public enum ChannelLayout {
        MONO(1),
        STEREO(2);

        private final int channelCount;

        ChannelLayout(int cnt) {
            this.channelCount = cnt;
        }

        public static boolean channelsEqual(ChannelLayout c0, ChannelLayout c1) {
            // Null maps to -1 on one side and -2 on the other, so a null layout never equals
            // anything, not even another null.
            int cnt0 = (c0 == null) ? -1 : c0.channelCount;
            int cnt1 = (c1 == null) ? -2 : c1.channelCount;
            return cnt0 == cnt1;
        }
    }

    public enum SampleFormat {
        AV_SAMPLE_FMT_U8,          ///< unsigned 8 bits
        AV_SAMPLE_FMT_S16,         ///< signed 16 bits
        AV_SAMPLE_FMT_S32,         ///< signed 32 bits
        AV_SAMPLE_FMT_FLT,         ///< float
        AV_SAMPLE_FMT_DBL,         ///< double

        AV_SAMPLE_FMT_U8P,         ///< unsigned 8 bits, planar
        AV_SAMPLE_FMT_S16P,        ///< signed 16 bits, planar
        AV_SAMPLE_FMT_S32P,        ///< signed 32 bits, planar
        AV_SAMPLE_FMT_FLTP,        ///< float, planar
        AV_SAMPLE_FMT_DBLP,        ///< double, planar
        AV_SAMPLE_FMT_S64,         ///< signed 64 bits
        AV_SAMPLE_FMT_S64P         ///< signed 64 bits, planar
    }

    public enum CodecType {
        G722,
        OPUS,
        AAC,
        MEDIA_CODEC_AAC
    }
}
