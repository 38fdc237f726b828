/*
 * Converts a YUV frame into an RGBA texture by drawing one full-screen quad into an offscreen
 * framebuffer. The frame's luma plane is followed by an interleaved two-byte chroma plane. apply
 * drives everything: it tracks the last output size and rotation, and when either changes it calls
 * release and then initialize to rebuild the shader program, vertex buffers and framebuffer-backed
 * output texture. Each call uploads the planes as textures, applies the shader's 3x3 colour
 * matrix, and returns a new frame that wraps the shared output texture and carries the source
 * frame's metadata. Every call needs a current GL context on the calling thread.
 */
package com.valdanor.pdd_av_foundation.pdd_media_core.gl;

import android.opengl.GLES20;

import com.valdanor.pdd_av_foundation.pdd_media_core.PDDMCEffect.opengl.util.GlProgramFactory;
import com.valdanor.pdd_av_foundation.pdd_media_core.PddFrame.EffectFrame;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.concurrent.atomic.AtomicBoolean;

public class YuvToRgbFilter {
    /**
     * When true, apply links the output to its source frame, but only while enabled; when false it
     * copies the source's face rectangles instead.
     */
    private boolean keepSource;
    /**
     * Held in an AtomicBoolean, so a setEnabled call from another thread is seen by apply on the
     * render thread.
     */
    private AtomicBoolean enabled = new AtomicBoolean(true);
    public static String VERTEX_SHADER = "attribute vec4 a_position;          \nattribute vec2 a_texCoord;          \nvarying vec2 textureCoordinate;     \nvoid main()                         \n{                                   \n  textureCoordinate = a_texCoord;   \n  gl_Position = a_position;         \n}";
    private int program;
    private int positionLocation;
    private int texCoordLocation;
    private int colorConversionLocation;
    private int samplerYLocation;
    private int samplerUVLocation;
    private FloatBuffer positionBuffer;
    private FloatBuffer texCoordBuffer;
    private FloatBuffer flippedTexCoordBuffer;
    private FloatBuffer colorMatrixBuffer;
    private final int vertexStride = 8;
    private final int vertexCount = GlGeometry.getPositionCoords().length / 2;
    /**
     * Output size and rotation of the last successful draw; apply compares against them to decide
     * whether to rebuild GL objects, and release zeroes them.
     */
    private int lastWidth;
    private int lastHeight;
    private int lastRotation;
    private boolean initialized;
    /**
     * Texture names reused across frames by loadTexture; -1 means none allocated yet.
     */
    private int textureY = -1;
    private int textureUV = -1;
    /**
     * One framebuffer and its colour texture; every returned frame points at this texture, so the
     * next apply overwrites it.
     */
    private int[] framebuffers = new int[1];
    private int[] outputTextures = new int[1];

    public void setKeepSource(boolean z) {
        this.keepSource = z;
    }

    public void setEnabled(boolean z) {
        this.enabled.set(z);
    }

