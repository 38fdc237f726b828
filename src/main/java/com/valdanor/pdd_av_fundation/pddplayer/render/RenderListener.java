package com.valdanor.pdd_av_fundation.pddplayer.render;

/**
 * Callback receiving a GL error code from rendering.
 */
public interface RenderListener {
    void onRenderError(int errorCode);
}
