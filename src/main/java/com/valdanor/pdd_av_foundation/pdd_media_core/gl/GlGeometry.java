package com.valdanor.pdd_av_foundation.pdd_media_core.gl;

import com.valdanor.pdd_av_foundation.pdd_media_core.PDDMCEffect.gl.util.TextureCoords;

/**
 * Quad geometry and the BT.601 YUV to RGB matrix for YuvToRgbFilter.
 */
public class GlGeometry {
    public static final float[] COLOR_CONVERSION_MATRIX = {1.164f, 1.164f, 1.164f, 0f, -0.392f, 2.017f, 1.596f, -0.813f, 0f};

    public static float[] getPositionCoords() {
        return TextureCoords.VERTEX_COORDS;
    }

    /**
     * Mirrored horizontally when asked (the front camera at 270 degrees).
     */
    public static float[] getPositionCoords(boolean mirror) {
        if (!mirror) {
            return TextureCoords.VERTEX_COORDS;
        }
        float[] coords = TextureCoords.VERTEX_COORDS.clone();
        for (int i = 0; i < coords.length; i += 2) {
            coords[i] = -coords[i];
        }
        return coords;
    }

    public static float[] getTexCoords(int rotation) {
        switch (rotation) {
            case 90:
                return TextureCoords.TEXTURE_90;
            case 180:
                return TextureCoords.TEXTURE_180;
            case 270:
                return TextureCoords.TEXTURE_270;
            default:
                return TextureCoords.TEXTURE_NORMAL;
        }
    }
}
