/*
 * Runs a chain of GlRenderer stages on a frame's texture, then renders the result through a
 * ScaleAndCropFilter at lastWidth x lastHeight. That size comes from inputSize when both of its
 * sides are positive and from the frame's out size otherwise, and the filter is reconfigured only
 * when the size changes. Stages are configured in onSurfaceCreated and detached in
 * onSurfaceDestroyed and stop; destroy releases their tasks. The enabled and bypass flags decide
 * whether the stages run and which vertex data is loaded.
 */
package com.valdanor.pdd_av_foundation.androidcamera.render;

import android.opengl.GLES20;
import android.os.SystemClock;

import com.valdanor.logger.Logger2;
import com.valdanor.pdd_av_foundation.androidcamera.gl.GlRenderer;
import com.valdanor.pdd_av_foundation.androidcamera.gl.ScaleAndCropFilter;
import com.valdanor.pdd_av_foundation.pdd_media_core.PDDMCBase.Resolution;
import com.valdanor.pdd_av_foundation.pdd_media_core.PDDMCEffect.gl.util.TextureCoords;
import com.valdanor.pdd_av_foundation.pdd_media_core.PddFrame.EffectFrame;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;

public class GpuProcess {
    private final String tag = "GpuProcess";
    /**
     * Stages run in insertion order, and each one's output texture feeds the next.
     */
    public List<GlRenderer> processes = new ArrayList<>();
    private final ScaleAndCropFilter frameBuffer = new ScaleAndCropFilter();
    private boolean enabled = true;
    private boolean bypass = false;
    /**
     * A value of -1 means no texture; the texture is deleted and reset when the surface is
     * destroyed.
     */
    private int effectTexture = -1;
    private int lastWidth;
    private int lastHeight;
    private Resolution inputSize;

    private final float[] vertexCoords = new float[]{
            -1.0f, -1.0f,
            1.0f, -1.0f,
            -1.0f, 1.0f,
            1.0f, 1.0f,
    };

    /**
     * These are the same four corners as vertexCoords with y negated. When they are loaded into
     * the vertex buffer, the output is flipped vertically.
     */
    private final float[] textureCoords = new float[]{
            -1.0f, 1.0f,
            1.0f, 1.0f,
            -1.0f, -1.0f,
            1.0f, -1.0f
    };

    /**
     * Direct buffers in native byte order, 4 bytes per float, as GL needs for client-side vertex
     * arrays.
     */
    private FloatBuffer vertexBuffer = ByteBuffer.allocateDirect(vertexCoords.length * 4)
            .order(ByteOrder.nativeOrder())
            .asFloatBuffer();

    private FloatBuffer textureBuffer = ByteBuffer.allocateDirect(TextureCoords.TEXTURE_COORDS.length * 4)
            .order(ByteOrder.nativeOrder())
            .asFloatBuffer();


    public GpuProcess() {
        // The position is reset to 0 after each put so that GL reads from the first value.
        vertexBuffer.put(vertexCoords).position(0);
        textureBuffer.put(TextureCoords.TEXTURE_COORDS).position(0);
    }

    public void onSurfaceCreated(EGLContext glContext, EGLConfig eglConfig, int fps) {
        Logger2.debug(tag, "surfaceCreated glContext:" + glContext + "" +
                "fps:" + fps + " process:" + processes.size());
        for (GlRenderer process : processes) {
            process.configure(glContext, eglConfig, fps);
        }
    }

    public void addProcess(GlRenderer process) {
        processes.add(process);
    }


    public void processFrame(EffectFrame entity) {
        if (entity == null) {
            return;
        }
        frameBuffer.onAttach();
        // Example: with no inputSize, a 720x1280 frame sets the size and reconfigures the filter,
        // and a later frame of the same size skips this step.
        if (inputSize == null || inputSize.getWidth() <= 0 || inputSize.getHeight() <= 0) {
            if (entity.getOutWidth() != lastWidth || entity.getOutHeight() != lastHeight) {
                lastWidth = entity.getOutWidth();
                lastHeight = entity.getOutHeight();
                frameBuffer.setInputSize(lastWidth, lastHeight);
                frameBuffer.setOutputSize(lastWidth, lastHeight);
            }
        } else if (lastWidth != inputSize.getWidth() || lastHeight != inputSize.getHeight()) {
            lastWidth = inputSize.getWidth();
            lastHeight = inputSize.getHeight();
            frameBuffer.setInputSize(lastWidth, lastHeight);
            frameBuffer.setOutputSize(lastWidth, lastHeight);
        }
        // The viewport follows the frame's current out size, which an earlier stage may change.
        // Each stage's return is stored through setTextureId and becomes the next stage's input.
        // Draws taking 70 ms or more are logged.
        if (processes.size() > 0 && enabled && !bypass) {
            for (GlRenderer process : processes) {
                GLES20.glViewport(0, 0, entity.getOutWidth(), entity.getOutHeight());
                long start = SystemClock.elapsedRealtime();
                entity.setTextureId(process.drawFrame(entity));
                long cost = SystemClock.elapsedRealtime() - start;
                if (cost >= 70) {
                    Logger2.info(tag, "algo draw cost:" + cost);
                }
            }
        }
        // The final render uses the stored size, which may differ from an out size that a stage
        // changed.
        GLES20.glViewport(0, 0, lastWidth, lastHeight);
        // In bypass mode effectTexture is rendered and the chain's result is ignored.
        if (bypass) {
            entity.setTextureId(frameBuffer.render(effectTexture, vertexBuffer, textureBuffer));
        } else {
            entity.setTextureId(frameBuffer.render(entity.getTextureId(), vertexBuffer, textureBuffer));
        }
    }

    public void setEffectEnabled(boolean enabled) {
        Logger2.info(tag, "setEnableEffect:" + enabled);
        this.enabled = enabled;
        updateVertexBuffer();
    }

    private void updateVertexBuffer() {
        // Bypass keeps the normal quad even when effects are disabled.
        if (enabled || bypass) {
            vertexBuffer.put(vertexCoords).position(0);
        } else {
            vertexBuffer.put(textureCoords).position(0);
        }
    }

    /**
     * The filter is destroyed first, then the stages are detached and the effect texture is
     * deleted. glDeleteTextures needs the GL context to be current.
     */
    public void onSurfaceDestroyed() {
        frameBuffer.destroy();
        frameBuffer.release();
        for (GlRenderer process : processes) {
            process.onDetach();
        }
        deleteEffectTexture();
    }

    public void destroy() {
        Logger2.info(tag, "destroy");
        // Zeroing the stored size forces the filter to be reconfigured on the next frame. destroy
        // releases stage tasks without detaching the stages, whereas stop detaches them.
        lastWidth = 0;
        lastHeight = 0;
        for (GlRenderer process : processes) {
            process.releaseTasks();
        }
    }

    public void stop() {
        Logger2.info(tag, "stop");
        lastWidth = 0;
        lastHeight = 0;
        for (GlRenderer process : processes) {
            process.onDetach();
        }
    }

    private void deleteEffectTexture() {
        if (effectTexture != -1) {
            GLES20.glDeleteTextures(1, new int[]{effectTexture}, 0);
            effectTexture = -1;
        }
    }
}
