package com.valdanor.pdd_av_foundation.label;

/**
 * Labels a rendered frame (its texture and size), for example with what it shows.
 */
public interface FrameLabel {
    String process(int textureId, int width, int height);
}
