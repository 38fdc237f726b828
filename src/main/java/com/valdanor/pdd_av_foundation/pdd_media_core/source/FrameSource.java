package com.valdanor.pdd_av_foundation.pdd_media_core.source;

import com.valdanor.pdd_av_foundation.pdd_media_core.pipeline.FrameCallback;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A producer of frames: every frame it delivers goes to each registered callback, in the order
 * they were set.
 */
public class FrameSource<T> {

    private final CopyOnWriteArrayList<FrameCallback<T>> callbacks = new CopyOnWriteArrayList<>();

    public void setListener(FrameCallback<T> callback) {
        if (callback != null && !callbacks.contains(callback)) {
            callbacks.add(callback);
        }
    }

    protected void deliver(T frame) {
        for (FrameCallback<T> callback : callbacks) {
            callback.onFrame(frame);
        }
    }
}
