/*
 * Reads the current GL framebuffer into an RGBA buffer each time a frame is reported and hands it
 * to a one-shot pending callback if set, otherwise to a default callback that posts a
 * BitmapSaveTask to the camera handler. Save outcomes are forwarded once to a message callback.
 * One lock guards the enabled flag, both callbacks, the message callback and the capturing flag,
 * so frame delivery and save results, which may come from different threads, see consistent state.
 */
package com.valdanor.pdd_av_foundation.androidcamera.capture;

import android.opengl.GLES20;

import com.valdanor.pdd_av_foundation.androidcamera.AbstractCamera;
import com.valdanor.pdd_av_foundation.androidcamera.Callbacks;
import com.valdanor.pdd_av_foundation.androidcamera.filecheck.FilePathMonitor;
import com.valdanor.pdd_av_foundation.pdd_media_core.PDDMCBase.Resolution;
import com.valdanor.pdd_av_foundation.pdd_media_core.PDDMCEffect.gl.GlUtils;
import com.valdanor.pinduoduo.executor.HandlerBuilder;
import com.valdanor.pinduoduo.executor.SafeHandler;
import com.valdanor.pinduoduo.executor.ThreadBiz;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class FrameCapture implements Callbacks {
    private final String tag = "FrameCapture";

    private final SafeHandler cameraHandler;

    private final FilePathMonitor cameraSession;
    private boolean capturing;

    private SafeHandler logger =
            HandlerBuilder.forMain(ThreadBiz.AVSDK).build();

    private SaveParams saveParams;

    public FrameCapture(SafeHandler handler, FilePathMonitor input) {
        cameraHandler = handler;
        cameraSession = input;
    }

    AbstractCamera renderer;

    public void setRenderer(AbstractCamera render) {
        this.renderer = render;
    }

    private boolean enabled = true;
    private Object lock = new Object();

    /**
     * Must run where the GL context is current, since it sets the viewport and reads pixels from
     * the bound framebuffer.
     */
    public void onFrameAvailable(Resolution viewSize) {
        synchronized (lock) {
            if (enabled) {
                GLES20.glViewport(0, 0, viewSize.getWidth(), viewSize.getHeight());
                // pendingCallback is served once and cleared, so the next frame falls back to
                // defaultCallback.
                if (pendingCallback != null) {
                    pendingCallback.onFrame(readPixels(viewSize), viewSize);
                    pendingCallback = null;
                } else {
                    defaultCallback.onFrame(readPixels(viewSize), viewSize);
                }
            }
            // capturing is cleared on every call, even while disabled.
            capturing = false;
        }
    }


    /**
     * Allocates a fresh direct buffer of width*height*4 bytes per call, e.g. 3,686,400 for
     * 720x1280, because glReadPixels writes one byte per RGBA channel.
     */
    public ByteBuffer readPixels(Resolution viewSize) {
        if (viewSize != null) {
            ByteBuffer bitmapBuffer = ByteBuffer.allocateDirect(
                    viewSize.getWidth() * viewSize.getHeight() * 4);
            // Byte order only affects multi-byte views of the buffer; glReadPixels writes R, G, B,
            // A bytes in memory order.
            bitmapBuffer.order(ByteOrder.LITTLE_ENDIAN);
            GLES20.glReadPixels(0, 0, viewSize.getWidth(), viewSize.getHeight(), GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE,
                    bitmapBuffer);
            GlUtils.checkGlError("glReadPixels");
            // Rewinding puts the position back to 0 so copyPixelsFromBuffer in BitmapUtils starts
            // at the first pixel.
            bitmapBuffer.rewind();
            return bitmapBuffer;
        }
        // A null size yields null, which BitmapSaveTask reports as a failed save.
        return null;
    }

    private FrameCallback pendingCallback;
    private MessageCallback errorCallback;
    private FrameCallback defaultCallback = new FrameCallback() {
        @Override
        public void onFrame(final ByteBuffer pic, Resolution viewSize) {
            // A missing save size sets useOriSize, which makes processBitmap skip fitting;
            // saveParams is read without a null check, so it has to be assigned before a frame
            // reaches this callback.
            Resolution saveSize = saveParams.getSize();
            boolean useOriSize = false;
            if (saveSize == null) {
                useOriSize = true;
            }
            // Encoding and file I/O run on cameraHandler rather than on the thread that delivered
            // the frame.
            cameraHandler.postTask("onFrameCaptured", new BitmapSaveTask(saveParams, pic,
                    viewSize, saveSize, useOriSize, new SaveCallback() {
                @Override
                public void onSaveError(String result) {
                    // errorCallback is one-shot: the first save result consumes it and later
                    // results are dropped.
                    synchronized (lock) {
                        if (errorCallback != null) {
                            errorCallback.onMessage(result);
                            errorCallback = null;
                        }
                    }
                }

                @Override
                public void onSaveFailed() {
                    synchronized (lock) {
                        if (errorCallback != null) {
                            // Failures carry code 5 instead of a path.
                            errorCallback.onCode(5);
                            errorCallback = null;
                        }
                    }
                }
            }));
        }
    };

    public boolean isCapturing() {
        return capturing;
    }

}
