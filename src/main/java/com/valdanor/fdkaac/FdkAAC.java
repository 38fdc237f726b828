/*
 * Declares native methods that return decoder and encoder handles as long values, plus a static
 * fetch listener.
 */
package com.valdanor.fdkaac;

public class FdkAAC {
    private static FdkAACFetchListener fetchListener = new FdkAACFetchListener();
    private static boolean sLoaded;

    private static native long getNativeDecoderHandle(int config);

    private static native long getNativeEncoderHandle(int bufferSize);
}
