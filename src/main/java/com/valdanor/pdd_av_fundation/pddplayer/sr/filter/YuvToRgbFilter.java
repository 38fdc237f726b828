/*
 * Builds an RGB image in its own offscreen texture. Luma comes from the red channel of a 2D
 * texture, and chroma is derived from the RGB of an external OES texture, then both are converted
 * with a 3x3 matrix. init() compiles the program, setFrameSize() creates the framebuffer and
 * texture at the requested size, and renderToTexture() draws into them and returns that texture's
 * id. The texture matrix applies only to the external texture's coordinates, and both setup steps
 * need a current GL context.
 */
package com.valdanor.pdd_av_fundation.pddplayer.sr.filter;

import com.valdanor.pdd_av_fundation.pddplayer.texture.FrameBufferUtil;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import com.valdanor.pdd_av_fundation.pddplayer.texture.GlErrorChecker;
import com.valdanor.pdd_av_fundation.pddplayer.util.PlayerLogger;
import com.valdanor.pdd_av_foundation.pdd_media_core.PDDMCEffect.opengl.util.GlProgramFactory;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class YuvToRgbFilter {

    private String tag = "OutputSF";
    protected boolean initialized;
    protected int textureUniform;
    protected int texCoordAttrib;
    protected int texture2Uniform;
    protected int texCoord2Attrib;
    protected int transformUniform;
    protected int colorConversionUniform;
    protected int positionAttrib;
    protected int program;

    /**
     * glUniformMatrix3fv reads this column by column, giving R = Y + 1.4V, G = Y - 0.343U - 0.711V
     * and B = Y + 1.765U. The constructor copies the values into a buffer, so later edits to this
     * array affect only filters built afterwards.
     */
    public static float[] yuvToRgbMatrix = new float[] {
            1f, 1f, 1f,
            0f, -0.343f, 1.765f,
            1.4f, -0.711f, 0f
    };
    /**
     * Uses direct, native-order storage, as GL requires. It is rewound to 0 because put leaves the
     * position at 9.
     */
    private FloatBuffer colorMatrixBuffer;

    private int[] framebuffers;
    private int[] textures;
    /**
     * -1 means no framebuffer exists; setFrameSize stores the size here, and renderToTexture uses
     * it as the viewport.
     */
    private int width = -1;
    private int height = -1;

    public YuvToRgbFilter(String tag) {
        this.tag = tag + "_" + this.tag;

        colorMatrixBuffer = ByteBuffer.allocateDirect(yuvToRgbMatrix.length * 4).order(ByteOrder.nativeOrder())
                .asFloatBuffer().put(yuvToRgbMatrix);
        colorMatrixBuffer.position(0);
    }

    public void init() {
        PlayerLogger.i(tag, "init");
        String vertexShader = "attribute vec4 position;\n" +
                "uniform mat4 transformMatrix;\n" +
                "attribute vec4 inputTextureCoordinate;\n" +
                "attribute vec4 inputTextureCoordinate2;\n" +
                "varying vec2 textureCoordinate;\n" +
                "varying vec2 textureCoordinate2;\n" +
                " \n" +
                "void main()\n" +
                "{\n" +
                "    gl_Position = position;\n" +
                "    textureCoordinate = inputTextureCoordinate.xy;\n" +
                "    textureCoordinate2 = (transformMatrix * inputTextureCoordinate2).xy;\n" +
                "}";

        // Suppose the first texture's red is 0.299 and the external pixel is pure red (1,0,0).
        // Then U = -0.168736 and V = 0.5, and the matrix gives about R 0.999, G 0.001, B 0.001. A
        // white external pixel gives U and V of about 0, so the output is grey at the first
        // texture's red level.
        String fragmentShader = "#extension GL_OES_EGL_image_external : require\n" +
                "precision highp float;\n" +
                "varying highp vec2 textureCoordinate;\n" +
                "varying highp vec2 textureCoordinate2;\n" +
                "uniform sampler2D inputImageTexture;\n" +
                "uniform samplerExternalOES inputImageTexture2;\n" +
                "uniform mat3 colorConversion;\n" +
                " \n" +
                "void main()\n" +
                "{\n" +
                "     vec4 v1 = texture2D(inputImageTexture, textureCoordinate);\n" +
                "     vec4 v2 = texture2D(inputImageTexture2, textureCoordinate2);\n" +
                "     mediump vec3 yuv;\n" +
                "     yuv.x = v1.r;\n" +
                "     yuv.y = -0.168736 * v2.r - 0.331264 * v2.g + 0.5 * v2.b;\n" +
                "     yuv.z = 0.5 * v2.r - 0.418688 * v2.g - 0.0813124 * v2.b;\n" +
                "     lowp vec3 rgb = colorConversion  * yuv;\n" +
                "     gl_FragColor = vec4(rgb, 1.0);\n" +
                "}";
        program = GlProgramFactory.createProgram(vertexShader, fragmentShader);

        positionAttrib = GLES20.glGetAttribLocation(program, "position");
        textureUniform = GLES20.glGetUniformLocation(program, "inputImageTexture");
        texCoordAttrib = GLES20.glGetAttribLocation(program, "inputTextureCoordinate");
        texture2Uniform = GLES20.glGetUniformLocation(program, "inputImageTexture2");
        texCoord2Attrib = GLES20.glGetAttribLocation(program, "inputTextureCoordinate2");
        transformUniform = GLES20.glGetUniformLocation(program, "transformMatrix");
        colorConversionUniform = GLES20.glGetUniformLocation(program, "colorConversion");

        initialized = true;
    }

    /**
     * textureId is the 2D luma source and textureId2 the external chroma source. Returns this
     * filter's own output texture id, or -1 if setFrameSize has not run. init() must also have
     * run, since an uninitialized filter still returns the id without drawing.
     */
    public int renderToTexture(int textureId, int textureId2, FloatBuffer vb, FloatBuffer tb, float[] textureMatrix) {
        if (framebuffers == null || framebuffers.length == 0 || textures == null || textures.length == 0) {
            return -1;
        }

        GLES20.glViewport(0, 0, width, height);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffers[0]);
        drawYuvTextures(textureId, textureId2, vb, tb, textureMatrix);
        // Afterwards the default framebuffer stays bound and the viewport stays at this filter's
        // size.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        if (textures != null && textures.length > 0) {
            return textures[0];
        }
        return -1;
    }

    private void drawYuvTextures(int textureId, int textureId2, FloatBuffer vb, FloatBuffer tb, float[] textureMatrix) {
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

        // The same coordinates feed both samplers; only the second set is transformed by
        // textureMatrix in the vertex shader.
        tb.position(0);
        GLES20.glVertexAttribPointer(texCoord2Attrib, 2, GLES20.GL_FLOAT, false, 0, tb);
        GLES20.glEnableVertexAttribArray(texCoord2Attrib);
        GlErrorChecker.checkGlError(tag, "glAttribTextureCoordinate");

        // Uploads from colorMatrixBuffer's current position, which the constructor set to 0.
        GLES20.glUniformMatrix3fv(colorConversionUniform, 1, false, colorMatrixBuffer);
        GLES20.glUniformMatrix4fv(transformUniform, 1, false, textureMatrix, 0);

        if (textureId != -1) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
            GLES20.glUniform1i(textureUniform, 0);
            GlErrorChecker.checkGlError(tag, "glBindTexture1");
        }

        if (textureId2 != -1) {
            // The external texture goes to unit 1 so both samplers can be bound at once. Unit 1
            // stays active afterwards.
            GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
            GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId2);
            GLES20.glUniform1i(texture2Uniform, 1);
            GlErrorChecker.checkGlError(tag, "glBindTexture2");
        }

        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GlErrorChecker.checkGlError(tag, "glDrawArrays");

        GLES20.glDisableVertexAttribArray(positionAttrib);
        GLES20.glDisableVertexAttribArray(texCoordAttrib);
        GLES20.glDisableVertexAttribArray(texCoord2Attrib);
        // Unbinds only the 2D target of the active unit. When textureId2 was set that is unit 1,
        // so the luma texture stays bound on unit 0.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
    }

    /**
     * A repeat call with the same positive size does nothing. Any other size deletes the current
     * pair and allocates a new one, e.g. 1080x1920 followed by 720x1280 recreates both.
     */
    public void setFrameSize(int width, int height) {
        if (this.width > 0 && this.height > 0 && this.width == width && this.height == height && framebuffers != null) {
            return;
        }
        releaseIfAllocated(width, height);
        if (framebuffers != null) {
            return;
        } else {
            allocateOutput(width, height);
        }
    }

    public void release() {
        if (textures != null) {
            GLES20.glDeleteTextures(1, textures, 0);
            textures = null;
        }
        if (framebuffers != null) {
            GLES20.glDeleteFramebuffers(1, framebuffers, 0);
            framebuffers = null;
        }
        // Resetting to -1 makes the next setFrameSize allocate again, even for the old size.
        width = -1;
        height = -1;
    }

    private void releaseIfAllocated(int width, int height) {
        if (framebuffers != null) {
            release();
        }
    }

    private void allocateOutput(int width, int height) {
        if (framebuffers != null) {
            return;
        }

        this.width = width;
        this.height = height;
        framebuffers = new int[1];

        textures = new int[1];
        // Passes the single-element arrays and the size to FrameBufferUtil.createFramebuffer to
        // fill in.
        FrameBufferUtil.createFramebuffer(framebuffers, textures, width, height);
    }

}
