/*
 * Decodes the first audio track of a file into PCM chunks with Android's MediaExtractor and
 * MediaCodec. initWithFilePath must run first: it selects the audio track, records its sample
 * rate, channel count and duration, and starts a decoder. Each readData call then feeds at most
 * one compressed sample in and takes at most one output buffer out, returning its bytes, an empty
 * array or a zero-filled chunk. seekToPosition flushes the decoder and clears both end-of-stream
 * flags, isFinish reports the output end flag, and releaseResource stops and frees both objects.
 */
package com.dratalix.audio.audioenginesdk;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.SystemClock;
import android.util.Log;

import com.valdanor.logger.Logger2;

import java.io.File;
import java.nio.ByteBuffer;

public class AEAudioFileDemurer {
    private static String TAG ="AEAudioFileDemurerJNI";
    private File targetFile;
    private  int sampleRate_;
    private  int channel_;

    /**
     * Lets the first empty output pass through as an empty array; every later empty output is
     * replaced with silence in readData.
     */
    private boolean firstFrame_ = true;
    private boolean isLoop_ = false;

    private long durationMs_;
    private String filePath_;

    private MediaCodec mMediaDecode;
    private MediaExtractor mMediaExtractor;
    private ByteBuffer[] inputBuffers;
    private ByteBuffer[] outputBuffers;
    private MediaCodec.BufferInfo bufferInfo;
    private String mime = "audio/mp4a-latm";

    private  int totalSize =0;
    /**
     * Set once an end-of-stream input has been queued, which stops readData from feeding more
     * input; outputSawEos follows when the decoder emits its end flag.
     */
    private boolean inputSawEos=false;
    private boolean outputSawEos=false;

    /**
     * Returns 0 on success, -1 if setup fails but the path is an existing regular file, and -2 if
     * the path is missing or not a regular file.
     */
    public int initWithFilePath(String String) {
        targetFile = new File(String);
        mMediaExtractor =new MediaExtractor();
        Logger2.info(TAG,"initWithFilePath: "+String);
        try {
            mMediaExtractor.setDataSource(targetFile.getAbsolutePath());
            // When no track has an audio mime, createMediaFormat returns null, the next line
            // throws, and the catch below maps the failure to -1 or -2.
            MediaFormat format = createMediaFormat();
            durationMs_ = format.getLong(MediaFormat.KEY_DURATION);
            Logger2.info(TAG,"initWithFilePath: duration "+ durationMs_);
            String mime = format.getString(MediaFormat.KEY_MIME);
            Logger2.info(TAG,"mime:"+mime);
            mMediaDecode = MediaCodec.createDecoderByType(mime);
            mMediaDecode.configure(format, null, null, 0);
            mMediaDecode.start();
            // These cached arrays are indexed by the indexes that readData gets from the dequeue
            // calls; the output array is refreshed on INFO_OUTPUT_BUFFERS_CHANGED.
            inputBuffers =mMediaDecode.getInputBuffers();
            outputBuffers = mMediaDecode.getOutputBuffers();
            bufferInfo = new MediaCodec.BufferInfo();

            return  0;   //加载成功
        }catch (Exception e){
            Logger2.info(TAG,"exception: "+e+String);
            File file = new File(String);
            if(file.exists()&&file.isFile()){
                Logger2.info(TAG,"file len"+file.length());
                e.printStackTrace();
                return -1;
            }
            else {
                Logger2.info(TAG,"files does not exit");
                e.printStackTrace();
                return -2;
            }
        }
    }

    public  long getFileDuration(){
        return  durationMs_;
    }

    public  void setLoop(boolean isLoop){
        isLoop_ = isLoop;
    }

    public synchronized void seekToPosition(long ms){
        Logger2.info(TAG,"getFakeCurrentPosition position:"+ms);
        // Flushing drops buffers still queued from the old position, and clearing the flags lets
        // readData feed input again after the stream had ended.
        mMediaExtractor.seekTo(ms,MediaExtractor.SEEK_TO_CLOSEST_SYNC);
        mMediaDecode.flush();
        inputSawEos = false;
        outputSawEos =false;
    }
    /**
     * Selects the first track whose mime contains "audio/" and records its sample rate and channel
     * count; returns null if there is none.
     */
    private MediaFormat createMediaFormat(){
        for (int i =0;i<mMediaExtractor.getTrackCount();++i){
            MediaFormat trackFormat = mMediaExtractor.getTrackFormat(i);
            //mime
            String mime = trackFormat.getString(MediaFormat.KEY_MIME);
            if(mime.contains("audio/")){
                mMediaExtractor.selectTrack(i);
                sampleRate_ = trackFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                channel_ =  trackFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                return trackFormat;

            }
        }
        return null;
    }

