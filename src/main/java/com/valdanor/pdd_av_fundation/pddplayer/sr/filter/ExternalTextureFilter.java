/*
 * Renders an external OES texture into an offscreen framebuffer whose colour target is a texture
 * supplied by the caller. The output holds one weighted grey value in red, and 1.0 in green, blue
 * and alpha. init() compiles the program and looks up its locations, prepareOutput() attaches the
 * caller's texture at a given size, and renderToFramebuffer() then draws one frame into it. All
 * three need a current GL context, and rendering returns false until both init and prepareOutput
 * have run.
 */
package com.valdanor.pdd_av_fundation.pddplayer.sr.filter;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import com.valdanor.pdd_av_fundation.pddplayer.texture.GlErrorChecker;
import com.valdanor.pdd_av_fundation.pddplayer.util.PlayerLogger;
import com.valdanor.pdd_av_foundation.pdd_media_core.PDDMCEffect.opengl.util.GlProgramFactory;

import java.nio.FloatBuffer;

public class ExternalTextureFilter {

    /**
     * The constructor prefixes this with its argument, so new ExternalTextureFilter("R") logs
     * under "R_InputSF".
     */
    private String tag = "InputSF";
    private boolean initialized;
    private int textureUniform;
    private int texCoordAttrib;
    private int positionAttrib;
    private int transformUniform;
    private int program;

    private int[] framebuffers;
    private int[] textures;
    /**
     * A value of -1 means no output is set up yet; prepareOutput stores the real size here, and
     * renderToFramebuffer uses it as the viewport.
     */
    private int width = -1;
    private int height = -1;

    public ExternalTextureFilter(String tag) {
        this.tag = tag + "_" + this.tag;
    }

    public void init() {
        PlayerLogger.i(tag, "init");

        // Positions pass through unchanged, while each texture coordinate is multiplied by
        // transformMatrix, so the caller's matrix decides which part and orientation of the
        // external image is sampled.
        String vertexShader = "uniform mat4 transformMatrix;\n" +
                "attribute vec4 position;\n" +
                "attribute vec4 inputTextureCoordinate;\n" +
                " \n" +
                "varying vec2 textureCoordinate;\n" +
                " \n" +
                "void main()\n" +
                "{\n" +
                "    gl_Position = position;\n" +
                "    textureCoordinate = (transformMatrix * inputTextureCoordinate).xy;\n" +
                "}";
        // For a white input pixel, f = 0.2990 + 0.5870 + 0.1140 = 1.0.
        String fragmentShader = "#extension GL_OES_EGL_image_external : require\n" +
                "precision highp float;\n" +
                "varying highp vec2 textureCoordinate;\n" +
                "uniform samplerExternalOES inputImageTexture;\n" +
                "void main() {\n" +
                "    vec4 v1  = texture2D(inputImageTexture, textureCoordinate);\n" +
                "    float f  = v1.r * 0.2990 + v1.g * 0.5870 + v1.b * 0.1140;\n" +
                "    gl_FragColor = vec4(f,1.0,1.0,1.0);\n" +
                "}\n";
        program = GlProgramFactory.createProgram(vertexShader, fragmentShader);
        positionAttrib = GLES20.glGetAttribLocation(program, "position");
        textureUniform = GLES20.glGetUniformLocation(program, "inputImageTexture");
        texCoordAttrib = GLES20.glGetAttribLocation(program, "inputTextureCoordinate");
        transformUniform = GLES20.glGetUniformLocation(program, "transformMatrix");

        // This is set only after every location is looked up; drawExternalTexture refuses to draw
        // while it is false.
        initialized = true;
    }

