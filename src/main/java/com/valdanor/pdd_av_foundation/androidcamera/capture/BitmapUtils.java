/*
 * Static helpers that turn a raw ARGB_8888 pixel buffer into an image file. saveBitmap opens the
 * target file, asks processBitmap to build a bitmap from the buffer, flip it and optionally fit it
 * to a requested size, then compresses it. Fitting uses fitBitmap, which crops through centerCrop
 * and cropBitmap and resizes through scaleBitmap. Several helpers recycle the bitmap they are
 * given, so callers should keep only the returned one.
 */
package com.valdanor.pdd_av_foundation.androidcamera.capture;

import android.graphics.Bitmap;
import android.graphics.Matrix;

import com.valdanor.logger.Logger2;
import com.valdanor.pdd_av_foundation.pdd_media_core.PDDMCBase.Resolution;

import java.io.BufferedOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

public class BitmapUtils {
    private static final String TAG = "b";

    /**
     * Any code outside 0..2, such as -1 or 7, falls back to lossless PNG.
     */
    public static Bitmap.CompressFormat getCompressFormat(int format) {
        switch (format) {
            case 0:
                return Bitmap.CompressFormat.JPEG;
            case 1:
                return Bitmap.CompressFormat.PNG;
            case 2:
                return Bitmap.CompressFormat.WEBP;
            default:
                return Bitmap.CompressFormat.PNG;
        }
    }

    public static boolean saveBitmap(SaveParams config, ByteBuffer pic,
                                     Resolution cameraSize, Resolution viewSize, boolean useOriginalSize) {
        BufferedOutputStream bos = null;
        boolean result = false;
        try {
            // The file is created or truncated before processing, so a failed decode still leaves
            // an empty file at the path while the method returns false.
            bos = new BufferedOutputStream(new FileOutputStream(config.getPath()));
            // A vertical flip and no horizontal one are requested here; glReadPixels, which
            // FrameCapture uses to fill the buffer, returns rows bottom-up.
            Bitmap out = processBitmap(config, pic, cameraSize, viewSize, useOriginalSize, false, true);
            if (out != null) {
                out.compress(getCompressFormat(config.getFormat()), 100, bos);
                // result becomes true once a bitmap was produced, independent of the boolean that
                // compress returns.
                result = true;
                // The bitmap is recycled right after encoding, so it is never handed back to the
                // caller.
                out.recycle();
            }
        } catch (FileNotFoundException e) {
            Logger2.error(TAG, e.toString());
            e.printStackTrace();
            result = false;
        } finally {
            // Closing in finally flushes the buffered bytes on every path; a close failure is only
            // logged and does not change result.
            if (bos != null) {
                try {
                    bos.close();
                } catch (IOException e) {
                    Logger2.error(TAG, e.toString());
                }
            }
        }
        return result;
    }

