/*
 * Describes a PCM audio format as a channel layout, a sample format and a sample rate, built from
 * integer codes. It also converts between frame sample counts and byte sizes for interleaved
 * formats. The constructor maps the channel count and the sample byte width through
 * getChannelLayout and getSampleFormat, which yield null for unsupported codes, so
 * isResampleSupport reports whether both mappings succeeded. equals compares all three fields but
 * treats a null layout or a null format as never equal.
 */
package com.dratalix.audio.audioenginesdk.codec;

public class TronAudioCodec {

    public interface CodecID {
        int AV_CODEC_ID_AAC = 0;
    }

    public enum AudioCodecType {
        G722,
        OPUS,
        AAC,
        MEDIA_CODEC_AAC,
    }

    public enum  SampleFormat {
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
        AV_SAMPLE_FMT_S64P        ///< signed 64 bits, planar
    }

    public enum  ChannelLayout {

        MONO(1),
        STEREO(2);
        private final int channels;
        ChannelLayout(int channels) {
            this.channels  = channels;
        }

        public int getChannels() {
            return channels;
        }

        /**
         * Compares channel counts, mapping a null side to different sentinels (-1 and -2) so that
         * two null layouts are not the same.
         */
        public static boolean isChannelSame(ChannelLayout c1, ChannelLayout c2) {
            int cn1 = -1;
            int cn2 = -2;
            if(c1 != null) {
               cn1 = c1.channels;
            }

            if(c2 != null) {
               cn2 = c2.channels;
            }

            return cn1 == cn2;
        }

    }

    private ChannelLayout channelLayout;
    private SampleFormat sampleFormat;
    private int sampleRate;

    /**
     * channelLayout is a channel count (1 or 2) and sampleFormat is a sample width in bytes (1, 2
     * or 4); any other value leaves the matching field null.
     */
    public TronAudioCodec(int channelLayout, int sampleFormat, int sampleRate) {
        this.channelLayout = getChannelLayout(channelLayout);
        this.sampleFormat = getSampleFormat(sampleFormat);
        this.sampleRate = sampleRate;
    }

    /**
     * True only when the integer codes given to the constructor, or the later setters, produced
     * both a known layout and a known format.
     */
    public boolean isResampleSupport() {
        return this.channelLayout != null && this.sampleFormat != null;
    }

    public SampleFormat getSampleFormat() {
        return sampleFormat;
    }

    public void setSampleFormat(SampleFormat sampleFormat) {
        this.sampleFormat = sampleFormat;
    }

    public ChannelLayout getChannelLayout() {
        return channelLayout;
    }

    public void setChannelLayout(ChannelLayout channelLayout) {
        this.channelLayout = channelLayout;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public void setSampleRate(int sampleRate) {
        this.sampleRate = sampleRate;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof TronAudioCodec) {
            return ChannelLayout.isChannelSame(channelLayout, ((TronAudioCodec) o).channelLayout) && sampleFormat != null && sampleFormat.equals(((TronAudioCodec) o).sampleFormat) && sampleRate == ((TronAudioCodec) o).sampleRate;
        }
        return false;
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(channelLayout, sampleFormat, sampleRate);
    }

    /**
     * Byte size of one interleaved frame is frameSamples times channels times bytes per sample;
     * for example, 480 samples of stereo S16 give 480 * 2 * 2 = 1920. Planar and 64-bit formats
     * fall to default and return 0, and both enum arguments must be non-null.
     */
    public static int getBufferSize(SampleFormat sampleFormat, ChannelLayout channelLayout, int frameSamples) {
        int channels = channelLayout.getChannels();
        switch (sampleFormat) {
            case  AV_SAMPLE_FMT_U8:
                return frameSamples * channels;
            case  AV_SAMPLE_FMT_S16:
                return frameSamples * channels * 2;
            case  AV_SAMPLE_FMT_S32:
            case  AV_SAMPLE_FMT_FLT:
                return frameSamples * channels * 4;
            case  AV_SAMPLE_FMT_DBL:
                return frameSamples * channels * 8;
            default:
                break;
        }
         return 0;
    }

    /**
     * Inverse of getBufferSize, dividing by channels and then by bytes per sample with integer
     * truncation; for example, 1920 bytes of stereo S16 give 1920 / 2 / 2 = 480. Formats without a
     * case return 0.
     */
    public static int getFrameSamples(int bufferBytes, SampleFormat sampleFormat, ChannelLayout channelLayout) {
        int channels = channelLayout.getChannels();
        switch (sampleFormat) {
            case  AV_SAMPLE_FMT_U8:
                return bufferBytes/channels;
            case  AV_SAMPLE_FMT_S16:
                return bufferBytes/channels/2;
            case  AV_SAMPLE_FMT_S32:
            case  AV_SAMPLE_FMT_FLT:
                return bufferBytes/channels/4;
            case  AV_SAMPLE_FMT_DBL:
                return bufferBytes/channels/8;
            default:
                break;
        }
        return 0;
    }

    /**
     * Maps a sample width in bytes to an interleaved format; 4 becomes signed 32-bit integer,
     * never float, and any other width gives null.
     */
    public static SampleFormat getSampleFormat(int format) {
        switch (format) {
            case 1:
                return SampleFormat.AV_SAMPLE_FMT_U8;
            case 2:
                return SampleFormat.AV_SAMPLE_FMT_S16;
            case 4:
                return SampleFormat.AV_SAMPLE_FMT_S32;
            default:
                return null;
        }
    }
    /**
     * Accepts only 1 and 2 channels; anything else returns null, which makes isResampleSupport
     * false.
     */
    public static ChannelLayout getChannelLayout(int channels) {
        switch (channels) {
            case 1:
                return ChannelLayout.MONO;
            case 2:
                return ChannelLayout.STEREO;
            default:
                return null;
        }
    }

}
