/*
 * Loads the native PdicDecoder library and exposes its native entry points for reading image info,
 * decoding bytes to a Bitmap at a sample size, and rendering frames into a Bitmap. The native
 * methods need the library loaded, so callers check isInitialized first.
 */
package com.valdanor.pinduoduo.glide.pdic;

import android.content.Context;
import android.graphics.Bitmap;

import com.valdanor.logger.Logger2;
import com.valdanor.pinduoduo.glide.helper.GlideCacheHelper;

public class PdicDecoder implements IPdicDecoder {
    private boolean initialized = false;

    @Override
    public void init(Context context) {
        // After a successful load further calls return at once; after a failure each call repeats
        // the readiness check and load.
        if(initialized){
            return;
        }
        try {
            boolean ready = GlideCacheHelper.isLibraryReady(context, "PdicDecoder");
            if (ready) {
                GlideCacheHelper.loadLibrary(context, "PdicDecoder");
                this.initialized = true;
                Logger2.i("Image.PdicDecoder", "lib PdicDecoder has init success");
            } else {
                Logger2.e("Image.PdicDecoder", "lib PdicDecoder is not ready");
                this.initialized = false;
            }
        } catch (Throwable throwable) {
            Logger2.e("Image.PdicDecoder", "loadLibrary PdicDecoder error:" + throwable.toString());
            initialized = false;
        }
    }

    @Override
    public boolean isInitialized() {
        return initialized;
    }

    @Override
    public native int[] getPdicInfo(byte[] bytes) throws PdicException;

    public native Bitmap decodeBytesArray(byte[] bytes, int sampledSize) throws PdicException;

    @Override
    public native int renderFrame(byte[] bytes, int i, Bitmap bitmap, int i1) throws PdicException;
}
