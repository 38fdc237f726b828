/*
 * Wraps an Android MediaCodec AAC encoder. The caller's thread queues PCM through encode, while a
 * pool thread started in initEncode loops over drainEncoder and passes each encoded buffer to the
 * registered EncodedAudioCallback. The callback must be registered before initEncode, because the
 * drain thread calls it without a null check. The running flag and the volatile mediaCodec are
 * shared between the two threads. release ends the loop, waits for the thread, then stops and
 * frees the codec.
 */
package com.dratalix.audio.audioenginesdk.codec;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.SystemClock;

import com.dratalix.audio.audioenginesdk.base.ThreadUtils;
import com.valdanor.logger.Logger2;
import com.valdanor.pinduoduo.executor.ThreadName;
import com.valdanor.pinduoduo.executor.ThreadPoolManager;

import java.io.IOException;
import java.nio.ByteBuffer;

public class NativeAudioMediaCodecEncoder implements IAEAudioEncoder {
    private final static String TAG = "audio_engine_NativeEncoder";

    private volatile MediaCodec mediaCodec;
    private ByteBuffer[] inputBuffers;
    private ByteBuffer[] outputBuffers;
    private EncodedAudioCallback encodedAudioCallback;

    private static final String MIME_TYPE = "audio/mp4a-latm";
    /**
     * Wait of 100 ms, in microseconds, for both input and output buffer dequeues.
     */
    private static final int TIMEOUT_USEC = 100000;
    /**
     * Up to 5 s to obtain an input buffer for the end-of-stream marker.
     */
    private static final int SIGNAL_IN_BUFFER_TIMEOUT_USEC = 5000000;

    private volatile boolean running = false;
    private Thread innerThread = null;
    private static final int MEDIA_CODEC_RELEASE_TIMEOUT_MS = 5000;

    /**
     * Takes the output buffer array once before draining; later INFO_OUTPUT_BUFFERS_CHANGED
     * results refresh it.
     */
    private Runnable threadRunnable = new Runnable() {
        @Override
        public void run() {
            if (mediaCodec != null) {
                outputBuffers = mediaCodec.getOutputBuffers();
            }
            Logger2.info(TAG, "drain begin");
            while (running) {
                drainEncoder();
            }
        }
    };

    private void releaseMediaCodec() {
        if (mediaCodec != null) {
            mediaCodec.stop();
            mediaCodec.release();
            mediaCodec = null;
        }
    }

