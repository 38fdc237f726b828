package com.valdanor.pdd_av_fundation.pddplayer.texture;

import android.opengl.Matrix;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Places a video frame in the view: the quad's vertices for the scale mode (1 fits the frame
 * inside the view, other values fill it and crop), the texture coordinates for the rotation, and
 * the optional zoom band (the frame kept between a top and a bottom margin) or a fixed render
 * height from the top. Setters only store; update() recomputes the buffers.
 */
public class ZoomTransformer {
    private static final float[] FULL_VERTEX = {-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f};
    private static final float[] TEXTURE_0 = {0f, 0f, 1f, 0f, 0f, 1f, 1f, 1f};
    private static final float[] TEXTURE_90 = {1f, 0f, 1f, 1f, 0f, 0f, 0f, 1f};
    private static final float[] TEXTURE_180 = {1f, 1f, 0f, 1f, 1f, 0f, 0f, 0f};
    private static final float[] TEXTURE_270 = {0f, 1f, 0f, 0f, 1f, 1f, 1f, 0f};

    private int inputWidth;
    private int inputHeight;
    private int viewWidth;
    private int viewHeight;
    private int rotation;
    private int scaleMode;
    private boolean zoomEnabled;
    private int zoomTop;
    private int zoomBottom;
    private int renderHeightFromTop;

    private final FloatBuffer vertexBuffer = newBuffer(FULL_VERTEX);
    private final FloatBuffer texCoordBuffer = newBuffer(TEXTURE_0);
    private final FloatBuffer fullVertexBuffer = newBuffer(FULL_VERTEX);
    private final FloatBuffer fullTexCoordBuffer = newBuffer(TEXTURE_0);

    /** 0, 90, 180 and 270 degrees (any multiple of 90, negative too) as 0 to 3. */
    public static int toRotationIndex(int degree) {
        return ((degree % 360 + 360) % 360) / 90;
    }

    /** Mirrors a 4x4 matrix vertically, for images whose rows run top down. */
    public static void flipVertical(float[] matrix) {
        Matrix.scaleM(matrix, 0, 1f, -1f, 1f);
    }

    public void setInputSize(int width, int height) {
        inputWidth = width;
        inputHeight = height;
    }

    public void setViewSize(int width, int height) {
        viewWidth = width;
        viewHeight = height;
    }

    public void setRotation(int degree) {
        rotation = degree;
    }

    public void setScaleMode(int mode) {
        scaleMode = mode;
    }

    public void setZoomEnabled(boolean enabled) {
        zoomEnabled = enabled;
    }

    public void setZoomHeight(int top, int bottom) {
        zoomTop = top;
        zoomBottom = bottom;
    }

    public void setRenderHeightFromTop(int height) {
        renderHeightFromTop = height;
    }

    public void update() {
        int index = toRotationIndex(rotation);
        float[] tex = index == 1 ? TEXTURE_90 : index == 2 ? TEXTURE_180 : index == 3 ? TEXTURE_270 : TEXTURE_0;
        put(texCoordBuffer, tex);
        if (inputWidth <= 0 || inputHeight <= 0 || viewWidth <= 0 || viewHeight <= 0) {
            put(vertexBuffer, FULL_VERTEX);
            return;
        }
        // The frame as it shows once rotated.
        float frameW = (index % 2 == 1) ? inputHeight : inputWidth;
        float frameH = (index % 2 == 1) ? inputWidth : inputHeight;

        // The area of the view the frame goes into, in pixels from the top.
        float areaTop = 0f;
        float areaHeight = viewHeight;
        if (zoomEnabled && zoomTop + zoomBottom < viewHeight) {
            areaTop = zoomTop;
            areaHeight = viewHeight - zoomTop - zoomBottom;
        } else if (renderHeightFromTop > 0 && renderHeightFromTop < viewHeight) {
            areaHeight = renderHeightFromTop;
        }

        float fit = Math.min(viewWidth / frameW, areaHeight / frameH);
        float fill = Math.max(viewWidth / frameW, areaHeight / frameH);
        float scale = scaleMode == 1 ? fit : fill;
        float w = frameW * scale;
        float h = frameH * scale;
        float centerY = areaTop + areaHeight / 2f;

        float left = -w / viewWidth;
        float right = w / viewWidth;
        float top = 1f - 2f * (centerY - h / 2f) / viewHeight;
        float bottom = 1f - 2f * (centerY + h / 2f) / viewHeight;
        put(vertexBuffer, new float[]{left, bottom, right, bottom, left, top, right, top});
    }

    public FloatBuffer getVertexBuffer() {
        return vertexBuffer;
    }

    public FloatBuffer getTexCoordBuffer() {
        return texCoordBuffer;
    }

    public FloatBuffer getFullVertexBuffer() {
        return fullVertexBuffer;
    }

    public FloatBuffer getFullTexCoordBuffer() {
        return fullTexCoordBuffer;
    }

    private static FloatBuffer newBuffer(float[] values) {
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        put(buffer, values);
        return buffer;
    }

    private static void put(FloatBuffer buffer, float[] values) {
        buffer.clear();
        buffer.put(values);
        buffer.position(0);
    }
}