    /**
     * Each call waits up to 5 * 1000 = 5000 microseconds (5 ms) for an input buffer and up to 5 ms
     * for an output buffer, so one call can block for about 10 ms.
     */
    public synchronized byte [] readData(){
        byte[] pcmData =new byte[0];
        long startTime = SystemClock.elapsedRealtime();
        if(!inputSawEos) {
            int inputIndex = mMediaDecode.dequeueInputBuffer(5 * 1000);
            if (inputIndex >= 0) {
                ByteBuffer buffer = inputBuffers[inputIndex];
                int sampleSize = mMediaExtractor.readSampleData(buffer, 0);

                // in loop mode, restart from the beginning when the track is exhausted
                if (isLoop_ && sampleSize <= 0) {
                    mMediaExtractor.seekTo(0, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
                    sampleSize = mMediaExtractor.readSampleData(buffer, 0);
                }

                if (sampleSize > 0) {
                    long pts = mMediaExtractor.getSampleTime();
                    mMediaDecode.queueInputBuffer(inputIndex, 0, sampleSize, pts, 0);
                    mMediaExtractor.advance();
                } else {
                    inputSawEos = true;
                    // The end-of-stream marker carries no data and a fixed timestamp of 5000.
                    mMediaDecode.queueInputBuffer(inputIndex, 0, 0, 5 * 1000, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                }

            }
        }

        int outputBufferIndex =mMediaDecode.dequeueOutputBuffer(bufferInfo,5 * 1000);
        if(outputBufferIndex >=0){
            // Codec-config output carries no PCM; it is released and the empty array is returned
            // at once, skipping the end-of-stream and filler checks.
            if((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG)!=0){
                mMediaDecode.releaseOutputBuffer(outputBufferIndex, false);
                Logger2.info(TAG,"readData: codec config"+0);
                return  pcmData;
            }
            else if (bufferInfo.size > 0) {
                ByteBuffer buffer = outputBuffers[outputBufferIndex];
                byte[] data = new byte[bufferInfo.size];
                // Copies bufferInfo.size bytes from the buffer's position; clear resets position
                // and limit before the buffer goes back to the codec.
                buffer.get(data);
                buffer.clear();
                pcmData =data;
            }
            mMediaDecode.releaseOutputBuffer(outputBufferIndex, false);
            // Needs both the queued input end and the end flag on this output buffer.
            if(inputSawEos&& (bufferInfo.flags& MediaCodec.BUFFER_FLAG_END_OF_STREAM)!=0){
                outputSawEos =true;
            }
            // After the first frame, an empty output becomes 2048 zero bytes for mono and 4096 for
            // any other channel count; this also covers a zero-size end-of-stream buffer.
            if(pcmData.length ==0) {
                if(!firstFrame_) {
                    if(channel_==1)
                        pcmData = new byte[2048];
                    else
                        pcmData = new byte[4096];
                }
                else {
                    firstFrame_ = false;
                }
                Logger2.info(TAG,"pcmData len is 0");

            }
        }
        else if(outputBufferIndex==MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED){
            outputBuffers = mMediaDecode.getOutputBuffers();
            Logger2.info(TAG,"INFO_OUTPUT_BUFFERS_CHANGED: "+outputBufferIndex);
        }
        else if(outputBufferIndex==MediaCodec.INFO_OUTPUT_FORMAT_CHANGED){
            Logger2.info(TAG,"INFO_OUTPUT_FORMAT_CHANGED: "+outputBufferIndex);

            MediaFormat mediaFormat = mMediaDecode.getOutputFormat();
        }
        else {
            Logger2.info(TAG,"outputBufferIndex is:"+outputBufferIndex);
        }
        long endTime = SystemClock.elapsedRealtime();
        return pcmData;
    }

    /**
     * Exceptions, such as those from calling this before a successful init, are caught and
     * printed.
     */
    public void releaseResource(){
        Logger2.info(TAG,"releaseResource");
        try{
            mMediaDecode.stop();
            mMediaDecode.release();
            mMediaExtractor.release();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Stays false in loop mode while the track keeps rewinding.
     */
    public  boolean isFinish(){
        return outputSawEos;
    }

    public  int getSampleRate(){
        return sampleRate_;
    }

    public   int getChannel(){
        return channel_;
    }
    public void printSome(int arg0){
        Log.i("AudioEngineTAG","printSome"+arg0);
    }
}
