/*
 * Draws an ordinary 2D texture as a four-vertex quad into whatever framebuffer is bound. The call
 * order is: construct, init with a GL context current, then onDraw for each frame.
 */
package com.valdanor.pdd_av_fundation.pddplayer.render.program;

import android.opengl.GLES20;

import com.valdanor.pdd_av_fundation.pddplayer.texture.GlErrorChecker;
import com.valdanor.pdd_av_fundation.pddplayer.texture.TextureUtil;
import com.valdanor.pdd_av_fundation.pddplayer.util.PlayerLogger;

import java.nio.FloatBuffer;

public class ImageRenderer extends BaseProgram {
  private String logTag = "" + this.hashCode();

  public ImageRenderer() {
    // Unlike the external-texture renderer, this matrix transforms positions and leaves texture
    // coordinates unchanged, so it moves or scales the quad itself.
    vertexShaderSource =
        "uniform mat4 transformMatrix;\n" +
        "attribute vec4 position;\n" +
        "attribute vec4 inputTextureCoordinate;\n" +
        "varying vec2 textureCoordinate;\n" +
        "void main() {\n" +
        "    gl_Position = transformMatrix * position;\n" +
        "    textureCoordinate = inputTextureCoordinate.xy;\n" +
        "}";

    fragmentShaderSource =
        "precision mediump float;\n" +
        "varying vec2 textureCoordinate;\n" +
        "uniform sampler2D inputImageTexture;\n" +
        "void main() {\n" +
        "    gl_FragColor = texture2D(inputImageTexture, textureCoordinate);\n" +
        "}";
  }

  /**
   * The handle names must match the shader sources; no GL error checks run here.
   */
  public void init() {
    program = createProgram(vertexShaderSource, fragmentShaderSource);

    positionHandle = GLES20.glGetAttribLocation(program, "position");
    textureUniformHandle = GLES20.glGetUniformLocation(program, "inputImageTexture");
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
      PlayerLogger.e("ImageProgram", logTag, "onDraw fail textureId is invalid");
      return;
    }

    GLES20.glUseProgram(program);
    // Errors in this method go only to GlErrorChecker.checkGlError and are not stored in glError,
    // so getGlError doesn't reflect this draw.
    GlErrorChecker.checkGlError("ImageProgram", "glUseProgram");

    // The buffer is rewound because the attribute pointer reads from its current position; 2
    // floats per vertex times 4 vertices needs at least 8 floats in each buffer.
    vertexBuffer.position(0);
    GLES20.glEnableVertexAttribArray(positionHandle);
    GLES20.glVertexAttribPointer(positionHandle, 2, GLES20.GL_FLOAT, false, 0, vertexBuffer);
    GlErrorChecker.checkGlError("ImageProgram", "glAttribPosition");

    textureBuffer.position(0);
    GLES20.glEnableVertexAttribArray(textureCoordHandle);
    GLES20.glVertexAttribPointer(textureCoordHandle, 2, GLES20.GL_FLOAT, false, 0, textureBuffer);
    GlErrorChecker.checkGlError("ImageProgram", "glAttribTextureCoordinate");

    GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
    // The GL_TEXTURE_2D target matches the sampler2D uniform, which is set to unit 0.
    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
    GLES20.glUniform1i(textureUniformHandle, 0);
    GlErrorChecker.checkGlError("ImageProgram", "glBindTexture");

    // Takes 16 floats, column-major, which the vertex shader applies to positions.
    GLES20.glUniformMatrix4fv(mvpMatrixHandle, 1, false, mvpMatrix, 0);

    GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
    GlErrorChecker.checkGlError("ImageProgram", "glDrawArrays");

    GLES20.glDisableVertexAttribArray(positionHandle);
    GLES20.glDisableVertexAttribArray(textureCoordHandle);
    // Leaves no texture bound and no arrays enabled for the next program.
    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
    GlErrorChecker.checkGlError("ImageProgram", "glAfterDraw");
  }
}
