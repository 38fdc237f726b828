/*
 * Draws a texture onto the current surface through ScaleAndCropFilter. setSize sets both the GL
 * viewport and the filter's surface size, and setInputTexture only sets the display rotation.
 * drawFrame sets the source image size on every call, so the source size may change between
 * frames. The viewport is 0x0 until setSize is called.
 */
package com.valdanor.pdd_av_foundation.androidcamera.render;

import android.opengl.GLES20;

import com.valdanor.pdd_av_foundation.androidcamera.gl.ScaleAndCropFilter;

/**
 * 以opengl将纹理绘制到surface上
 */
public class FrameRenderer {
    private int viewportWidth;
    private int viewportHeight;
    private ScaleAndCropFilter glFilter = new ScaleAndCropFilter();

    /**
     * 设置显示旋转角
     *
     * @param rotation 旋转角
     */
    public void setInputTexture(int rotation) {
        glFilter.setDisplayRotation(rotation);
    }

    public void setSize(int width, int height) {
        this.viewportWidth = width;
        this.viewportHeight = height;
        glFilter.setSurfaceSize(width, height);
    }

    public void drawFrame(int texture, int srcWidth, int srcHeight) {
        glFilter.onAttach();
        glFilter.setImageSize(srcWidth, srcHeight);
        GLES20.glViewport(0, 0, viewportWidth, viewportHeight);
        glFilter.drawTexture(texture);
    }
}
