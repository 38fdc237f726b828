/*
 * Loads the native libraries this module depends on, at most once per process, and exposes JNI
 * image and bitstream helpers that each make sure the libraries are loaded before calling native
 * code. loadLibrariesOnce is the single loading path; the volatile flag sIsLibLoaded becomes true
 * only after all five loads succeed, and sLoadFailedCode records which step failed. A failed load
 * is not cached, so the next helper call tries again.
 */
package com.valdanor.pdd_av_foundation.pdd_media_core.PDDMCBase;

import android.util.Log;

import com.valdanor.almighty.yuv.YuvLoader;
import com.valdanor.logger.Logger2;
import com.valdanor.pdd_av_foundation.loader.TronAvLoader;
import com.valdanor.pdd_av_foundation.pdd_media_core.util.ByteArrayLogger;

import java.nio.ByteBuffer;

public class TronApi {
    
    private static final String TAG = "TronApi";

    /**
     * Each failure code names the step that was in progress when loading stopped; 0 means no
     * failure is recorded.
     */
    public static final int LOAD_CPP_FAILED = 2;
    public static final int LOAD_TRONAV_FAILED = 4;
    public static final int LOAD_YUV_FAILED = 3;
    public static final int LOAD_AUDIOENGINE_FAILED = 5;
    public static final int LOAD_TRONKIT_FAILED = 6;

    /**
     * Volatile so the unlocked fast-path reads in isTronAvLoaded and loadLibrariesOnce see the
     * value written under the class lock.
     */
    private static volatile boolean sIsLibLoaded = false;
    private static final LibraryLoader sLocalLibLoader =
            new LibraryLoader() {
                @Override
                public void loadLibrary(String libName) throws UnsatisfiedLinkError, SecurityException {
                    System.loadLibrary(libName);
                }
            };
    /**
     * Written before each load step and reset to 0 on success, so after a failure it holds the
     * code of the step that threw or returned false.
     */
    private static volatile int sLoadFailedCode = 0;

    public static int getLoadFailedCode() {
        return sLoadFailedCode;
    }

    /**
     * Reports the all-libraries flag rather than the TronAv step alone; the synchronized read
     * waits for a load running on another thread to finish.
     */
    public static boolean isTronAvLoaded() {
        if (sIsLibLoaded) {
            return true;
        }
        synchronized (TronApi.class) {
            return sIsLibLoaded;
        }
    }

    public static boolean loadLibrariesOnce(LibraryLoader libraryLoader) {
        if (sIsLibLoaded) {
            // Even on the fast path TronAvLoader.loadTronAv is invoked again; its result is
            // ignored and true is returned.
            TronAvLoader.loadTronAv();
            return true;
        }
        // Double-checked locking: the flag is tested again under the class lock so that concurrent
        // callers run the load sequence only once.
        synchronized (TronApi.class) {
            if (sIsLibLoaded) {
                //already loaded
            } else {
                try {
                    LibraryLoader loader = libraryLoader;
                    if (loader == null) {
                        loader = sLocalLibLoader;
                    }
                    //c++_shared is loaded before tronav
                    sLoadFailedCode = LOAD_CPP_FAILED;
                    loader.loadLibrary("c++_shared");
                    sLoadFailedCode = LOAD_TRONAV_FAILED;
                    // A false return from either loader exits with false while sLoadFailedCode
                    // keeps 4 or 3, and the flag stays false so a later call retries.
                    if (!TronAvLoader.loadTronAv()) {
                        Logger2.info(TAG,"tronav lib load failed");
                        return false;
                    }
                    sLoadFailedCode = LOAD_YUV_FAILED;
                    if(!YuvLoader.load()){
                        Logger2.info(TAG,"yuv lib load failed");
                        return false;
                    }

                    sLoadFailedCode = LOAD_AUDIOENGINE_FAILED;
                    loader.loadLibrary("audio_engine");
                    sLoadFailedCode = LOAD_TRONKIT_FAILED;
                    loader.loadLibrary("tronkit");
                    Logger2.info(TAG,"lib load succ");
                    sIsLibLoaded = true;
                    sLoadFailedCode = 0;
                } catch (Throwable error) {
                    Logger2.warn(TAG, Log.getStackTraceString(error));
                }
            }
            return sIsLibLoaded;
        }
    }

