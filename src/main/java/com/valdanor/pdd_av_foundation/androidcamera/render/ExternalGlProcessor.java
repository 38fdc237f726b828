/*
 * A GL stage that passes the frame's texture through a FilterProcessor and returns the output
 * texture, recording start and stop timings on the frame. When the frame's out size differs from
 * the size last drawn, gpuFilter, if present, is affected. On the first size (outputWidth 0) it is
 * initialized, and on later size changes it gets a new viewport.
 */
package com.valdanor.pdd_av_foundation.androidcamera.render;

import android.os.SystemClock;

import com.valdanor.logger.Logger2;
import com.valdanor.pdd_av_foundation.androidcamera.gl.GlRenderer;
import com.valdanor.pdd_av_foundation.pdd_media_core.PDDMCEffect.filter.FilterProcessor;
import com.valdanor.pdd_av_foundation.pdd_media_core.PddFrame.EffectFrame;

public class ExternalGlProcessor extends GlRenderer {
    private com.valdanor.pdd_av_foundation.services.GlRenderer gpuFilter;
    private final FilterProcessor filter = new FilterProcessor();

    public ExternalGlProcessor(GlEventQueue glEventQueue) {
        super(glEventQueue);
    }

    @Override
    public int drawFrame(EffectFrame frame) {
        // A return of -1 marks a null or zero-size frame; GpuProcess stores whatever is returned
        // as the frame's texture id.
        if (frame == null || frame.getOutWidth() == 0 || frame.getOutHeight() == 0) {
            Logger2.error("ExternalGlProcessor", "frame invalid");
            return -1;
        }
        frame.recordTiming("external_start", SystemClock.elapsedRealtime());
        if (outputWidth != frame.getOutWidth() || outputHeight != frame.getOutHeight()) {
            if (gpuFilter != null) {
                if (outputWidth == 0) {
                    gpuFilter.init(eglContext, eglConfig, frame.getOutWidth(), frame.getOutHeight(), frameRate);
                } else {
                    gpuFilter.setViewport(frame.getOutWidth(), frame.getOutHeight());
                }
            }
        }
        // The new size is stored only after the comparison, so the next frame is compared against
        // this one.
        outputWidth = frame.getOutWidth();
        outputHeight = frame.getOutHeight();
        // Tasks queued on the base renderer run before the filter call.
        runPendingTasks();
        // The value read through getTextureId is the filter input, and its return is this stage's
        // result.
        int outTexture = filter.process(frame.getTextureId(), vertexBuffer, texCoordBuffer);
        frame.recordTiming("external_stop", SystemClock.elapsedRealtime());
        return outTexture;
    }
}
