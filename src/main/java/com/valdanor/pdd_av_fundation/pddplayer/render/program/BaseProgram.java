/*
 * Shared base for the player's OpenGL ES 2.0 shader programs. Subclasses set the two shader source
 * strings in their constructors, then call createProgram, which compiles each stage with
 * compileShader and links them. The handles are stored in the protected fields. Each GL step can
 * be passed through checkGlError, which keeps an error code in glError for getGlError to return.
 */
package com.valdanor.pdd_av_fundation.pddplayer.render.program;

import android.opengl.GLES20;

import com.media.tronplayer.util.InnerPlayerGreyUtil;
import com.valdanor.pdd_av_fundation.pddplayer.texture.GlErrorChecker;
import com.valdanor.pdd_av_fundation.pddplayer.util.PlayerLogger;

public abstract class BaseProgram {

  protected String vertexShaderSource;
  protected String fragmentShaderSource;

  /**
   * Linked program handle, or 0 when createProgram failed; the four handles below are locations
   * that subclasses look up in it.
   */
  protected int program;
  protected int textureUniformHandle;
  protected int textureCoordHandle;
  protected int positionHandle;
  protected int mvpMatrixHandle;

  protected boolean initialized;
  private String logTag = "" + this.hashCode();
  /**
   * 0 means no error recorded yet; once it is nonzero, checkGlError stops querying, so later
   * errors don't overwrite it.
   */
  protected int glError;

  public void clear() {
    GLES20.glClearColor(0, 0, 0, 0);
    GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
  }

  /**
   * Returns the linked program handle, or 0 if either shader fails to compile or the link fails;
   * the caller gets no exception, only the 0 and a debug log.
   */
  protected int createProgram(String vertexSource, String fragmentSource) {
    final int[] status = new int[1];
    int vertexShader = compileShader(vertexSource, GLES20.GL_VERTEX_SHADER);
    if (vertexShader == 0) {
      PlayerLogger.d("BaseProgram", logTag, "Vertex Shader Failed");
      return 0;
    }
    int fragmentShader = compileShader(fragmentSource, GLES20.GL_FRAGMENT_SHADER);
    if (fragmentShader == 0) {
      PlayerLogger.d("BaseProgram", logTag, "Fragment Shader Failed");
      return 0;
    }
    int program = GLES20.glCreateProgram();
    GLES20.glAttachShader(program, vertexShader);
    GLES20.glAttachShader(program, fragmentShader);
    checkGlError("BaseProgram", "glAttachShader");
    GLES20.glLinkProgram(program);
    checkGlError("BaseProgram", "glLinkProgram");

    GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
    checkGlError("BaseProgram", "glGetProgramiv");
    // GL_LINK_STATUS is GL_TRUE (1) on success, so any value not above 0 counts as a failed link.
    if (status[0] <= 0) {
      PlayerLogger.d("BaseProgram", logTag, "Linking Failed");
      return 0;
    }
    // The linked program keeps the compiled code, so the shader objects are flagged for deletion
    // here.
    GLES20.glDeleteShader(vertexShader);
    GLES20.glDeleteShader(fragmentShader);
    return program;
  }

  protected int compileShader(String shader, int shaderType) {
    final int[] compileStatus = new int[1];
    int shaderHandle = GLES20.glCreateShader(shaderType);
    GLES20.glShaderSource(shaderHandle, shader);
    checkGlError("BaseProgram", "glShaderSource");
    GLES20.glCompileShader(shaderHandle);
    checkGlError("BaseProgram", "glCompileShader");

    GLES20.glGetShaderiv(shaderHandle, GLES20.GL_COMPILE_STATUS, compileStatus, 0);
    checkGlError("BaseProgram", "glGetShaderiv");
    // A status of 0 means compilation failed; the driver's info log is appended to show the shader
    // error.
    if (compileStatus[0] == 0) {
      PlayerLogger.d("BaseProgram", logTag,
          "failed Compilation" + "\n" + GLES20.glGetShaderInfoLog(shaderHandle));
      return 0;
    }
    return shaderHandle;
  }

  // Records only the first GL error seen while error reporting is enabled.
  public void checkGlError(String step, String op) {
    if (InnerPlayerGreyUtil.REPORT_GL_ERROR) {
      if (this.glError == 0) {
        this.glError = GlErrorChecker.checkGlErrorCode(step, op);
      }
    }
  }

  public int getGlError() {
    return this.glError;
  }
}