    public static boolean loadTronLib() {
        return loadLibrariesOnce(sLocalLibLoader);
    }

    public static int convertNv21ToRGBA(byte[] src, byte[] dst, int format, int pixel_stride_src, int srcWidth,
                                         int srcHeight, int dstWidth, int dstHeight, boolean flipVertical) {
        // Returns -2 when the libraries are not loaded; otherwise it returns the native result,
        // with the first bytes of source and destination logged around the call.
        if (!TronApi.loadTronLib()) {
            Logger2.error(TAG," not load");
            return -2;
        }
        ByteArrayLogger.logFirstBytes(src,"TronApisrc");
        int result =  TronApi._convertNv21ToRGBA(src, dst, format, pixel_stride_src, srcWidth, srcHeight, dstWidth,
                dstHeight, flipVertical);
        ByteArrayLogger.logFirstBytes(dst,"TronApidst");
        return result;
    }

    public static int convertI420ToRGBA(byte[] src, byte[] dst, int format, int pixel_stride_src, int srcWidth,
                                        int srcHeight, int dstWidth, int dstHeight, boolean flipVertical) {
        if (!TronApi.loadTronLib()) {
            Logger2.error(TAG," not load");
            return -2;
        }
        ByteArrayLogger.logFirstBytes(src,"TronApisrc");
        int result =  TronApi._convertI420ToRGBA(src, dst, format, pixel_stride_src, srcWidth, srcHeight, dstWidth,
                dstHeight, flipVertical);
        ByteArrayLogger.logFirstBytes(dst,"TronApidst");
        return result;
    }


    public static void convertRGBAToI420(byte[] src, byte[] dst, int srcWidth,
                                        int srcHeight, int flipY) {
        // The void helpers return silently when loading fails, and no native code writes to dst.
        if (!TronApi.loadTronLib()) {
            return;
        }
        TronApi._convertRGBAToI420(src, dst, srcWidth,
                srcHeight, flipY);
    }

    public static void copyToByteArray(ByteBuffer src, byte[] target,int pixelStride,int width,int height) {
        if (!TronApi.loadTronLib()) {
            return;
        }
        TronApi._copyToByteArray(src, target, pixelStride, width, height);
    }

    public static int getHvccExtradata(byte[] extradata, byte[] vbuffer, short vs, byte[] sbuffer, short ss,
                                       byte[] hvcc, short hvcc_size) {
        // -1 signals that the libraries could not be loaded; any other value comes from native
        // code.
        if (!TronApi.loadTronLib()) {
            return -1;
        }
        return TronApi._getHvccExtradata(extradata, vbuffer, vs, sbuffer, ss, hvcc, hvcc_size);
    }

    public static class Resampler {
        private long nativeHandle = 0;
    }

    public static int calcPSNR(int width, int height, byte[] src, byte[] dst, double[] psnr) {
        if (!TronApi.loadTronLib()) {
            return -1;
        }
        // The native call returns nothing, so 0 only means the libraries were loaded; the results
        // are written into psnr.
        TronApi._calcPSNR(width, height, src, dst, psnr);
        return 0;
    }

    /**
     * Returns null when loading fails; the returned Resampler starts with a native handle of 0.
     */
    public static Resampler newResampler() {
        loadLibrariesOnce(sLocalLibLoader);
        if (TronApi.sIsLibLoaded) {
            return new Resampler();
        }
        return null;
    }

    private static native int _convertNv21ToRGBA(byte[] src, byte[] dst, int format, int pixel_stride_src, int srcWidth,
                                                 int srcHeight, int dstWidth, int dstHeight, boolean flipVertical);

    private static native int _convertI420ToRGBA(byte[] src, byte[] dst, int format, int pixel_stride_src, int srcWidth,
                                                 int srcHeight, int dstWidth, int dstHeight, boolean flipVertical);


    private static native void _convertRGBAToI420(byte[] src, byte[] dst, int srcWidth,
                                                   int srcHeight, int flipY);

    private static native void _copyToByteArray(ByteBuffer src, byte[] target, int pixelStride,int width,int height);

    private static native int _getHvccExtradata(byte[] extradata, byte[] vbuffer, short vs, byte[] sbuffer, short ss,
                                                byte[] hvcc, short hvcc_size);

    private static native void _calcPSNR(int width, int height, byte[] src, byte[] dst, double[] psnr);

}
