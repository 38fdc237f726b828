package com.valdanor.pdd_av_foundation.pdd_media_core.codec;

public class Codec {
    /**
     * Which encoder produced a frame.
     */
    public enum CodecType {
        MEDIA_CODEC_AAC,
        MEDIA_CODEC_AVC,
        MEDIA_CODEC_HEVC
    }
}
