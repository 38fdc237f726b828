package com.valdanor.pdd_av_foundation.pdd_media_core.pipeline;

/**
 * The frames a pipeline puts out.
 */
public interface FrameOutput<T> {
}
