package com.media.tronplayer.exceptions;

/**
 * Exception codes the core reports through the exception listener, beside the HEVC ones (-55001,
 * -55002).
 */
public class PlayerExceptionCode {
    /** No decoder was found for the video stream. */
    public static final int EXCEPTION_VIDEO_NOT_FOUND_DECODER = -55003;
}
