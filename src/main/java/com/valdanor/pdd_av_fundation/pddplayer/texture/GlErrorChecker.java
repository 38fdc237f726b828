/*
 * Reads the current OpenGL error flag after a GL call and, when it is set, logs the operation name
 * with the code in hex; nothing is thrown.
 */
package com.valdanor.pdd_av_fundation.pddplayer.texture;

import static android.opengl.GLES20.GL_NO_ERROR;
import static android.opengl.GLES20.glGetError;

import com.valdanor.pdd_av_fundation.pddplayer.util.PlayerLogger;

public class GlErrorChecker {
    /**
     * glGetError returns and clears one error flag per call, so only that one code is logged; log
     * text is built from a RuntimeException that is never thrown.
     */
    public static void checkGlError(String TAG, String glOperation) {
        int error = glGetError();
        if (error != GL_NO_ERROR) {
            String msg = glOperation + ": glError 0x" + Integer.toHexString(error);
            PlayerLogger.e(TAG, "", new RuntimeException(msg).toString());
        }
    }

    /**
     * Same check, but returns the code so callers can act on it; it is 0 (GL_NO_ERROR) when
     * nothing failed.
     */
    public static int checkGlErrorCode(String TAG, String glOperation) {
        int error = glGetError();
        if (error != GL_NO_ERROR) {
            String msg = glOperation + ": glError 0x" + Integer.toHexString(error);
            PlayerLogger.e(TAG, "", new RuntimeException(msg).toString());
        }
        return error;
    }
}
