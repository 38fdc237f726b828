package com.valdanor.pdd_av_foundation.pdd_media_core.processor;

/**
 * A pipeline stage written as process(frame); dispatch hands a frame on to the next stages.
 */
public abstract class FrameProcessor<I, O> extends BaseFrameProcessor<I, O> {
    public abstract void process(I frame);

    @Override
    public void processFrame(I frame) {
        process(frame);
    }

    protected void dispatch(O frame) {
        dispatchFrame(frame);
    }
}
