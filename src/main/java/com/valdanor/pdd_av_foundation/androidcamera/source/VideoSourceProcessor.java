/*
 * Forwards each camera frame downstream. When a callback is set, it first copies the frame's
 * buffer into a new byte array and passes that array to the callback with the output size,
 * rotation and format.
 */
package com.valdanor.pdd_av_foundation.androidcamera.source;

import com.valdanor.logger.Logger2;
import com.valdanor.pdd_av_foundation.androidcamera.image.FrameCallback;
import com.valdanor.pdd_av_foundation.pdd_media_core.PddFrame.EffectFrame;
import com.valdanor.pdd_av_foundation.pdd_media_core.processor.FrameProcessor;
import com.valdanor.pdd_av_foundation.pdd_media_core.util.ByteArrayDebugLogger;

import java.nio.Buffer;

public class VideoSourceProcessor extends FrameProcessor<EffectFrame, EffectFrame> {

    private static final String TAG = "VideoSourceProcessor";
    private FrameCallback cameraPicCallback;

    public void setCameraPicCallback(FrameCallback cameraPicCallback) {
        Logger2.info(TAG, "setCameraPicCallback: " + (cameraPicCallback != null));
        this.cameraPicCallback = cameraPicCallback;
    }

    @Override
    public void process(EffectFrame effectFrame) {
        ((Buffer) effectFrame.getBuffer()).rewind();
        if (cameraPicCallback != null) {
            byte[] n21dp = null;
            // If the allocation throws OutOfMemoryError, n21dp stays null and the callback is
            // still called, with null bytes.
            try {
                n21dp = new byte[effectFrame.getBuffer().capacity()];
            } catch (OutOfMemoryError e) {
                Logger2.warn(TAG, " get yuv bytes memory exception", e);
            }
            if (n21dp != null) {
                effectFrame.getBuffer().get(n21dp);
                ((Buffer) effectFrame.getBuffer()).rewind();
            }
            ByteArrayDebugLogger.logFirstBytes(n21dp,"yuvcallback");
            cameraPicCallback.onFrame(n21dp, effectFrame.getOutWidth(), effectFrame.getOutHeight(), effectFrame.getRotation(), effectFrame.getFormat());
        }

        // Runs whether or not a callback is set, so downstream processors always receive the
        // frame.
        dispatch(effectFrame);
    }
}
