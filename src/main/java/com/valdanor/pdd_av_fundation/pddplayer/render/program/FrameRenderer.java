/*
 * Draws an external OES texture as a four-vertex quad, either into whatever framebuffer is bound
 * (onDraw) or into an offscreen framebuffer whose texture is returned (renderToTexture). The calls
 * run in this order, with a GL context current: construct, init, prepareFramebuffer with the
 * target size, renderToTexture for each frame, then releaseBuffers. bufferWidth/bufferHeight
 * remember the allocated size to detect changes, while imageWidth/imageHeight set the viewport.
 */
package com.valdanor.pdd_av_fundation.pddplayer.render.program;

import com.valdanor.pdd_av_fundation.pddplayer.texture.FrameBufferUtil;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import com.media.tronplayer.util.InnerPlayerGreyUtil;
import com.valdanor.pdd_av_foundation.pdd_media_core.PDDMCEffect.opengl.util.GlProgramFactory;
import com.valdanor.pdd_av_fundation.pddplayer.texture.GlErrorChecker;
import com.valdanor.pdd_av_fundation.pddplayer.texture.TextureUtil;
import com.valdanor.pdd_av_fundation.pddplayer.util.PlayerLogger;

import java.nio.FloatBuffer;

public class FrameRenderer extends BaseProgram {
  private String logTag2 = "" + this.hashCode();

  /**
   * One-element arrays holding the offscreen framebuffer and its color texture; null when nothing
   * is allocated.
   */
  protected int[] framebufferIds;
  protected int[] textureIds;
  protected int imageWidth = -1;
  protected int imageHeight = -1;
  private int bufferWidth = -1;
  private int bufferHeight = -1;

  public FrameRenderer() {
    // The matrix transforms texture coordinates, not positions, so positions pass through in clip
    // space and the matrix only remaps where the texture is sampled.
    vertexShaderSource =
        "uniform mat4 transformMatrix;\n" +
        "attribute vec4 position;\n" +
        "attribute vec4 inputTextureCoordinate;\n" +
        "varying vec2 textureCoordinate;\n" +
        "void main() {\n" +
        "    gl_Position = position;\n" +
        "    textureCoordinate = (transformMatrix * inputTextureCoordinate).xy;\n" +
        "}";

    // The flag is read once at construction and picks mediump or highp precision; both shaders
    // sample the texture the same way.
    if (InnerPlayerGreyUtil.isABWithMemCache("ab_enable_mediump_shader_6390", false)) {
      fragmentShaderSource =
          "#extension GL_OES_EGL_image_external : require\n" +
          "precision mediump float;\n" +
          "varying vec2 textureCoordinate;\n" +
          "uniform samplerExternalOES inputImageTexture;\n" +
          "void main() {\n" +
          "    gl_FragColor = texture2D(inputImageTexture, textureCoordinate);\n" +
          "}\n";
    } else {
      fragmentShaderSource =
          "#extension GL_OES_EGL_image_external : require\n" +
          "precision highp float;\n" +
          "varying highp vec2 textureCoordinate;\n" +
          "uniform samplerExternalOES inputImageTexture;\n" +
          "void main() {\n" +
          "    gl_FragColor = texture2D(inputImageTexture, textureCoordinate);\n" +
          "}\n";
    }
  }

  /**
   * The names looked up here must match the shader source above, or the location comes back as -1.
   */
  public void init() {
    program = createProgram(vertexShaderSource, fragmentShaderSource);

    positionHandle = GLES20.glGetAttribLocation(program, "position");
    checkGlError("SurfaceTextureFilter", "glGetAttribLocation");
    textureUniformHandle = GLES20.glGetUniformLocation(program, "inputImageTexture");
    checkGlError("SurfaceTextureFilter", "glGetUniformLocation");
    textureCoordHandle = GLES20.glGetAttribLocation(program, "inputTextureCoordinate");
    mvpMatrixHandle = GLES20.glGetUniformLocation(program, "transformMatrix");

    initialized = true;
  }

  public void onDraw(final int textureId, final FloatBuffer vertexBuffer,
      final FloatBuffer textureBuffer, final float[] mvpMatrix) {
    if (!initialized) {
      return;
    }
    if (!TextureUtil.isTexture(textureId)) {
      PlayerLogger.e("SurfaceTextureFilter", logTag2, "onDraw fail textureId is invalid");
      return;
    }
    GLES20.glUseProgram(program);

    // With reporting on, only the first error is kept in glError; with it off, errors go to
    // GlErrorChecker.checkGlError and are not stored. The same pattern follows each step below.
    if (InnerPlayerGreyUtil.REPORT_GL_ERROR) {
      if (this.glError == 0) {
        this.glError = GlErrorChecker.checkGlErrorCode("SurfaceTextureFilter", "glUseProgram");
      }
    } else {
      GlErrorChecker.checkGlError("SurfaceTextureFilter", "glUseProgram");
    }

    // The buffer is rewound because the pointer reads from its current position; 2 floats per
    // vertex times 4 vertices needs at least 8 floats.
    vertexBuffer.position(0);
    GLES20.glVertexAttribPointer(positionHandle, 2, GLES20.GL_FLOAT, false, 0, vertexBuffer);
    GLES20.glEnableVertexAttribArray(positionHandle);
    if (InnerPlayerGreyUtil.REPORT_GL_ERROR) {
      if (this.glError == 0) {
        this.glError = GlErrorChecker.checkGlErrorCode("SurfaceTextureFilter",
            "glAttribPosition");
      }
    } else {
      GlErrorChecker.checkGlError("SurfaceTextureFilter", "glAttribPosition");
    }

    textureBuffer.position(0);
    GLES20.glVertexAttribPointer(textureCoordHandle, 2, GLES20.GL_FLOAT, false, 0, textureBuffer);
    GLES20.glEnableVertexAttribArray(textureCoordHandle);
    if (InnerPlayerGreyUtil.REPORT_GL_ERROR) {
      if (this.glError == 0) {
        this.glError = GlErrorChecker.checkGlErrorCode("SurfaceTextureFilter",
            "glAttribTextureCoordinate");
      }
    } else {
      GlErrorChecker.checkGlError("SurfaceTextureFilter", "glAttribTextureCoordinate");
    }

    // The texture is bound on unit 0 and the sampler is pointed at unit 0; the external target
    // matches the samplerExternalOES uniform.
    GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
    GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);
    GLES20.glUniform1i(textureUniformHandle, 0);
    if (InnerPlayerGreyUtil.REPORT_GL_ERROR) {
      if (this.glError == 0) {
        this.glError = GlErrorChecker.checkGlErrorCode("SurfaceTextureFilter", "glBindTexture");
      }
    } else {
      GlErrorChecker.checkGlError("SurfaceTextureFilter", "glBindTexture");
    }