    /**
     * Returns false without touching GL state when prepareOutput has not attached an output.
     * Afterwards the default framebuffer is bound, not whichever one was bound before the call.
     */
    public boolean renderToFramebuffer(int textureId, FloatBuffer vb, FloatBuffer tb, float[] textureMatrix) {
        if (framebuffers == null || framebuffers.length == 0 || textures == null || textures.length == 0) {
            return false;
        }
        // The viewport is set to the output size, e.g. 540x960, and is not restored, so later
        // draws must set their own.
        GLES20.glViewport(0, 0, width, height);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffers[0]);
        boolean result = drawExternalTexture(textureId, vb, tb, textureMatrix);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        return result;
    }

    private boolean drawExternalTexture(int textureId, FloatBuffer vb, FloatBuffer tb, float[] textureMatrix) {
        if (!initialized) {
            return false;
        }

        // Rejects ids that are not texture names, including 0, and logs the failure.
        if (!GLES20.glIsTexture(textureId)) {
            PlayerLogger.e(tag,"onDraw fail textureId is invalid");
            return false;
        }

        GLES20.glUseProgram(program);
        GlErrorChecker.checkGlError(tag, "glUseProgram");

        // vertex positions
        vb.position(0);
        // Reads two tightly packed floats per vertex from the buffer's current position, which is
        // why it was rewound. Four vertices are drawn, so vb and tb each need at least eight
        // floats.
        GLES20.glVertexAttribPointer(positionAttrib, 2, GLES20.GL_FLOAT, false, 0, vb);
        GLES20.glEnableVertexAttribArray(positionAttrib);
        GlErrorChecker.checkGlError(tag, "glAttribPosition");

        // texture coordinates
        tb.position(0);
        GLES20.glVertexAttribPointer(texCoordAttrib, 2, GLES20.GL_FLOAT, false, 0, tb);
        GLES20.glEnableVertexAttribArray(texCoordAttrib);
        GlErrorChecker.checkGlError(tag, "glAttribTextureCoordinate");

        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);
        GLES20.glUniform1i(textureUniform, 0);
        // textureMatrix is read as 16 column-major floats starting at index 0.
        GLES20.glUniformMatrix4fv(transformUniform, 1, false, textureMatrix, 0);
        GlErrorChecker.checkGlError(tag, "glBindTexture");

        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GlErrorChecker.checkGlError(tag, "glDrawArrays");

        GLES20.glDisableVertexAttribArray(positionAttrib);
        GLES20.glDisableVertexAttribArray(texCoordAttrib);

        // Reset to the default texture.
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0);
        return true;
    }

    /**
     * Returns early when the same positive size is requested and a framebuffer already exists. Any
     * other call drops the current framebuffer and texture and attaches the new ones. For example,
     * the first call at 540x960 allocates, and an identical second call does nothing.
     */
    public void prepareOutput(int[] textures, int width, int height) {
        if (this.width > 0 && this.height > 0 && this.width == width && this.height == height && framebuffers != null) {
            return;
        }
        releaseOutput(width, height);
        if (framebuffers != null) {
            return;
        } else {
            allocateOutput(textures, width, height);
        }
    }

    private void releaseOutput(int width, int height) {
        if (this.textures != null) {
            // This deletes the first texture that prepareOutput received from the caller, so the
            // caller's handle is no longer valid after a resize.
            GLES20.glDeleteTextures(1, textures, 0);
            textures = null;
        }
        if (framebuffers != null) {
            GLES20.glDeleteFramebuffers(1, framebuffers, 0);
            framebuffers = null;
        }
        this.width = -1;
        this.height = -1;
    }

    private void allocateOutput(int[] textures, int width, int height) {
        if (framebuffers != null) {
            return;
        }

        this.width = width;
        this.height = height;
        // Only one framebuffer is created, and the caller's texture array is kept by reference
        // rather than copied.
        framebuffers = new int[1];

            this.textures = textures;
        GLES20.glGenFramebuffers(framebuffers.length, framebuffers, 0);
        for (int i = 0; i < this.textures.length; ++i) {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this.textures[i]);

            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffers[i]);

            // Attaches mip level 0 as the colour target. No storage is allocated here, so the
            // texture must already have storage for the framebuffer to be complete.
            GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, this.textures[i], 0);

            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
            // Rebinding 0 makes later drawing target the default framebuffer until
            // renderToFramebuffer binds this one again.
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        }
    }
}
