/*
 * A pipeline stage that passes each EffectFrame it receives unchanged to the FrameListener given
 * at construction.
 */
package com.valdanor.pdd_av_foundation.androidcamera.render;

import com.valdanor.pdd_av_foundation.androidcamera.listener.FrameListener;
import com.valdanor.pdd_av_foundation.pdd_media_core.PddFrame.EffectFrame;
import com.valdanor.pdd_av_foundation.pdd_media_core.pipeline.FrameStage;

public class CallbackGlProcessor extends FrameStage<EffectFrame,EffectFrame> {

    private final FrameListener listener;

    public CallbackGlProcessor(FrameListener listener) {
        // The listener must not be null, because onFrame calls it for every frame without a check.
        this.listener = listener;
    }

    @Override
    public void onFrame(EffectFrame input) {
        listener.onFrame(input);
    }
}