    public EffectFrame apply(EffectFrame effectFrame, boolean z) {
        FloatBuffer floatBuffer;
        int outWidth = effectFrame.getOutWidth();
        int outHeight = effectFrame.getOutHeight();
        int rotation = effectFrame.getRotation();
        // Quarter turns swap the axes: a 1280x720 frame with rotation 90 renders into a 720x1280
        // target, while 0 or 180 keep 1280x720.
        if (effectFrame.getRotation() % 180 != 0) {
            outWidth = effectFrame.getOutHeight();
            outHeight = effectFrame.getOutWidth();
        }
        // Any change in size or rotation rebuilds everything; the first call also rebuilds because
        // the tracked values start at zero.
        if (!(outWidth == this.lastWidth && outHeight == this.lastHeight && rotation == this.lastRotation)) {
            release();
            initialize(rotation, outWidth, outHeight, z);
        }
        // Initialization fails when the program cannot be built; the tracked size then stays
        // unchanged, so the next call tries again.
        if (!this.initialized) {
            return null;
        }
        GLES20.glBindFramebuffer(36160, this.framebuffers[0]);
        GLES20.glViewport(0, 0, outWidth, outHeight);
        GLES20.glUseProgram(this.program);
        // z selects the texture coordinates with the vertical axis flipped.
        if (z) {
            floatBuffer = this.flippedTexCoordBuffer;
        } else {
            floatBuffer = this.texCoordBuffer;
        }
        GLES20.glEnableVertexAttribArray(this.positionLocation);
        // Two floats per vertex with an 8-byte stride, matching the packed direct buffers built in
        // initialize.
        GLES20.glVertexAttribPointer(this.positionLocation, 2, 5126, false, 8, this.positionBuffer);
        GLES20.glEnableVertexAttribArray(this.texCoordLocation);
        GLES20.glVertexAttribPointer(this.texCoordLocation, 2, 5126, false, 8, floatBuffer);
        // i is the luma plane size in bytes, one per pixel, and the product is the same whether or
        // not the axes were swapped. For 1280x720 the Y plane is bytes 0..921599 and the chroma
        // plane is the next 460800 bytes.
        int i = outWidth * outHeight;
        int i2 = 0 + i;
        GLES20.glActiveTexture(33984);
        // Use the frame's own Y texture if it has one, otherwise upload the Y plane
        if (effectFrame.getSrcHeight() > 0) {
            GLES20.glBindTexture(3553, effectFrame.getSrcHeight());
        } else {
            // Setting the position and limit and then slicing hands loadTexture a view of just the
            // Y bytes without copying them.
            effectFrame.getBuffer().rewind();
            effectFrame.getBuffer().position(0);
            effectFrame.getBuffer().limit(i2);
            this.textureY = GlProgramFactory.loadTexture(effectFrame.getBuffer().slice(), effectFrame.getOutWidth(), effectFrame.getOutHeight(), this.textureY, 6409);
        }
        // Interleaved UV plane follows the Y plane and is uploaded as a luminance-alpha texture
        effectFrame.getBuffer().position(i2);
        // Half a byte per pixel: a 640x360 luminance-alpha texture holds two bytes per texel, and
        // 640*360*2 = 460800 bytes, matching the slice. Luminance-alpha puts the first byte of
        // each pair in r and the second in a, so the shader reads the first as V and the second as
        // U.
        effectFrame.getBuffer().limit(i2 + (i / 2));
        ByteBuffer slice = effectFrame.getBuffer().slice();
        GLES20.glActiveTexture(33985);
        this.textureUV = GlProgramFactory.loadTexture(slice, effectFrame.getOutWidth() / 2, effectFrame.getOutHeight() / 2, this.textureUV, 6410);
        // Resets the position to zero; the limit stays at the end of the chroma plane.
        effectFrame.getBuffer().rewind();
        // Sampler uniforms point at texture units 0 and 1, where the Y and chroma textures were
        // just bound.
        GLES20.glUniform1i(this.samplerYLocation, 0);
        GLES20.glUniform1i(this.samplerUVLocation, 1);
        GLES20.glUniformMatrix3fv(this.colorConversionLocation, 1, false, this.colorMatrixBuffer);
        // Draws the quad as a triangle strip; per pixel the shader computes colourConversion * (Y,
        // U - 0.5, V - 0.5).
        GLES20.glDrawArrays(5, 0, this.vertexCount);
        GLES20.glBindTexture(3553, 0);
        GLES20.glDisableVertexAttribArray(this.positionLocation);
        GLES20.glDisableVertexAttribArray(this.texCoordLocation);
        GLES20.glUseProgram(0);
        GLES20.glBindFramebuffer(36160, 0);
        // Recorded only after a draw, so the next frame with the same geometry reuses the GL
        // objects.
        this.lastWidth = outWidth;
        this.lastHeight = outHeight;
        this.lastRotation = rotation;
        // The output frame wraps the filter's single output texture, so its content holds only
        // until the next apply or release.
        EffectFrame effectFrame2 = new EffectFrame(5, this.outputTextures[0], false, outWidth, outHeight, 0, effectFrame.getTimestamp(), null);
        effectFrame2.setFrameId(effectFrame.getFrameId());
        effectFrame2.setDetectOutput(effectFrame.getDetectOutput());
        effectFrame2.setLabel(effectFrame.getLabel());
        effectFrame2.setTimings(effectFrame.getTimings());
        effectFrame2.setRenderStage(effectFrame.getRenderStage());
        // keepSource with enabled sets the source as parent; keepSource with disabled attaches
        // neither a parent nor face rectangles.
        if (this.keepSource) {
            if (this.enabled.get()) {
                effectFrame2.setParentFrame(effectFrame);
            }
        } else {
            effectFrame2.setFaceRects(effectFrame.getFaceRects());
        }
        return effectFrame2;
    }

