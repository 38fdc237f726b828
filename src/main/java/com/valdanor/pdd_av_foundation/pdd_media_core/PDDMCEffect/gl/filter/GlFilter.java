package com.valdanor.pdd_av_foundation.pdd_media_core.PDDMCEffect.gl.filter;

import android.opengl.GLES20;

import com.valdanor.pdd_av_foundation.pdd_media_core.PDDMCEffect.gl.util.TextureCoords;
import com.valdanor.pdd_av_foundation.pdd_media_core.PDDMCEffect.opengl.util.GlProgramFactory;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Draws a 2D texture as a quad, onto the current target or, through render, into its own
 * framebuffer texture of the output size.
 */
public class GlFilter {
    private static final String VERTEX_SHADER = "attribute vec4 position;\n"
            + "attribute vec4 inputTextureCoordinate;\n"
            + "varying vec2 textureCoordinate;\n"
            + "void main() {\n"
            + "    gl_Position = position;\n"
            + "    textureCoordinate = inputTextureCoordinate.xy;\n"
            + "}";
    private static final String FRAGMENT_SHADER = "precision mediump float;\n"
            + "varying vec2 textureCoordinate;\n"
            + "uniform sampler2D inputImageTexture;\n"
            + "void main() {\n"
            + "    gl_FragColor = texture2D(inputImageTexture, textureCoordinate);\n"
            + "}";

    private int program;
    private int positionLocation;
    private int texCoordLocation;
    private int textureLocation;
    private int inputWidth;
    private int inputHeight;
    private int outputWidth;
    private int outputHeight;
    private final int[] framebuffer = new int[1];
    private final int[] outputTexture = new int[1];
    private final FloatBuffer defaultVertices = toBuffer(TextureCoords.VERTEX_COORDS);
    private final FloatBuffer defaultTexCoords = toBuffer(TextureCoords.TEXTURE_COORDS);

    private static FloatBuffer toBuffer(float[] values) {
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(values).position(0);
        return buffer;
    }

    /**
     * Builds the program on the GL thread the first time.
     */
    public void onAttach() {
        if (program != 0) {
            return;
        }
        program = GlProgramFactory.createProgram(VERTEX_SHADER, FRAGMENT_SHADER);
        if (program != 0) {
            positionLocation = GLES20.glGetAttribLocation(program, "position");
            texCoordLocation = GLES20.glGetAttribLocation(program, "inputTextureCoordinate");
            textureLocation = GLES20.glGetUniformLocation(program, "inputImageTexture");
        }
    }

    public void setInputSize(int width, int height) {
        inputWidth = width;
        inputHeight = height;
    }

    /**
     * A new size drops the framebuffer; render makes one of this size again.
     */
    public void setOutputSize(int width, int height) {
        if (width != outputWidth || height != outputHeight) {
            destroy();
        }
        outputWidth = width;
        outputHeight = height;
    }

    public void draw(int textureId) {
        onDraw(textureId, defaultVertices, defaultTexCoords);
    }

    public void drawTexture(int textureId) {
        draw(textureId);
    }

    /**
     * Draws into the filter's framebuffer and returns its texture; returns the input texture
     * unchanged when no output size is set or the program failed.
     */
    public int render(int textureId, FloatBuffer vertices, FloatBuffer texCoords) {
        if (outputWidth <= 0 || outputHeight <= 0 || program == 0) {
            return textureId;
        }
        if (framebuffer[0] == 0) {
            GLES20.glGenFramebuffers(1, framebuffer, 0);
            GLES20.glGenTextures(1, outputTexture, 0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, outputTexture[0]);
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, outputWidth, outputHeight, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffer[0]);
            GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, outputTexture[0], 0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        } else {
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffer[0]);
        }
        GLES20.glViewport(0, 0, outputWidth, outputHeight);
        onDraw(textureId, vertices, texCoords);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        return outputTexture[0];
    }

    protected void onDraw(int textureId, FloatBuffer vertices, FloatBuffer texCoords) {
        if (program == 0 || vertices == null || texCoords == null) {
            return;
        }
        GLES20.glUseProgram(program);
        vertices.position(0);
        GLES20.glVertexAttribPointer(positionLocation, 2, GLES20.GL_FLOAT, false, 0, vertices);
        GLES20.glEnableVertexAttribArray(positionLocation);
        texCoords.position(0);
        GLES20.glVertexAttribPointer(texCoordLocation, 2, GLES20.GL_FLOAT, false, 0, texCoords);
        GLES20.glEnableVertexAttribArray(texCoordLocation);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        GLES20.glUniform1i(textureLocation, 0);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(positionLocation);
        GLES20.glDisableVertexAttribArray(texCoordLocation);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
    }

    /**
     * Deletes the framebuffer and its texture.
     */
    public void destroy() {
        if (framebuffer[0] != 0) {
            GLES20.glDeleteFramebuffers(1, framebuffer, 0);
            GLES20.glDeleteTextures(1, outputTexture, 0);
            framebuffer[0] = 0;
            outputTexture[0] = 0;
        }
    }

    /**
     * Deletes the program.
     */
    public void release() {
        if (program != 0) {
            GLES20.glDeleteProgram(program);
            program = 0;
        }
    }
}
