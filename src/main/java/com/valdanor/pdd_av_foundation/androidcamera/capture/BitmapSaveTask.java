/*
 * Runnable that writes one captured RGBA frame to a file by handing its buffer and sizes to
 * BitmapSaveTask's helper BitmapUtils.saveBitmap, then reports the outcome through an optional
 * SaveCallback; all inputs are fixed at construction.
 */
package com.valdanor.pdd_av_foundation.androidcamera.capture;

import com.valdanor.logger.Logger2;
import com.valdanor.pdd_av_foundation.pdd_media_core.PDDMCBase.Resolution;

import java.nio.ByteBuffer;

public class BitmapSaveTask implements Runnable {

    private final String TAG = BitmapSaveTask.class.getSimpleName();
    private SaveParams config;
    private ByteBuffer buffer;
    private Resolution originSize;

    private final SaveCallback callback;
    private Resolution viewSize;
    private boolean useOriginalSize = false;

    public BitmapSaveTask(SaveParams config, ByteBuffer buffer,
                          Resolution originSize, Resolution viewSize, boolean useOriginalSize, SaveCallback callback) {
        this.config = config;
        this.buffer = buffer;
        this.originSize = originSize;
        this.callback = callback;
        this.viewSize = viewSize;
        this.useOriginalSize = useOriginalSize;
        Logger2.debug(TAG, " origin size " + originSize +
                " viewSize " + viewSize + " useOriSize:" + useOriginalSize);
    }

    @Override
    public void run() {
        // A null buffer is reported as a failure before any file is opened, so no output file is
        // created.
        if (buffer == null) {
            Logger2.error(TAG, "pic buffer is null");
            if (callback != null) {
                callback.onSaveFailed();
            }
            return;
        }

        // When saveBitmap returns true, the output path from config goes to onSaveError; a false
        // result, including a file that could not be opened, goes to onSaveFailed.
        if (BitmapUtils.saveBitmap(config, buffer, originSize, viewSize, useOriginalSize)) {
            if (callback != null) {
                callback.onSaveError(config.getPath());
            }
        } else {
            if (callback != null) {
                callback.onSaveFailed();
            }
        }
    }
}
