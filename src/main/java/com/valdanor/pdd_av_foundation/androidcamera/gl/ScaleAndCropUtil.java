/*
 * Computes vertex and texture coordinates that fit an image onto a surface at one of four display
 * rotations. With crop enabled, the full-screen quad is kept and the texture coordinates are inset
 * to cut off the image's extra length. Without crop, the texture covers the whole image and the
 * quad shrinks along one axis. Each setter recomputes only when its value changes, rewriting the
 * same two direct buffers in place.
 */
package com.valdanor.pdd_av_foundation.androidcamera.gl;

import com.valdanor.logger.Logger2;
import com.valdanor.pdd_av_foundation.pdd_media_core.PDDMCEffect.gl.util.TextureCoords;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class ScaleAndCropUtil {
    private final float[] vertexCoords = {
            // X, Y
            -1.0f, -1.0f,
            1.0f, -1.0f,
            -1.0f, 1.0f,
            1.0f, 1.0f
    };

    // camera坐标系是y轴朝上，x轴朝右，图片坐标系是y轴朝下，x轴朝右.
    static float[][] texCoordsRotated = new float[][]{
            {0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 1.0f, 1.0f, 1.0f},
            {1.0f, 0.0f, 1.0f, 1.0f, 0.0f, 0.0f, 0.0f, 1.0f},
            {1.0f, 1.0f, 0.0f, 1.0f, 1.0f, 0.0f, 0.0f, 0.0f},
            {0.0f, 1.0f, 0.0f, 0.0f, 1.0f, 1.0f, 1.0f, 0.0f},
    };

    // camera坐标系是y轴朝上，x轴朝右，图片坐标系是y轴朝下，x轴朝右.
    static float[][] texCoordsRotatedMirrored = new float[][]{
            {0.0f, 1.0f, 1.0f, 1.0f, 0.0f, 0.0f, 1.0f, 0.0f},
            {0.0f, 0.0f, 0.0f, 1.0f, 1.0f, 0.0f, 1.0f, 1.0f},
            {1.0f, 0.0f, 0.0f, 0.0f, 1.0f, 1.0f, 0.0f, 1.0f},
            {1.0f, 1.0f, 1.0f, 0.0f, 0.0f, 1.0f, 0.0f, 0.0f},
    };

    // 输入图片
    private int imageWidth = 1080;
    private int imageHeight = 1920;
    // surface
    private int surfaceWidth;
    private int surfaceHeight;
    // 显示旋转，初始为0，作为旋转坐标表的下标（0-3）
    private int displayRotation = 0;
    // 是否裁剪：裁剪时调整纹理坐标，不裁剪时缩放顶点坐标
    private boolean cropEnabled = true;
    // 与mirrored比较，决定纹理坐标是否上下翻转
    private boolean previousMirror;
    // 当前是否镜像
    private boolean mirrored;

    /**
     * The constructor fills the vertex buffer; the texture buffer stays empty until a recompute
     * runs with valid sizes.
     */
    private FloatBuffer vertexBuffer =
            ByteBuffer.allocateDirect(vertexCoords.length * 4)
                    .order(ByteOrder.nativeOrder())
                    .asFloatBuffer();
    private FloatBuffer texCoordBuffer = ByteBuffer.allocateDirect(TextureCoords.BASE_TEXTURE_COORDS.length * 4)
            .order(ByteOrder.nativeOrder())
            .asFloatBuffer();

    public ScaleAndCropUtil(boolean cropEnabled, boolean mirrored) {
        vertexBuffer.put(vertexCoords).position(0);
        this.cropEnabled = cropEnabled;
        this.mirrored = mirrored;
    }

    public FloatBuffer getVertexBuffer() {
        return vertexBuffer;
    }

    public FloatBuffer getTexCoordBuffer() {
        return texCoordBuffer;
    }

    public void setImageSize(int imageWidth, int imageHeight) {
        if (this.imageWidth != imageWidth || this.imageHeight != imageHeight) {
            this.imageWidth = imageWidth;
            this.imageHeight = imageHeight;
            updateCoordBuffers();
        }
    }

    public void setSurfaceSize(int surfaceWidth, int surfaceHeight) {
        if (this.surfaceWidth != surfaceWidth || this.surfaceHeight != surfaceHeight) {
            this.surfaceWidth = surfaceWidth;
            this.surfaceHeight = surfaceHeight;
            updateCoordBuffers();
        }
    }

    /**
     * The non-crop path uses rotation as an index into four-row tables, so values outside 0 to 3
     * throw there; the crop path treats any value other than 0, 1 and 2 like 3.
     */
    public void setDisplayRotation(int rotation) {
        if (this.displayRotation != rotation) {
            Logger2.info("ScaleAndCropUtil", "setDisplayRotation:" + rotation);
            this.displayRotation = rotation;
            updateCoordBuffers();
        }
    }

    private void updateCoordBuffers() {
        // Surface sizes start at 0, so nothing is computed until setSurfaceSize gives positive
        // values; on this early return the buffers keep their earlier contents.
        if (imageWidth <= 0 || imageHeight <= 0 || surfaceWidth <= 0 || surfaceHeight <= 0) {
            Logger2.warn("ScaleAndCropUtil", "genCoordBuffer: invalid params: imageWidth=" + imageWidth
                    + ", imageHeight=" + imageHeight + ", surfaceWidth=" + surfaceWidth + ", surfaceHeight=" + surfaceHeight);
            return;
        }
        Logger2.debug("ScaleAndCropUtil", "genCoordBuffer displayRotation: " + displayRotation + " crop " + cropEnabled);
        Logger2.debug("ScaleAndCropUtil", "genCoordBuffer: imageWidth=" + imageWidth
                + ", imageHeight=" + imageHeight + ", surfaceWidth=" + surfaceWidth + ", surfaceHeight=" + surfaceHeight);

        int tempD;
        int tempW = imageWidth;
        int tempH = imageHeight;
        // For rotations 0 and 2, tempRatio becomes imageHeight/imageWidth; for 1 and 3 it is
        // imageWidth/imageHeight. ratio compares it with surfaceHeight/surfaceWidth, and a ratio
        // above 1 means the surface is relatively taller.
        boolean swap = displayRotation % 2 != 0;
        if (!swap) {
            tempD = tempW;
            tempW = tempH;
            tempH = tempD;
        }
        float tempRatio = (float) tempW / tempH + 0f;
        float surfaceRatio = (float) surfaceHeight / surfaceWidth + 0f;
        vertexBuffer.position(0);
        texCoordBuffer.position(0);
        // Example: a 1080x1920 image at rotation 0 gives tempRatio 1920/1080 ≈ 1.778, and a
        // 1080x2160 surface gives surfaceRatio 2, so ratio ≈ 1.125.
        float ratio = surfaceRatio / tempRatio;
        Logger2.debug("ScaleAndCropUtil", "ratio: " + ratio);
        // previousMirror is never assigned in this class, so this is true exactly when mirrored is
        // true.
        boolean mirrorUpdated = mirrored != previousMirror;
        if (!cropEnabled) {
            float[] coordBufferData = new float[8];
            // For a relatively taller surface, y is divided by ratio, so with ratio 1.125 the quad
            // spans y ±0.889 and the full x range. Otherwise x is multiplied by ratio and y is
            // kept.
            if (ratio > 1) {
                coordBufferData[1] = vertexCoords[1] / ratio;
                coordBufferData[3] = vertexCoords[3] / ratio;
                coordBufferData[5] = vertexCoords[5] / ratio;
                coordBufferData[7] = vertexCoords[7] / ratio;

                coordBufferData[0] = vertexCoords[0];
                coordBufferData[2] = vertexCoords[2];
                coordBufferData[4] = vertexCoords[4];
                coordBufferData[6] = vertexCoords[6];
            } else {
                coordBufferData[0] = vertexCoords[0] * ratio;
                coordBufferData[2] = vertexCoords[2] * ratio;
                coordBufferData[4] = vertexCoords[4] * ratio;
                coordBufferData[6] = vertexCoords[6] * ratio;

                coordBufferData[1] = vertexCoords[1];
                coordBufferData[3] = vertexCoords[3];
                coordBufferData[5] = vertexCoords[5];
                coordBufferData[7] = vertexCoords[7];
            }
            vertexBuffer.put(coordBufferData).position(0);
            // Uses the unmirrored table when mirrorUpdated is true and the mirrored table
            // otherwise, indexed by rotation.
            texCoordBuffer.put(mirrorUpdated ? texCoordsRotated[displayRotation]
                    : texCoordsRotatedMirrored[displayRotation]).position(0);
        } else {
            float left = 0, top = 0, right = 0, bottom = 0;
            // With ratio 1.125 at rotation 0, left = (1 - 1/1.125)/2 ≈ 0.056 and right ≈ 0.944,
            // trimming that much from each end of the texture's first axis. For a ratio below 1
            // the inset moves to top, so ratio 0.833 gives top ≈ 0.083. Odd rotations put the
            // inset on the other axis.
            if (ratio > 1) {
                if (!swap) {
                    left = (1 - 1 / ratio) / 2;
                    top = 0;
                } else {
                    left = 0;
                    top = (1 - 1 / ratio) / 2;
                }
            } else {
                if (!swap) {
                    left = 0;
                    top = (1 - ratio) / 2;
                } else {
                    left = (1 - ratio) / 2;
                    top = 0;
                }
            }
            right = 1 - left;
            // Flip the vertical texture coordinate unless the mirror state changed
            if (!mirrorUpdated) {
                top = 1 - top;
            }
            bottom = 1 - top;
            // Each rotation case reorders the same four corners by one quarter turn against the
            // fixed vertex order of vertexCoords.
            if (displayRotation == 0) {
                final float[] textureCoords =
                        new float[]{
                                left, top,
                                right, top,
                                left, bottom,
                                right, bottom
                        };
                texCoordBuffer.put(textureCoords).position(0);
            } else if (displayRotation == 1) {
                final float[] textureCoords =
                        new float[]{
                                left, bottom,
                                left, top,
                                right, bottom,
                                right, top
                        };
                texCoordBuffer.put(textureCoords).position(0);
            } else if (displayRotation == 2) {
                final float[] textureCoords =
                        new float[]{
                                right, bottom,
                                left, bottom,
                                right, top,
                                left, top
                        };
                texCoordBuffer.put(textureCoords).position(0);
            } else {
                final float[] textureCoords =
                        new float[]{
                                right, top,
                                right, bottom,
                                left, top,
                                left, bottom
                        };
                texCoordBuffer.put(textureCoords).position(0);
            }
        }
    }
}
