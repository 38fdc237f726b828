/*
 * Draws a 2D texture into whichever framebuffer and viewport are current, copying its colours
 * unchanged and applying no texture-coordinate transform; init() must run with a GL context
 * current before draw(), which otherwise only logs an error.
 */
package com.valdanor.pdd_av_fundation.pddplayer.sr.filter;

import android.opengl.GLES20;

import com.valdanor.pdd_av_fundation.pddplayer.texture.GlErrorChecker;
import com.valdanor.pdd_av_fundation.pddplayer.util.PlayerLogger;
import com.valdanor.pdd_av_foundation.pdd_media_core.PDDMCEffect.opengl.util.GlProgramFactory;

import java.nio.FloatBuffer;

public class FinalFilter {

    /**
     * The constructor turns this into "<argument>_FinalFilter", e.g. "A_FinalFilter".
     */
    private String tag = "FinalFilter";
    protected boolean initialized;
    protected int textureUniform;
    protected int texCoordAttrib;
    protected int positionAttrib;
    protected int program;

    public FinalFilter(String tag) {
        this.tag = tag + "_" + this.tag;
    }

    public void init() {
        PlayerLogger.i(tag, "init");

        String vertexShader = "attribute vec4 position;\n" +
                "attribute vec4 inputTextureCoordinate;\n" +
                " \n" +
                "varying vec2 textureCoordinate;\n" +
                " \n" +
                "void main()\n" +
                "{\n" +
                "    gl_Position = position;\n" +
                "    textureCoordinate = inputTextureCoordinate.xy;\n" +
                "}";
        String fragmentShader = "varying highp vec2 textureCoordinate;\n" +
                " \n" +
                "uniform sampler2D inputImageTexture;\n" +
                " \n" +
                "void main()\n" +
                "{\n" +
                "     gl_FragColor = texture2D(inputImageTexture, textureCoordinate);\n" +
                "}";

        // Locations are looked up by the names used in the shader strings above, so renaming a
        // name on only one side makes the lookup return -1.
        program = GlProgramFactory.createProgram(vertexShader, fragmentShader);

        positionAttrib = GLES20.glGetAttribLocation(program, "position");
        textureUniform = GLES20.glGetUniformLocation(program, "inputImageTexture");
        texCoordAttrib = GLES20.glGetAttribLocation(program, "inputTextureCoordinate");

        initialized = true;
    }

    /**
     * vb and tb are each read from index 0 as two floats per vertex for four vertices, so each
     * needs at least eight floats. The program stays in use after the method returns.
     */
    public void draw(int textureId, FloatBuffer vb, FloatBuffer tb) {
        if (!initialized) {
            PlayerLogger.e(tag,"onDraw fail , not initialized");
            return;
        }

        GLES20.glUseProgram(program);
        GlErrorChecker.checkGlError(tag, "glUseProgram");

        // Vertex positions

        vb.position(0);
        GLES20.glVertexAttribPointer(positionAttrib, 2, GLES20.GL_FLOAT, false, 0, vb);
        GLES20.glEnableVertexAttribArray(positionAttrib);
        GlErrorChecker.checkGlError(tag, "glAttribPosition");

        // Texture coordinates
        tb.position(0);
        GLES20.glVertexAttribPointer(texCoordAttrib, 2, GLES20.GL_FLOAT, false, 0, tb);
        GLES20.glEnableVertexAttribArray(texCoordAttrib);
        GlErrorChecker.checkGlError(tag, "glAttribTextureCoordinate");

        // With -1 the binding step is skipped, and the shader samples whatever its sampler's unit
        // already holds.
        if (textureId != -1) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
            GLES20.glUniform1i(textureUniform, 0);
            GlErrorChecker.checkGlError(tag, "glBindTexture");
        }

        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GlErrorChecker.checkGlError(tag, "glDrawArrays");

        GLES20.glDisableVertexAttribArray(positionAttrib);
        GLES20.glDisableVertexAttribArray(texCoordAttrib);
        // Unbinds only the 2D target of the active unit, which is unit 0 when textureId was set.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
    }

}