    /**
     * Each call blocks up to TIMEOUT_USEC, and other negative results such as a timeout fall
     * through so the loop simply retries. Any exception is logged and swallowed, so the loop keeps
     * going until running is cleared.
     */
    private void drainEncoder() {
        try {
            MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();

            int outputBufferIndex = mediaCodec.dequeueOutputBuffer(bufferInfo, TIMEOUT_USEC);
            if (outputBufferIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                outputBuffers = mediaCodec.getOutputBuffers();
            } else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // should happen before receiving buffers, and should only happen once
                Logger2.info(TAG, "this callback:" + encodedAudioCallback + ",codec:" + mediaCodec);
                encodedAudioCallback.onEncodedReady(mediaCodec.getOutputFormat());

            } else if (outputBufferIndex >= 0) {
                ByteBuffer encodeddata = outputBuffers[outputBufferIndex];

                // An end-of-stream buffer ends the loop after this pass, but its data is still
                // delivered and released first.
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    running = false;
                }
                // The data is copied inside onAudioFrameEncoded, so the callback may keep its
                // frame after the codec buffer is returned.
                onAudioFrameEncoded(encodeddata, bufferInfo);
                mediaCodec.releaseOutputBuffer(outputBufferIndex, false);
            }
        } catch (Exception e) {
            Logger2.info(TAG, "drainEncoder failed: " + e + ",message:" + e.getMessage());
        }
    }

    /**
     * Queues an empty buffer flagged END_OF_STREAM so the drain loop stops once the codec has
     * emitted all pending output. If no input buffer appears within 5 s, or the codec is in the
     * wrong state, running is cleared instead.
     */
    private void signalEndOfStream() {
        try {
            int inputBufferId = mediaCodec.dequeueInputBuffer(SIGNAL_IN_BUFFER_TIMEOUT_USEC);
            if (inputBufferId < 0) {
                Logger2.info(TAG, "can not get in put buffer dequeueInputBuffer = " + inputBufferId);
                running = false;
            }
            mediaCodec.queueInputBuffer(inputBufferId, 0, 0, 0L,
                    MediaCodec.BUFFER_FLAG_END_OF_STREAM);
        } catch (IllegalStateException e) {
            Logger2.info(TAG, "signalEndOfStream:" + e);
            running = false;
        }
    }

    /**
     * Current elapsed-realtime clock in microseconds, e.g. 5,000,000,000 ns gives 5,000,000.
     */
    protected long getPTSUs() {
        long result = SystemClock.elapsedRealtimeNanos() / 1000L;
        return result;
    }

    @Override
    public void registerEncodedAudioFrameCallback(EncodedAudioCallback encodedAudioCallback) {
        Logger2.info(TAG, "registerEncodedAudioFrameCallback :" + encodedAudioCallback);
        this.encodedAudioCallback = encodedAudioCallback;
        Logger2.info(TAG, "registerEncodedAudioFrameCallback  this:" + this.encodedAudioCallback);
    }


    @Override
    public int initEncode(AudioEncodeConfig audioEncodeConfig) {
        Logger2.info(TAG, "init encoder");
        MediaFormat format = MediaFormat.createAudioFormat(MIME_TYPE,
                audioEncodeConfig.getAudioSampleRate(), audioEncodeConfig.getChannelCount());

        format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        // Mask value chosen in create; the channel count is set separately through
        // createAudioFormat.
        format.setInteger(MediaFormat.KEY_CHANNEL_MASK, audioEncodeConfig.getAudioChannel());
        format.setInteger(MediaFormat.KEY_BIT_RATE, audioEncodeConfig.getAudioBitRate());
        // Declares input buffers of up to 65536 bytes per queued PCM frame.
        format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 65536);

        try {
            mediaCodec = MediaCodec.createEncoderByType(MIME_TYPE);
            mediaCodec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            mediaCodec.start();
            // running must be true before the drain thread starts, or its loop would exit at once.
            running = true;

            innerThread = ThreadPoolManager.getInstance().startTypeThread(ThreadName.AudioEngine, threadRunnable);
            Logger2.info(TAG, "thread pool");

        } catch (IOException e) {
            e.printStackTrace();
            Logger2.info(TAG, "initEncode error = " + e);
            // Only an IOException from createEncoderByType maps to -1; configure or start failures
            // propagate as runtime exceptions.
            return -1;
        }
        return 0;
    }

    @Override
    public int encode(AudioFrame pcmAudioFrame) {
        try {
            // Waits up to 100 ms; with no free input buffer the frame is dropped and -1 returned.
            int inputBufferId = mediaCodec.dequeueInputBuffer(TIMEOUT_USEC);
            if (inputBufferId < 0) {
                return -1;
            }
            // The input array is fetched fresh for every frame rather than cached.
            inputBuffers = mediaCodec.getInputBuffers();
            ByteBuffer inputBuffer = inputBuffers[inputBufferId];
            inputBuffer.rewind();
            // Copies from the frame buffer's position to its limit, but the size queued below is
            // its capacity; the two match only when position is 0 and limit equals capacity.
            inputBuffer.put(pcmAudioFrame.getData());
            mediaCodec.queueInputBuffer(inputBufferId, 0, pcmAudioFrame.getData().capacity(),
                    pcmAudioFrame.getTimeStamp(), 0);
        } catch (IllegalStateException e) {
            Logger2.info(TAG, "encode frame error:" + e + ", message:" + e.getMessage());
        }
        // An IllegalStateException is logged and 0 is still returned.
        return 0;
    }

    @Override
    public void release(boolean needFlush) {
        Logger2.info(TAG, "release wait:" + needFlush);
        // With needFlush the codec drains to end of stream; without it the loop stops after its
        // current dequeue, which can take up to 100 ms.
        if (needFlush) {
            signalEndOfStream();
        } else {
            running = false;
        }

        if (innerThread != null) {
            // Waits at most 5 s for the drain thread before stopping the codec; the codec is only
            // released when a thread was started.
            ThreadUtils.joinUninterruptibly(innerThread, MEDIA_CODEC_RELEASE_TIMEOUT_MS);
            releaseMediaCodec();
            innerThread = null;
        }

        Logger2.info(TAG, "release end wait:" + needFlush);

    }

    /**
     * Copies the whole codec output buffer into a heap buffer, so AEAudioMediaCodecEncoder can
     * call array() and the codec buffer can be returned right after. Position and limit are then
     * set to the payload window [offset, offset + size), and BufferInfo is copied into a new
     * object passed as extension information.
     */
    private void onAudioFrameEncoded(ByteBuffer encodedData, MediaCodec.BufferInfo bufferInfo) {
        encodedData.rewind();
        ByteBuffer byteBufferAAC = ByteBuffer.allocate(encodedData.capacity());
        byteBufferAAC.put(encodedData);

        encodedData.position(bufferInfo.offset);
        encodedData.limit(bufferInfo.offset + bufferInfo.size);
        byteBufferAAC.position(bufferInfo.offset);
        byteBufferAAC.limit(bufferInfo.offset + bufferInfo.size);

        MediaCodec.BufferInfo mbufferInfo = new MediaCodec.BufferInfo();
        mbufferInfo.set(bufferInfo.offset, bufferInfo.size, bufferInfo.presentationTimeUs, bufferInfo.flags);
        EncodedAudioFrame encodedAudioFrame = new EncodedAudioFrame(byteBufferAAC,
                byteBufferAAC.capacity(),
                bufferInfo.presentationTimeUs,
                bufferInfo.presentationTimeUs,
                TronAudioCodec.AudioCodecType.MEDIA_CODEC_AAC, mbufferInfo);
        encodedAudioCallback.onEncodedAudioFrame(encodedAudioFrame);
    }




}
