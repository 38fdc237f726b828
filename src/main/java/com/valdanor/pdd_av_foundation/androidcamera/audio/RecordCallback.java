/*
 * Contract for the raw-audio encoder the processor drives: it is given a listener, configured, fed
 * raw frames and released; the allocator and record-mode hooks default to no-ops, and the default
 * mode is SYSTEM_RECORD_MODE.
 */
package com.valdanor.pdd_av_foundation.androidcamera.audio;

import com.valdanor.pdd_av_foundation.androidcamera.record.RecordMode;
import com.valdanor.pdd_av_foundation.pdd_media_core.PddFrame.RawFrame;

public interface RecordCallback {


    int writeRawFrame(RawFrame rawFrame);

    int initEncode(AudioConfig config);

    void onRecordFrame(EncodedFrameListener listener);

    void release(boolean endOfStream);

    default void setFrameAllocator(FrameAllocator memoryCache) {

    }

    default void setRecordMode(RecordMode mode) {
    }

    default RecordMode getRecordMode() {
        return RecordMode.SYSTEM_RECORD_MODE;
    }
}
