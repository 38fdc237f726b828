/*
 * Declares native entry points for a software video encoder (open with bitrate or CRF settings,
 * reconfigure, encode, intra refresh, colour space, close) and loads the native libraries behind
 * them. loadLibraries must succeed before any native method is called, or that call fails with
 * UnsatisfiedLinkError.
 */
package com.valdanor.pdd_av_foundation.softwarevencoder;

import java.util.Arrays;
import java.util.List;

public class Soft264VideoEncoder {

    public static int MODE_AUTO = 0;
    public static int MODE_FAST = 1;
    public static int MODE_BALANCED = 2;
    public static int MODE_QUALITY = 3;

    private native long x264NativeEncoderOpen(int outWidth, int outHeight, int fpsNum, int fpsDen, int KBitsPerSec, int maxKeyInt, int threadNum, int qpMax, int profile, boolean forceKeyInt);
    private native long x264NativeEncoderOpenWithCrf(int outWidth, int outHeight, int fpsNum, int fpsDen, int crf, int maxKeyInt, int threadNum, int profile);
    private native long x264NativeEncoderOpenWithCrf2(int outWidth, int outHeight, int fpsNum, int fpsDen, int crf, int maxKeyInt, int threadNum, int profile, int mode);
    private native int x264NativeEncoderClose();
    private native int x264NativeEncoderUpdateConfig(int KBitsPerSec, int maxKeyInt, int threadNum, int qpMax);
    private native int x264NativeEncoderUpdateConfigForCrf(int crf, int maxKeyInt, int threadNum, int qpMax);
    private native int x264NativeEncoderEncode(byte[] in, long reconfig, boolean forceKeyFrame, byte[] out, long[] retParams);
    private native void x264NativeEncoderIntraRefresh();
    private native int x264SetColorSpace(int colorspace);

    private static List<String> libraryNames = Arrays.asList("soft264");
    private static boolean loaded = false;

    /**
     * Serialized on the class lock and cached: once loading succeeds, later calls return true at
     * once. Any Throwable during loading leaves loaded false, so the method returns false and the
     * next call starts over.
     */
    public static boolean loadLibraries() {
        synchronized (Soft264VideoEncoder.class) {
            if (loaded) {
                return true;
            }
            try {
                for (String library : libraryNames) {
                    System.loadLibrary(library);
                }
                // Loaded only after every name in libraryNames, so a failure on any of them skips
                // this one.
                System.loadLibrary("soft264_native_encoder");
                loaded = true;
            } catch (Throwable e) {
                loaded = false;
            }
            return loaded;
        }
    }
}
