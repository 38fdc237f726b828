package com.valdanor.pdd_av_fundation.pddplayer.render;

/**
 * Callback receiving a texture id as an int.
 */
public interface RenderListener {
    void onFrame(int texture);
}
