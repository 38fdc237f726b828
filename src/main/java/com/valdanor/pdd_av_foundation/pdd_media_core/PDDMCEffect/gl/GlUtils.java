package com.valdanor.pdd_av_foundation.pdd_media_core.PDDMCEffect.gl;

import android.opengl.GLES20;

import com.valdanor.logger.Logger2;

public class GlUtils {
    /**
     * Logs the GL error left by the named operation; returns whether there was one.
     */
    public static boolean checkGlError(String op) {
        int error = GLES20.glGetError();
        if (error != GLES20.GL_NO_ERROR) {
            Logger2.error("GlUtils", op + ": glError 0x" + Integer.toHexString(error));
            return true;
        }
        return false;
    }
}
