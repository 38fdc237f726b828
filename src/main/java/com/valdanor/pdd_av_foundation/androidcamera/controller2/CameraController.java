/*
 * Builds a frame path when start is called: two VideoSourceProcessor instances are created, and a
 * CpuProcessorGroup is attached to the first one. A CallbackGlProcessor inside that group hands
 * frames to the caller's FrameListener, while recordRenderer gets no processors here. outputFrames
 * is an anonymous FrameOutput subclass with an empty body. start must run before stop or
 * setCameraStats, because frameProcessor is only assigned in start and both of those methods
 * dereference it.
 */
package com.valdanor.pdd_av_foundation.androidcamera.controller2;

import android.os.HandlerThread;

import com.valdanor.pdd_av_foundation.androidcamera.cpu.CpuProcessorGroup;
import com.valdanor.pdd_av_foundation.androidcamera.listener.FrameListener;
import com.valdanor.pdd_av_foundation.androidcamera.render.CallbackGlProcessor;
import com.valdanor.pdd_av_foundation.androidcamera.stats.CameraStats;
import com.valdanor.pdd_av_foundation.androidcamera.source.VideoSourceProcessor;
import com.valdanor.pdd_av_foundation.pdd_media_core.PddFrame.EffectFrame;
import com.valdanor.pdd_av_foundation.pdd_media_core.pipeline.FrameOutput;
import com.valdanor.pdd_av_foundation.pdd_media_core.util.ThreadHelper;
import com.valdanor.pinduoduo.executor.HandlerBuilder;
import com.valdanor.pinduoduo.executor.SafeHandler;
import com.valdanor.pinduoduo.executor.ThreadBiz;
import com.valdanor.pinduoduo.executor.ThreadName;

/**
 * 相机画面管理器
 */
public class CameraController {

    private VideoSourceProcessor renderer;
    private VideoSourceProcessor recordRenderer;

    public VideoSourceProcessor getRecordRenderer() {
        return recordRenderer;
    }

    public VideoSourceProcessor getRenderer() {
        return renderer;
    }

    public FrameOutput<EffectFrame> getOutputFrames() {
        return outputFrames;
    }

    private FrameOutput<EffectFrame> outputFrames;
    private CpuProcessorGroup frameProcessor;
    private CallbackGlProcessor callbackProcessor;

    public void start(FrameListener listener) {
        renderer = new VideoSourceProcessor();
        recordRenderer = new VideoSourceProcessor();
        // The CPU group gets a handler bound to the looper of the thread that ThreadHelper returns
        // for ThreadName.AVCpu.
        HandlerThread thread = ThreadHelper.getHandlerThread(ThreadName.AVCpu);
        SafeHandler safeHandler = HandlerBuilder.forLooper(ThreadBiz.AVSDK, thread.getLooper()).build();
        frameProcessor = new CpuProcessorGroup(safeHandler);
        renderer.addProcessor(frameProcessor);
        callbackProcessor = new CallbackGlProcessor(listener);
        frameProcessor.addProcessor(callbackProcessor);
        outputFrames = new FrameOutput<EffectFrame>() {

        };

    }

    /**
     * Calling this before start throws NullPointerException, because frameProcessor is still null.
     */
    public void stop() {
        frameProcessor.destroy();
    }

    /**
     * This also needs start to have run first; the stats object is passed to the CPU group.
     */
    public void setCameraStats(CameraStats stats) {
        frameProcessor.setCameraController(stats);
    }
}