    // This is set after glUseProgram because uniforms apply to the program in use; it takes 16
    // floats, column-major, with no transpose.
    GLES20.glUniformMatrix4fv(mvpMatrixHandle, 1, false, mvpMatrix, 0);

    GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
    if (InnerPlayerGreyUtil.REPORT_GL_ERROR) {
      if (this.glError == 0) {
        this.glError = GlErrorChecker.checkGlErrorCode("SurfaceTextureFilter", "glDrawArrays");
      }
    } else {
      GlErrorChecker.checkGlError("SurfaceTextureFilter", "glDrawArrays");
    }

    // Disables the arrays and unbinds the texture so later passes with other programs don't
    // inherit this state.
    GLES20.glDisableVertexAttribArray(positionHandle);
    GLES20.glDisableVertexAttribArray(textureCoordHandle);

    GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0);
    if (InnerPlayerGreyUtil.REPORT_GL_ERROR) {
      if (this.glError == 0) {
        this.glError = GlErrorChecker.checkGlErrorCode("SurfaceTextureFilter", "glAfterDraw");
      }
    } else {
      GlErrorChecker.checkGlError("SurfaceTextureFilter", "glAfterDraw");
    }
  }

  // Draws into the offscreen framebuffer and returns its texture; without one, returns the input texture.
  public int renderToTexture(int textureId, FloatBuffer vertexBuffer, FloatBuffer textureBuffer,
      float[] mvpMatrix) {
    // The input texture comes back unchanged until prepareFramebuffer allocates, and again after
    // releaseBuffers.
    if (framebufferIds == null || framebufferIds.length == 0
        || textureIds == null || textureIds.length == 0) {
      return textureId;
    }

    // setImageSize can change this viewport size without resizing the texture. The viewport stays
    // set after return, so a caller drawing to screen sets its own.
    GLES20.glViewport(0, 0, imageWidth, imageHeight);
    checkGlError("SurfaceTextureFilter", "glViewport");
    GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebufferIds[0]);
    checkGlError("SurfaceTextureFilter", "glBindFramebuffer");

    onDraw(textureId, vertexBuffer, textureBuffer, mvpMatrix);
    GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
    return textureIds[0];
  }

  /**
   * Only records the size used for the viewport. Existing buffers are left as they are.
   */
  public void setImageSize(int width, int height) {
    PlayerLogger.i("SurfaceTextureFilter", logTag2, "setImageSize size: "
        + width + "*" + height);
    imageWidth = width;
    imageHeight = height;
  }

  // Reallocates the framebuffer only when the size changed or none exists yet.
  public void prepareFramebuffer(int width, int height) {
    // Trace: a first call with (1280, 720) sees imageWidth -1, and resetBuffers finds nothing to
    // free, so allocation runs. Repeating (1280, 720) passes every check and does nothing. Calling
    // with (640, 360) differs from bufferWidth, so the buffers are released and recreated at the
    // new size.
    if (imageWidth <= 0 || imageHeight <= 0
        || bufferWidth != width || bufferHeight != height
        || framebufferIds == null) {
      resetBuffers(width, height);
    }
    if (framebufferIds == null) {
      allocateBuffers(width, height);
    }
  }

  /**
   * Resetting every size to -1 makes the next prepareFramebuffer allocate again.
   */
  public void releaseBuffers() {
    if (textureIds != null) {
      GLES20.glDeleteTextures(1, textureIds, 0);
      textureIds = null;
    }
    if (framebufferIds != null) {
      GLES20.glDeleteFramebuffers(1, framebufferIds, 0);
      framebufferIds = null;
    }
    imageWidth = -1;
    imageHeight = -1;
    bufferWidth = -1;
    bufferHeight = -1;
  }

  /**
   * Leaves framebufferIds null so that prepareFramebuffer then allocates at the requested size.
   */
  private void resetBuffers(int width, int height) {
    if (framebufferIds != null) {
      releaseBuffers();
    }
  }

  private void allocateBuffers(int width, int height) {
    if (framebufferIds != null) {
      return;
    }
    imageWidth = width;
    imageHeight = height;
    bufferWidth = width;
    bufferHeight = height;
    framebufferIds = new int[1];
    textureIds = new int[1];
    FrameBufferUtil.createFramebuffer(framebufferIds, textureIds, width, height);
  }
}
