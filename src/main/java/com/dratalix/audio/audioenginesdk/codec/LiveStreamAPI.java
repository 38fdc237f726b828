/*
 * Static entry points for a native layer; onEncoderData only logs the frame and reports -1.
 */
package com.dratalix.audio.audioenginesdk.codec;

import android.util.Log;

import com.dratalix.audio.audioenginesdk.base.FrameBuffer;

public class LiveStreamAPI {

    private static final String TAG = "Sylvanas:LiveStreamAPI";


    public static int onEncoderData(FrameBuffer frameBuffer, long callbackHandler, boolean reset0) {
        // A handle of zero or below is treated as absent and rejected with -1.
        if(callbackHandler <= 0) {
            return  -1;
        }
        // With reset0, the caller's frame is changed in place to pts and dts 0 before logging.
        if(reset0) {
            frameBuffer.metainfo.pts = 0;
            frameBuffer.metainfo.dts = 0;
        }
        Log.d(TAG, " type: " + (frameBuffer.type == 2 ? "video" : "audio")
                + " pts : " + frameBuffer.metainfo.pts  + " dts : " + frameBuffer.metainfo.dts + " size : " + frameBuffer.data_size);
        return  -1;

    }


    public static void onErrorInfo(long callbackHandler, int errorCode, String errorMessage) {
    }

    public static FrameBuffer TestConvertor(FrameBuffer frameBuffer) {
        return null;
    }
}