    /**
     * Returns null on any exception, for example when pic holds fewer than width*height*4 bytes
     * and copyPixelsFromBuffer throws.
     */
    public static Bitmap processBitmap(SaveParams config, ByteBuffer pic,
                                       Resolution cameraSize,
                                       Resolution viewSize, boolean useOriginalSize, boolean filpX, boolean flipY) {
        Logger2.info(TAG, "saveBitmap " + cameraSize);
        try {
            // cameraSize gives the pixel dimensions of the buffer; a 720x1280 frame needs
            // 3,686,400 bytes.
            int picWidth = cameraSize.getWidth();
            int picHeight = cameraSize.getHeight();
            Bitmap bmp = Bitmap.createBitmap(picWidth, picHeight, Bitmap.Config.ARGB_8888);
            bmp.copyPixelsFromBuffer(pic);
            // The unflipped source bitmap is recycled inside flipBitmap; only out stays valid.
            Bitmap out = flipBitmap(bmp, filpX, flipY, true);
            // Fitting runs only when the original size is not forced and rotation is non-zero;
            // rotation is passed on as fitBitmap's mode. An explicit size in config wins over
            // viewSize, and with neither the flipped frame is returned unchanged.
            if (!useOriginalSize && config.getRotation() != 0) {
                if (config.getSize() != null) {
                    out = fitBitmap(out, config.getSize(), cameraSize, config.getRotation());
                } else if (viewSize != null) {
                    out = fitBitmap(out, viewSize, cameraSize, config.getRotation());
                }
            }
            return out;
        } catch (Exception e) {
            Logger2.error(TAG, e.toString());
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Mirrors with a -1 scale on each chosen axis; only ±1 scales are applied, so the copy keeps
     * the source width and height. With recycle true the input is recycled and must not be used
     * again.
     */
    public static Bitmap flipBitmap(Bitmap bitmap, boolean horizontal, boolean vertical, boolean recycle) {
        if (null == bitmap) {
            return null;
        }
        Matrix matrix = new Matrix();
        matrix.setScale(horizontal ? -1 : 1, vertical ? -1 : 1);
        matrix.postTranslate(bitmap.getWidth(), 0);
        Bitmap newBm = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);
        if (recycle) {
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
        }
        return newBm;
    }

    // Mode 3: crop to the requested aspect ratio, then scale; mode 2: scale only; otherwise center crop.
    public static Bitmap fitBitmap(Bitmap bitmap, Resolution requestSize, Resolution cameraSize, int resolutionMode) {
        int reqWidth, reqHeight;
        // A non-positive requested width or height returns the input untouched, which also keeps
        // the ratio below from dividing by zero.
        if (requestSize.getWidth() <= 0 || requestSize.getHeight() <= 0) {
            return bitmap;
        }
        // Largest region of the camera frame that has the requested aspect ratio
        float requestRatio = requestSize.getHeight() * 1.f / requestSize.getWidth();
        float cameraRatio =
                cameraSize.getHeight() * 1.f / cameraSize.getWidth();
        // Example: camera 1080x1920 (ratio 1.78) and request 720x720 (ratio 1.0): the request is
        // relatively wider, so reqWidth is 1080 and reqHeight 1080; mode 3 crops a 1080x1080
        // center square and scales it to 720x720.
        if (requestRatio > cameraRatio) {
            reqHeight = cameraSize.getHeight();
            reqWidth = (int) (reqHeight / requestRatio);
        } else {
            reqWidth = cameraSize.getWidth();
            reqHeight = (int) (reqWidth * requestRatio);
        }

        if (resolutionMode == 3) {
            Bitmap temp = centerCrop(bitmap, new Resolution(reqWidth, reqHeight),
                    cameraSize);
            // centerCrop already recycles the input when the crop succeeds; if the region was out
            // of bounds, temp is null and scaleBitmap returns null.
            bitmap.recycle();
            return scaleBitmap(temp, new Resolution(requestSize.getWidth(),
                    requestSize.getHeight()));
        } else if (resolutionMode == 2) {
            return scaleBitmap(bitmap, new Resolution(requestSize.getWidth(),
                    requestSize.getHeight()));
        }
        // The default mode crops requestSize directly from the center, so a request wider or
        // taller than the camera frame gets null back from cropBitmap.
        return centerCrop(bitmap, requestSize, cameraSize);
    }

    public static Bitmap centerCrop(Bitmap bmp, Resolution sizeConfig, Resolution actualSize) {
        int croppedWidthPixels = sizeConfig.getWidth();
        int croppedHeightPixels = sizeConfig.getHeight();
        // Offsets come from actualSize rather than the bitmap, so the two must match; 1080x1920
        // cropped to 1080x1080 gives offsets (0, 420).
        int xOffset = (actualSize.getWidth() - croppedWidthPixels) / 2;
        int yOffset = (actualSize.getHeight() - croppedHeightPixels) / 2;
        return cropBitmap(bmp, xOffset, yOffset, croppedWidthPixels, croppedHeightPixels, true);
    }

    public static Bitmap cropBitmap(Bitmap origin, int x, int y, int newWidth, int newHeight, boolean recycle) {
        if (null == origin) {
            return null;
        }
        int width = origin.getWidth();
        int height = origin.getHeight();
        // A region running past the right or bottom edge returns null and leaves origin
        // unrecycled.
        if (width - x < newWidth || height - y < newHeight) {
            return null;
        }
        Bitmap newBM = Bitmap.createBitmap(origin, x, y, newWidth, newHeight, null, false);
        if (!origin.isRecycled() && recycle) {
            origin.recycle();
        }
        return newBM;
    }

    public static Bitmap scaleBitmap(Bitmap origin, Resolution newSize) {
        if (null == origin) {
            return null;
        }
        int height = origin.getHeight();
        int width = origin.getWidth();
        // Returns the same instance when already at the target size; otherwise origin is left
        // unrecycled next to the filtered copy.
        if (width == newSize.getWidth() && height == newSize.getHeight()) {
            return origin;
        }
        return Bitmap.createScaledBitmap(origin, newSize.getWidth(), newSize.getHeight(), true);
    }


}
