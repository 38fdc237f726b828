/*
 * Wraps an ImageReader whose surface a camera writes into, and turns each available image into an
 * EffectFrame for a FrameListener. Images arrive on the SafeHandler's handler. Only the newest
 * image is taken, and the longest gap between images is tracked. JPEG images are copied into a new
 * direct buffer. YUV images go through the converter and are emitted either as a pooled buffer
 * (directOutput) or as a byte array, optionally cropped to the display's aspect. The listener
 * setters and release must run on the handler's looper thread.
 */
package com.valdanor.pdd_av_foundation.androidcamera.reader;

import android.content.Context;
import android.graphics.ImageFormat;
import android.media.Image;
import android.media.ImageReader;
import android.os.SystemClock;
import android.util.Log;

import com.valdanor.logger.Logger2;
import com.valdanor.pdd_av_foundation.androidcamera.image.YuvImageConverter;
import com.valdanor.pdd_av_foundation.androidcamera.listener.FrameListener;
import com.valdanor.pdd_av_foundation.androidcamera.monitor.RunningErrorAnalyzer;
import com.valdanor.pdd_av_foundation.androidcamera.util.CameraUtils;
import com.valdanor.pdd_av_foundation.pdd_media_core.PddFrame.EffectFrame;
import com.valdanor.pinduoduo.executor.SafeHandler;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class CameraImageReader {
    private final String tag = "CameraImageReader";
    private Context context;
    private final ImageReader imageReader;
    private final int width;
    private final int height;
    private final int rotation;
    private final int imageFormat;
    private final SafeHandler handler;
    private final boolean directOutput;
    private YuvImageConverter imageConverter;
    private FrameListener frameListener;
    /**
     * Elapsed-realtime millis of the last image; 0 means no image has arrived yet.
     */
    private long lastFrameTime;
    /**
     * Longest gap in millis seen between consecutive images.
     */
    private long maxFrameInterval;

    private int displayWidth;
    private int displayHeight;
    private boolean picFitScreen = false;
    private RunningErrorAnalyzer errorHandler;

    private boolean keepAspect = false;

    public CameraImageReader(Context context, int width, int height, int rotation, int imageFormat, SafeHandler handler,
                             boolean directOutput, boolean picFitScreen, RunningErrorAnalyzer errorHandler,
                             boolean keepAspect) {
        this.context = context;
        this.width = width;
        this.height = height;
        this.rotation = rotation;
        this.imageFormat = imageFormat;
        this.handler = handler;
        this.directOutput = directOutput;
        // at most two images held at once
        imageReader = ImageReader.newInstance(width, height, imageFormat, 2);
        imageReader.setOnImageAvailableListener(imageListener, handler.getHandler());
        imageConverter = new YuvImageConverter(directOutput);
        // Display size is read once here and is used only when picFitScreen is set.
        displayWidth = CameraUtils.getDisplayWidth(context);
        displayHeight = CameraUtils.getDisplayHeight(context);
        this.picFitScreen = picFitScreen;
        this.errorHandler = errorHandler;
        this.keepAspect = keepAspect;
        Logger2.info(tag, "enablePicFitScreen: " + picFitScreen + " displayWidth: " + displayWidth + " displayHeight: " + displayHeight);
    }

    public void setFrameListener(FrameListener listener) {
        checkThread();
        frameListener = listener;
    }

    public void removeFrameListener() {
        checkThread();
        frameListener = null;
    }

    public android.view.Surface getSurface() {
        return imageReader.getSurface();
    }

    public void release() {
        checkThread();
        imageReader.close();
    }

    private void checkThread() {
        // Any caller off the handler's looper thread gets an IllegalStateException.
        if (Thread.currentThread() != handler.getLooper().getThread()) {
            throw new IllegalStateException("Wrong thread");
        }
    }

    private ImageReader.OnImageAvailableListener imageListener = new ImageReader.OnImageAvailableListener() {
        @Override
        public void onImageAvailable(ImageReader reader) {
            // acquireLatestImage discards older pending images, so under load only the newest is
            // processed; null means nothing is ready.
            Image image = reader.acquireLatestImage();
            if (image == null) {
                return;
            }
            // On the first image, this makes the first interval 0 instead of the whole time since
            // boot.
            if (0 == lastFrameTime) {
                lastFrameTime = SystemClock.elapsedRealtime();
            }
            // Example: images at 1000 ms and 1033 ms give an interval of 33, which replaces
            // maxFrameInterval only if it is larger.
            long interval = (SystemClock.elapsedRealtime() - lastFrameTime);
            if (interval > maxFrameInterval) {
                maxFrameInterval = interval;
            }
            lastFrameTime = SystemClock.elapsedRealtime();
            // With no listener, the image is still timed and closed but not converted.
            if (frameListener != null) {
                EffectFrame frame;
                if (reader.getImageFormat() == ImageFormat.JPEG) {
                    Image.Plane plane = image.getPlanes()[0];
                    ByteBuffer originBuffer = plane.getBuffer();
                    // The plane buffer belongs to the Image, which is closed at the end of this
                    // method, so its bytes are copied into a buffer the frame owns.
                    ByteBuffer buffer = ByteBuffer.allocateDirect(originBuffer.remaining());
                    buffer.put(originBuffer);
                    ((Buffer) buffer).rewind();
                    // The millisecond clock is scaled to nanoseconds, e.g. 5000 ms becomes
                    // 5,000,000,000.
                    frame = new EffectFrame(4, buffer, image.getWidth(), image.getHeight(), 0, SystemClock.elapsedRealtime() * 1000 * 1000);
                } else {
                    try {
                        imageConverter.initFromImage(image, keepAspect);
                    } catch (Throwable e) {
                        Logger2.error(tag, "read fail:" + Log.getStackTraceString(e));
                        image.close();
                        if (errorHandler != null) {
                            errorHandler.onOom();
                        }
                        return;
                    }

                    if (directOutput) {
                        // Wraps the converter's buffer without copying; the pool handle set below
                        // becomes the frame id, the key ByteBufferPool.release uses.
                        frame = new EffectFrame(1, imageConverter.getFrameBuffer(),
                                imageConverter.getWidth(), imageConverter.getHeight(), rotation, SystemClock.elapsedRealtime() * 1000 * 1000);
                        frame.setFrameId(imageConverter.getPoolHandle());
                    } else {
                        // Cropping runs only when both display dimensions are positive; the frame
                        // then takes the crop rectangle's width and height.
                        if (picFitScreen && displayWidth > 0 && displayHeight > 0) {
                            CameraUtils.CropRect cropRect = CameraUtils.calculatePreviewCrop(rotation, imageConverter.getWidth()
                                    , imageConverter.getHeight(), displayWidth, displayHeight);
                            byte[] data = CameraUtils.cropNv21(imageConverter.getFrameBytes(), imageConverter.getWidth(), imageConverter.getHeight(), cropRect.left, cropRect.top,
                                    cropRect.width, cropRect.height);
                            frame = new EffectFrame(1, data,
                                    cropRect.width, cropRect.height, rotation, SystemClock.elapsedRealtime() * 1000 * 1000);
                        } else {
                            frame = new EffectFrame(1, imageConverter.getFrameBytes(),
                                    imageConverter.getWidth(), imageConverter.getHeight(), rotation, SystemClock.elapsedRealtime() * 1000 * 1000);
                        }
                    }
                }
                frameListener.onFrame(frame);
            }
            // Closing returns the slot to the reader, which holds at most two images.
            image.close();
        }
    };

    public long getMaxFrameInterval() {
        if (lastFrameTime != 0) {
            // A stall in progress counts too: if the last image was 500 ms ago and the recorded
            // max is 40, 500 is returned but not stored.
            long nowInterval = SystemClock.elapsedRealtime() - lastFrameTime;
            if (nowInterval > maxFrameInterval) {
                Logger2.info(tag, "getMaxCameraFrameInterval interval:" + nowInterval + "  maxFrameInterval:" + maxFrameInterval);
                return nowInterval;
            }
        }
        // Before any image arrives, this returns 0.
        return maxFrameInterval;
    }
}
