package com.valdanor.pdd_av_foundation.androidcamera.audio;

import android.opengl.EGL14;
import android.opengl.EGLContext;
import android.view.Surface;

import com.valdanor.logger.Logger2;
import com.valdanor.pdd_av_foundation.androidcamera.config.VideoConfigAdapter;
import com.valdanor.pdd_av_foundation.androidcamera.muxer.MediaMuxerManager;
import com.valdanor.pdd_av_foundation.pdd_media_core.PDDMCBase.Resolution;

import java.io.IOException;

/**
 * A video encoder fed through its input surface: each rendered camera texture is drawn into the
 * surface by a GLRecordRenderer, and a drain thread moves the encoded frames into the muxer.
 */
public abstract class VideoFrameInput extends BaseEncoder implements VideoCodec {
    protected final VideoConfigAdapter config;
    protected final Resolution recordSize;
    protected Surface inputSurface;
    protected GLRecordRenderer glRenderer;
    protected final FrameRotation frameSource = new FrameRotation();
    protected boolean speedChanged;
    protected volatile boolean surfaceReady;
    private Thread drainThread;
    private final Object drainLock = new Object();

    /**
     * The camera frame's rotation, which the renderer turns the picture by.
     */
    public static class FrameRotation {
        private int rotation;

        public int getRotation() {
            return rotation;
        }

        public void setRotation(int rotation) {
            this.rotation = rotation;
        }
    }

    protected VideoFrameInput(MediaMuxerManager muxer, EncoderListener listener, VideoConfigAdapter config, Resolution recordSize) {
        super(muxer, listener, true);
        this.config = config;
        this.recordSize = recordSize;
    }

    /**
     * Sets up the codec and its input surface; 0 on success.
     */
    protected abstract int initMediaCodec() throws IOException;

    public abstract void setEglContext(EGLContext eglContext, int textureId);

    @Override
    public int prepare() throws IOException {
        outputIndex = -1;
        stopped = false;
        released = false;
        int ret = initMediaCodec();
        if (ret != 0) {
            return ret;
        }
        glRenderer = GLRecordRenderer.create(tag);
        if (listener != null) {
            try {
                listener.onEncoderStarted(this);
            } catch (Exception e) {
                Logger2.error(tag, "prepare:" + e);
            }
        }
        return 0;
    }

    /**
     * The configured bit rate, or bits per pixel times frame rate times size when none is set.
     */
    protected int computeBitRate() {
        if (config.getVideoBitRate() > 0) {
            return config.getVideoBitRate();
        }
        return (int) (config.getBpp() * config.getFrameRate() * recordSize.getWidth() * recordSize.getHeight());
    }

    @Override
    public void startRecording() {
        super.startRecording();
        drainThread = new Thread(this::drainLoop, tag);
        drainThread.start();
    }

    @Override
    public void stopRecording() {
        super.stopRecording();
        synchronized (drainLock) {
            drainLock.notifyAll();
        }
    }

    /**
     * Called on the preview's GL thread with each rendered frame: the first frame hands the
     * current context and texture to the renderer, every frame is drawn into the input surface.
     */
    @Override
    public void encodeFrame(FrameInfo frameInfo) {
        if (!recording || stopped || inputSurface == null) {
            return;
        }
        if (!surfaceReady) {
            setEglContext(EGL14.eglGetCurrentContext(), frameInfo.index);
        }
        if (glRenderer != null) {
            glRenderer.requestRender(frameInfo.index, frameInfo.timestamp);
        }
        synchronized (drainLock) {
            drainLock.notifyAll();
        }
    }

    private void drainLoop() {
        while (!stopped) {
            drainEncoder();
            synchronized (drainLock) {
                if (!stopped) {
                    try {
                        drainLock.wait(10);
                    } catch (InterruptedException e) {
                        break;
                    }
                }
            }
        }
        try {
            if (codec != null) {
                codec.signalEndOfInputStream();
                for (int i = 0; i < 100 && !drainEncoder(); i++) {
                    Thread.sleep(10);
                }
            }
        } catch (Exception e) {
            Logger2.warn(tag, "end of stream", e);
        }
        if (glRenderer != null) {
            glRenderer.release();
            glRenderer = null;
        }
        release();
        if (inputSurface != null) {
            inputSurface.release();
            inputSurface = null;
        }
    }
}
