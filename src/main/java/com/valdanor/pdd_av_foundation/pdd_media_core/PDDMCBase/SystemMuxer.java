/*
 * Adapts Android's MediaMuxer to the Muxer interface by forwarding each call; MediaMuxer's own
 * call order applies, so tracks are added before start and stop comes before release.
 */
package com.valdanor.pdd_av_foundation.pdd_media_core.PDDMCBase;

import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.util.Log;

import com.valdanor.logger.Logger2;

import java.io.IOException;
import java.nio.ByteBuffer;

public class SystemMuxer implements Muxer {

    private MediaMuxer mediaMuxer;

    public SystemMuxer(String outputPath, int outputFormat,String metaData) throws IOException {
        // Opening the output file can throw IOException, which the constructor passes on to the
        // caller.
        mediaMuxer = new MediaMuxer(outputPath, outputFormat);
    }

    @Override
    public void setOrientationHint(int degrees) {
        mediaMuxer.setOrientationHint(degrees);
    }

    @Override
    public void start()  throws IllegalStateException{
        mediaMuxer.start();
    }

    @Override
    public void stop() throws IllegalStateException {
        mediaMuxer.stop();
    }

    @Override
    public void release() {
        mediaMuxer.release();
    }

    @Override
    public int addTrack(MediaFormat format) throws IllegalArgumentException, IllegalStateException {
        return mediaMuxer.addTrack(format);
    }

    @Override
    public int writeSampleData(int trackIndex, ByteBuffer byteBuf, SampleInfo sampleInfo) {
        // Unlike the other methods, failures here are caught: any exception is logged with its
        // stack trace and reported as -1, while 0 means the sample was handed to MediaMuxer.
        try {
            mediaMuxer.writeSampleData(trackIndex,byteBuf,sampleInfo.bufferInfo);
        }catch (Exception e){
            Logger2.error("AMediaMuxer","writeSampleData error "+ Log.getStackTraceString(e));
            return -1;
        }

        return 0;
    }
}
