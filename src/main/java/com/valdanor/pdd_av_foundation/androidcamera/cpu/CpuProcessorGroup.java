/*
 * Runs CPU-side frame processing on the thread behind a SafeHandler. processFrame stamps each
 * incoming frame, reports its capture to the detect analyzer, puts it in a bounded queue and posts
 * one task per frame. Each task, on the handler thread, polls a single frame, reports the render
 * and optional QoS stat, hands it to every child processor and then dispatches it downstream. One
 * lock guards the queue and the destroyed flag for all of these steps. destroy stops further work,
 * drops pending tasks and posts a quit of the handler's looper.
 */
package com.valdanor.pdd_av_foundation.androidcamera.cpu;

import android.os.SystemClock;

import com.valdanor.logger.Logger2;
import com.valdanor.pdd_av_foundation.androidcamera.CameraEngine;
import com.valdanor.pdd_av_foundation.androidcamera.stats.CameraStats;
import com.valdanor.pdd_av_foundation.pdd_media_core.PddFrame.BoundedFrameQueue;
import com.valdanor.pdd_av_foundation.pdd_media_core.PddFrame.ByteBufferPool;
import com.valdanor.pdd_av_foundation.pdd_media_core.PddFrame.EffectFrame;
import com.valdanor.pdd_av_foundation.pdd_media_core.PddFrame.FrameQueue;
import com.valdanor.pdd_av_foundation.pdd_media_core.processor.BaseFrameProcessor;
import com.valdanor.pdd_av_foundation.pdd_media_core.util.ThreadHelper;
import com.valdanor.pinduoduo.executor.SafeHandler;

import java.util.ArrayList;

/**
 * cpu处理group
 */
public class CpuProcessorGroup extends BaseFrameProcessor<EffectFrame, EffectFrame> {
    private final SafeHandler handler;
    private BoundedFrameQueue frameQueue;
    private ArrayList<BaseFrameProcessor<EffectFrame, EffectFrame>> processors = new ArrayList<>();

    private Object lock = new Object();

    private CameraStats cameraController;
    private boolean destroyed;

    /**
     * When the bounded queue drops a frame, its pooled buffer is released by frame id, so frames
     * that are never processed still return their memory.
     */
    private FrameQueue.FrameEvictListener frameListener = new FrameQueue.FrameEvictListener() {
        @Override
        public void onEvicted(EffectFrame frameBase) {
            if (frameBase != null) {
                ByteBufferPool.getInstance().release(frameBase.getFrameId());
            }
        }
    };

    public CpuProcessorGroup(SafeHandler handler) {
        setTag("CpuProcessorGroup");
        this.handler = handler;
        this.frameQueue = new BoundedFrameQueue();
        this.frameQueue.setListener(frameListener);
    }


    public void setCameraController(CameraStats cameraController) {
        this.cameraController = cameraController;
    }

    @Override
    public void processFrame(EffectFrame frameBase) {
        synchronized (lock) {
            if (destroyed) {
                return;
            }
            frameBase.recordTiming("cpu_buffer_in", SystemClock.elapsedRealtime());
            // Captured under the lock so that the posted task reports to the same controller, even
            // if setCameraController replaces it later.
            CameraStats cameraController = this.cameraController;
            if (cameraController != null) {
                cameraController.getMeteringController().getDetectAnalyzer().onCaptureFrame(frameBase.getTimestamp());
            }
            frameQueue.offer(frameBase);
            // Each task polls exactly one frame, so after evictions some tasks find the queue
            // empty and return early.
            handler.postTask("onFrame", () -> {
                outputFrames(cameraController);
            });
        }
    }


    private void outputFrames(CameraStats cc) {
        synchronized (lock) {
            if (destroyed) {
                return;
            }
            EffectFrame next = frameQueue.poll();
            if (next == null) {
                return;
            }
            next.recordTiming("cpu_buffer_out", SystemClock.elapsedRealtime());
            if (cc != null) {
                cc.getMeteringController().getDetectAnalyzer().onRenderFrame(next.getTimestamp());
            }
            if (CameraEngine.enableQosDiagnoser && cc != null) {
                cc.getStatsCollector().addFrameStat(next.getTimestamp(), 1);
            }
            // Child processors see the frame before dispatchFrame passes it downstream.
            for (BaseFrameProcessor<EffectFrame, EffectFrame> receiver : processors) {
                receiver.processFrame(next);
            }
            dispatchFrame(next);
        }
    }

    public void destroy() {
        synchronized (lock) {
            Logger2.error("CpuProcessorGroup", "destroy");
            if (destroyed) {
                return;
            }
            destroyed = true;
            // A null token removes every pending onFrame task, so the quit posted next is the only
            // queued work left.
            handler.removeTasksAndMessages(null);
            ThreadHelper.postWithWhat(handler, () -> {
                quitThread();
            }, 0);
        }
    }

    private void quitThread() {
        // Taking the lock means the looper cannot quit partway through an outputFrames call on
        // another thread.
        synchronized (lock) {
            handler.getLooper().quit();
        }
    }
}