    /**
     * Builds all GL state for rotation i and an i2 x i3 target, and does nothing if already
     * initialized; apply calls release first. If the program fails, it returns with initialized
     * still false and creates no buffers or textures.
     */
    private void initialize(int i, int i2, int i3, boolean z) {
        if (!this.initialized) {
            this.program = GlProgramFactory.createProgram(VERTEX_SHADER, "precision highp float;\nvarying highp vec2 textureCoordinate;\nuniform mat3 colorConversion;\nuniform lowp sampler2D samplerY;\nuniform lowp sampler2D samplerUV;\nvoid main()\n{\nmediump vec3 yuv;\nlowp    vec3 rgb;\nyuv.x = (texture2D(samplerY, textureCoordinate).r);\nyuv.y = (texture2D(samplerUV, textureCoordinate).a - 0.5);\nyuv.z = (texture2D(samplerUV, textureCoordinate).r - 0.5);\nrgb = colorConversion * yuv;\ngl_FragColor = vec4(rgb, 1.0);\n}");
            int i4 = this.program;
            if (i4 != 0) {
                GLES20.glUseProgram(i4);
                this.positionLocation = GLES20.glGetAttribLocation(this.program, "a_position");
                this.texCoordLocation = GLES20.glGetAttribLocation(this.program, "a_texCoord");
                this.colorConversionLocation = GLES20.glGetUniformLocation(this.program, "colorConversion");
                this.samplerYLocation = GLES20.glGetUniformLocation(this.program, "samplerY");
                this.samplerUVLocation = GLES20.glGetUniformLocation(this.program, "samplerUV");
                GLES20.glUniform1i(this.samplerYLocation, 0);
                GLES20.glUniform1i(this.samplerUVLocation, 1);
                GLES20.glEnableVertexAttribArray(this.samplerYLocation);
                GLES20.glEnableVertexAttribArray(this.samplerUVLocation);
                GLES20.glUseProgram(0);
                float[] texCoords = GlGeometry.getTexCoords(i);
                // Copy of the rotation's texture coordinates with every second (t) component
                // flipped by invertFlag, giving the mirrored variant used when apply gets z true.
                float[] fArr = {texCoords[0], invertFlag(texCoords[1]), texCoords[2], invertFlag(texCoords[3]), texCoords[4], invertFlag(texCoords[5]), texCoords[6], invertFlag(texCoords[7])};
                // Rotation 270 takes a different set of position coordinates from GlGeometry.
                // Buffers are direct and in native byte order, as glVertexAttribPointer requires
                // for client-side arrays.
                this.positionBuffer = ByteBuffer.allocateDirect(GlGeometry.getPositionCoords(i == 270).length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer().put(GlGeometry.getPositionCoords(i == 270));
                this.positionBuffer.position(0);
                this.texCoordBuffer = ByteBuffer.allocateDirect(GlGeometry.getTexCoords(i).length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer().put(GlGeometry.getTexCoords(i));
                this.texCoordBuffer.position(0);
                this.flippedTexCoordBuffer = ByteBuffer.allocateDirect(GlGeometry.getTexCoords(i).length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer().put(fArr);
                this.flippedTexCoordBuffer.position(0);
                this.colorMatrixBuffer = ByteBuffer.allocateDirect(GlGeometry.COLOR_CONVERSION_MATRIX.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer().put(GlGeometry.COLOR_CONVERSION_MATRIX);
                this.colorMatrixBuffer.position(0);
                GLES20.glGenFramebuffers(1, this.framebuffers, 0);
                GLES20.glGenTextures(1, this.outputTextures, 0);
                GLES20.glBindTexture(3553, this.outputTextures[0]);
                // Allocates empty RGBA byte storage at the output size, with linear filtering and
                // clamp-to-edge wrapping. It then attaches the texture as the framebuffer's colour
                // attachment.
                GLES20.glTexImage2D(3553, 0, 6408, i2, i3, 0, 6408, 5121, null);
                GLES20.glTexParameterf(3553, 10240, 9729.0f);
                GLES20.glTexParameterf(3553, 10241, 9729.0f);
                GLES20.glTexParameterf(3553, 10242, 33071.0f);
                GLES20.glTexParameterf(3553, 10243, 33071.0f);
                GLES20.glBindFramebuffer(36160, this.framebuffers[0]);
                GLES20.glFramebufferTexture2D(36160, 36064, 3553, this.outputTextures[0], 0);
                GLES20.glBindTexture(3553, 0);
                GLES20.glBindFramebuffer(36160, 0);
                this.initialized = true;
            }
        }
    }

    // Flips a 0/1 texture coordinate
    private float invertFlag(float f) {
        // Anything other than exactly 0 maps to 0, so only coordinates of 0 and 1 flip as
        // expected.
        if (f == 0.0f) {
            return 1.0f;
        }
        return 0.0f;
    }

    /**
     * Frees the program, textures and framebuffer and zeroes the tracked size and rotation, so the
     * next apply rebuilds. It does nothing when not initialized and must run where the owning
     * context is current.
     */
    public void release() {
        if (this.initialized) {
            GLES20.glDeleteProgram(this.program);
            int[] iArr = {this.textureY, this.textureUV};
            GLES20.glDeleteTextures(2, iArr, 0);
            int[] iArr2 = this.outputTextures;
            GLES20.glDeleteTextures(iArr2.length, iArr2, 0);
            int[] iArr3 = this.framebuffers;
            GLES20.glDeleteFramebuffers(iArr3.length, iArr3, 0);
            this.textureY = -1;
            this.textureUV = -1;
            this.lastWidth = 0;
            this.lastHeight = 0;
            this.lastRotation = 0;
            this.initialized = false;
        }
    }
}
