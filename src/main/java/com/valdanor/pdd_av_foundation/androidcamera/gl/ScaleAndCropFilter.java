/*
 * GlFilter that draws a texture using vertex and texture coordinates from a ScaleAndCropUtil set
 * to crop and not mirror. Each setter forwards a size or rotation to the util and re-reads its
 * buffers, and draw passes the latest pair to onDraw.
 */
package com.valdanor.pdd_av_foundation.androidcamera.gl;

import com.valdanor.pdd_av_foundation.pdd_media_core.PDDMCEffect.gl.filter.GlFilter;

import java.nio.FloatBuffer;

public class ScaleAndCropFilter extends GlFilter {
    private ScaleAndCropUtil scaleAndCrop;
    private FloatBuffer vertexBuffer;
    private FloatBuffer texCoordBuffer;

    public ScaleAndCropFilter() {
        scaleAndCrop = new ScaleAndCropUtil(true, false);
    }

    /**
     * Synchronized like draw, so a frame is not drawn while the util rewrites the buffers through
     * this filter. Until a setter runs, both buffer fields are null.
     */
    public synchronized void setImageSize(int imageWidth, int imageHeight) {
        scaleAndCrop.setImageSize(imageWidth, imageHeight);
        vertexBuffer = scaleAndCrop.getVertexBuffer();
        texCoordBuffer = scaleAndCrop.getTexCoordBuffer();
    }

    public synchronized void setSurfaceSize(int surfaceWidth, int surfaceHeight) {
        scaleAndCrop.setSurfaceSize(surfaceWidth, surfaceHeight);
        vertexBuffer = scaleAndCrop.getVertexBuffer();
        texCoordBuffer = scaleAndCrop.getTexCoordBuffer();
    }

    public synchronized void setDisplayRotation(int rotation) {
        scaleAndCrop.setDisplayRotation(rotation);
        vertexBuffer = scaleAndCrop.getVertexBuffer();
        texCoordBuffer = scaleAndCrop.getTexCoordBuffer();
    }

    @Override
    public synchronized void draw(int textureId) {
        super.onDraw(textureId, vertexBuffer, texCoordBuffer);
    }
}
