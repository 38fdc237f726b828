package com.valdanor.pdd_av_foundation.pdd_media_core.pipeline;

import com.valdanor.pdd_av_foundation.pdd_media_core.processor.BaseFrameProcessor;

/**
 * The last stage of a pipeline: each frame arrives at onFrame.
 */
public abstract class FrameStage<I, O> extends BaseFrameProcessor<I, O> {
    public abstract void onFrame(I input);

    @Override
    public void processFrame(I frame) {
        onFrame(frame);
    }
}
