package com.valdanor.pdd_av_foundation.pdd_media_core.PDDMCEffect.gl.util;

import com.valdanor.pdd_av_foundation.pdd_media_core.PDDMCEffect.render.util.Rotation;

/**
 * Vertex and texture coordinates of a full-screen quad drawn as a triangle strip.
 */
public class TextureCoords {
    public static final float[] VERTEX_COORDS = {-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f};
    public static final float[] TEXTURE_NORMAL = {0f, 0f, 1f, 0f, 0f, 1f, 1f, 1f};
    public static final float[] TEXTURE_90 = {1f, 0f, 1f, 1f, 0f, 0f, 0f, 1f};
    public static final float[] TEXTURE_180 = {1f, 1f, 0f, 1f, 1f, 0f, 0f, 0f};
    public static final float[] TEXTURE_270 = {0f, 1f, 0f, 0f, 1f, 1f, 1f, 0f};
    public static final float[] TEXTURE_COORDS = TEXTURE_NORMAL;
    public static final float[] BASE_TEXTURE_COORDS = TEXTURE_NORMAL;

    public static float[] getRotatedCoords(Rotation rotation, boolean flipHorizontal, boolean flipVertical) {
        float[] base;
        switch (rotation) {
            case ROTATION_90:
                base = TEXTURE_90;
                break;
            case ROTATION_180:
                base = TEXTURE_180;
                break;
            case ROTATION_270:
                base = TEXTURE_270;
                break;
            default:
                base = TEXTURE_NORMAL;
                break;
        }
        float[] coords = base.clone();
        for (int i = 0; i < coords.length; i += 2) {
            if (flipHorizontal) {
                coords[i] = 1f - coords[i];
            }
            if (flipVertical) {
                coords[i + 1] = 1f - coords[i + 1];
            }
        }
        return coords;
    }
}
