package com.valdanor.pdd_av_foundation.pdd_media_core.PDDMCEffect.render.filter;

import com.valdanor.pdd_av_foundation.pdd_media_core.PDDMCEffect.gl.filter.GlFilter;

import java.nio.FloatBuffer;

/**
 * Draws the rendered camera texture onto the current surface, building its program on the first
 * draw (on the thread whose context is current).
 */
public class EffectRenderer extends GlFilter {
    /**
     * Nothing to do off the GL thread; the program is built on the first draw.
     */
    public void init() {
    }

    public void draw(int textureId, FloatBuffer vertices, FloatBuffer texCoords) {
        onAttach();
        onDraw(textureId, vertices, texCoords);
    }
}
