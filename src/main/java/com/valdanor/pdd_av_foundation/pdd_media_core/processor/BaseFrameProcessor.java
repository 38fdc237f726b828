package com.valdanor.pdd_av_foundation.pdd_media_core.processor;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A stage of the frame pipeline: takes frames in processFrame and hands its output frames to the
 * stages added after it.
 */
public abstract class BaseFrameProcessor<I, O> {
    protected String tag = "BaseFrameProcessor";
    private final CopyOnWriteArrayList<BaseFrameProcessor<O, ?>> outputs = new CopyOnWriteArrayList<>();

    public void setTag(String tag) {
        this.tag = tag;
    }

    public void addProcessor(BaseFrameProcessor<O, ?> next) {
        outputs.add(next);
    }

    public void removeProcessor(BaseFrameProcessor<O, ?> next) {
        outputs.remove(next);
    }

    public abstract void processFrame(I frame);

    protected void dispatchFrame(O frame) {
        for (BaseFrameProcessor<O, ?> next : outputs) {
            next.processFrame(frame);
        }
    }
}
