/*
 * A GL stage that, when a SizeProvider is present, passes it the frame's texture and out size and
 * returns the texture it computes. When the provider reports two positive sides, they become the
 * frame's new out size. GpuProcess then uses that size as the viewport for later stages.
 */
package com.valdanor.pdd_av_foundation.androidcamera.render;

import android.os.SystemClock;

import com.valdanor.logger.Logger2;
import com.valdanor.pdd_av_foundation.androidcamera.gl.GlRenderer;
import com.valdanor.pdd_av_foundation.pdd_media_core.PddFrame.EffectFrame;
import com.valdanor.pdd_av_foundation.services.SizeProvider;

public class MixGlProcessor extends GlRenderer {

    private SizeProvider mixProcessor;

    public MixGlProcessor(GlEventQueue glEventQueue) {
        super(glEventQueue);
    }

    @Override
    public int drawFrame(EffectFrame frame) {
        if (frame == null || frame.getOutWidth() == 0 || frame.getOutHeight() == 0) {
            Logger2.error("MixGlProcessor", "frame invalid");
            // A return of -1 marks a null or zero-size frame.
            return -1;
        }
        // Without a provider the input texture is returned unchanged.
        int texture = frame.getTextureId();
        frame.recordTiming("mix_start", SystemClock.elapsedRealtime());
        if (mixProcessor != null) {
            texture = mixProcessor.computeLevel(frame.getTextureId(), frame.getOutWidth(), frame.getOutHeight());
            // A zero or negative provider size keeps the frame's current out size.
            if (mixProcessor.getWidth() > 0 && mixProcessor.getHeight() > 0) {
                frame.setOutWidth(mixProcessor.getWidth());
                frame.setOutHeight(mixProcessor.getHeight());
            }
        }
        frame.recordTiming("mix_stop", SystemClock.elapsedRealtime());
        return texture;
    }
}
