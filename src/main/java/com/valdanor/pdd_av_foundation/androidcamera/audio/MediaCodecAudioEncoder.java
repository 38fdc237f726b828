/*
 * Encodes PCM frames to AAC with MediaCodec and delivers each encoded frame to an
 * EncodedFrameListener. initEncode configures and starts the codec and spawns a thread that calls
 * drainEncoder while running is true, then releases the codec; writeRawFrame feeds input on the
 * caller's thread. Each encoded buffer is copied into a pooled or heap buffer before the codec
 * buffer is given back. release either queues end-of-stream, so the thread stops once that flag
 * comes out, or clears running directly, then waits up to five seconds for the thread.
 */
package com.valdanor.pdd_av_foundation.androidcamera.audio;

import com.valdanor.pdd_av_foundation.pdd_media_core.PddFrame.RawFrame;
import com.valdanor.pdd_av_foundation.pdd_media_core.PddFrame.FrameRequest;
import com.valdanor.pdd_av_foundation.pdd_media_core.PddFrame.ByteBufferPool;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.SystemClock;
import android.util.Log;

import com.valdanor.logger.Logger2;
import com.valdanor.pdd_av_foundation.androidcamera.record.RecordMode;
import com.valdanor.pdd_av_foundation.pdd_media_core.codec.Codec;
import com.valdanor.pdd_av_foundation.pdd_media_core.util.ThreadHelper;
import com.valdanor.pinduoduo.executor.ThreadName;
import com.valdanor.pinduoduo.executor.ThreadPoolManager;

import java.io.IOException;
import java.nio.ByteBuffer;

public class MediaCodecAudioEncoder implements RecordCallback {

    private String TAG = "AVSDK#MediaCodecAudioEncoder";

    /**
     * Volatile because callers of writeRawFrame and the drain thread both read it, and both
     * release and the drain thread set it to null.
     */
    private volatile MediaCodec codec;
    private EncodedFrameListener outputListener;
    private ByteBuffer[] inputBuffers;
    private ByteBuffer[] outputBuffers;
    private RecordMode audioMode;
    /**
     * Shared stop flag for the drain loop; it is cleared by release, by a failed end-of-stream, by
     * an end-of-stream output buffer or by a drain error.
     */
    private volatile boolean running = false;
    private Thread encodeThread;
    /**
     * Optional; when null, each encoded frame is copied into a fresh heap buffer.
     */
    private FrameAllocator frameAllocator = null;

    @Override
    public void onRecordFrame(EncodedFrameListener listener) {
        this.outputListener = listener;
    }


    @Override
    public void setRecordMode(RecordMode mode) {
        Logger2.info("MediaRecorder#MediaCodecAudioEncoder", "setRecordMode: " + mode);
        this.audioMode = mode;
    }

    @Override
    public RecordMode getRecordMode() { return this.audioMode; }

    @Override
    public void setFrameAllocator(FrameAllocator allocator) { this.frameAllocator = allocator; }

    @Override
    public int initEncode(AudioConfig config) {
        Logger2.info("MediaRecorder#MediaCodecAudioEncoder", "initEncode start");
        MediaFormat audioFormat = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, config.getSampleRate(),
                    config.getChannelCount());
        audioFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        audioFormat.setInteger(MediaFormat.KEY_CHANNEL_MASK, config.getChannelMask());
        audioFormat.setInteger(MediaFormat.KEY_BIT_RATE, config.getBitRate());
        // Requests input buffers of at least 65536 bytes; a frame too large for its buffer makes
        // the put throw, and that exception is only logged.
        audioFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 65536);
        try {
            codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
            codec.configure(audioFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            codec.start();
            // running is set before the thread starts so that its loop does not exit on the first
            // check.
            running = true;
            encodeThread = ThreadPoolManager.getInstance().startTypeThread(ThreadName.MediaCodecAudioEncoder, new Runnable() {
                @Override
                public void run() {
                    // The output buffer array is fetched once here and refreshed only on
                    // INFO_OUTPUT_BUFFERS_CHANGED.
                    if (codec != null) {
                        outputBuffers = codec.getOutputBuffers();
                    }
                    while (running) {
                        drainEncoder();
                    }
                    // The codec is stopped and released on this thread after the loop, so release
                    // on the caller's side only waits for it.
                    releaseMediaCodec();
                }
            });
            Logger2.info("MediaRecorder#MediaCodecAudioEncoder", "initEncode finish " + codec);
        } catch (IOException e) {
            e.printStackTrace();
            Logger2.warn("MediaRecorder#MediaCodecAudioEncoder", "initEncode error = ", e);
            return -1;
        }

        return 0;
    }

    @Override
    public int writeRawFrame(RawFrame frame) {
        // Returns 0, not an error code, when no codec exists.
        if (codec == null) {
            Logger2.error("MediaRecorder#MediaCodecAudioEncoder","encode fail mediaCodec is null");
            return 0;
        }
        try {
            // Waits up to 100000 µs (100 ms) for an input buffer; a timeout returns -1 and drops
            // the frame, while other exceptions are logged and still return 0.
            int inputBufferIndex = codec.dequeueInputBuffer(100000);
            if (inputBufferIndex >= 0) {
                frame.getBuffer().rewind();
                inputBuffers = codec.getInputBuffers();
                ByteBuffer inputBuffer = inputBuffers[inputBufferIndex];
                inputBuffer.rewind();
                // Copies from the frame's position 0 up to its limit; the second rewind makes
                // remaining() equal that byte count again for the size argument.
                inputBuffer.put(frame.getBuffer());
                frame.getBuffer().rewind();
                // The frame timestamp is divided by 1000 before being queued; for example,
                // 2,000,000,000 becomes a presentation time of 2,000,000 µs.
                codec.queueInputBuffer(inputBufferIndex, 0, frame.getBuffer().remaining(),
                        frame.getTimestamp() / 1000, 0);
            } else {
                Logger2.error("MediaRecorder#MediaCodecAudioEncoder","encode fail dequeueInputBuffer is invalid");
                return -1;
            }
        } catch (Exception e) {
            Logger2.warn("MediaRecorder#MediaCodecAudioEncoder", "encode frame error", e);
        }
        return 0;
    }

    @Override
    public void release(boolean endOfStream) {
        Logger2.info("MediaRecorder#MediaCodecAudioEncoder", "release " + codec);
        // With endOfStream, the drain loop keeps going until the codec emits its end-of-stream
        // buffer, so pending frames are still delivered; otherwise the loop exits on its next
        // pass.
        if (endOfStream) {
            signalEndOfStream();
        } else {
            running = false;
        }
        if (encodeThread != null) {
            // Waits up to 5000 ms; codec is cleared afterwards whether or not the thread has
            // finished.
            ThreadHelper.joinThread(encodeThread, 5000);
            codec = null;
            encodeThread = null;
        }
    }

    private void signalEndOfStream() {
        Logger2.info("MediaRecorder#MediaCodecAudioEncoder", "signalEndOfStream " + codec);
        if (codec == null) {
            return;
        }

        try {
            // Waits up to 5 s for an input buffer to carry the empty end-of-stream marker; on a
            // timeout, running is cleared so the drain thread exits instead of waiting for that
            // marker.
            int inputBufferIndex = codec.dequeueInputBuffer(5000000);
            if (inputBufferIndex < 0) {
                Logger2.error("MediaRecorder#MediaCodecAudioEncoder", "can not get in put buffer dequeueInputBuffer = " + inputBufferIndex);
                running = false;
            }
            codec.queueInputBuffer(inputBufferIndex, 0, 0, 0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
        } catch (IllegalStateException ex) {
            Logger2.warn("MediaRecorder#MediaCodecAudioEncoder", "signalEndOfStream", ex);
            running = false;
        }
    }

    private void onAudioFrameEncoded(ByteBuffer buf, MediaCodec.BufferInfo bufferInfo) {
        // In this mode the codec's timestamp is replaced with the current elapsed-realtime value
        // in microseconds.
        if(audioMode == RecordMode.AUDIO_COMMENT_MODE){
            bufferInfo.presentationTimeUs = currentTimeUs();
        }

        // Frames whose timestamp is zero are dropped and never reach the listener.
        if (bufferInfo.presentationTimeUs == 0) {
            Logger2.warn("MediaRecorder#MediaCodecAudioEncoder","onAudioFrameEncoded presentationTimeUs is 0");
            return;
        }
        ByteBufferPool.PooledBuffer pooledBuffer = null;
        if (frameAllocator != null) {
            pooledBuffer = frameAllocator.allocate(buf.capacity());
        }
        // Copying from position 0 keeps byte offsets the same in both buffers, so
        // bufferInfo.offset and size apply to the copy unchanged; for example, offset 0 and size
        // 371 give limit 371 on each.
        ByteBuffer copyBuf = pooledBuffer != null ? pooledBuffer.buffer : ByteBuffer.allocate(buf.capacity());
        buf.rewind();
        copyBuf.put(buf);

        //按BufferInfo设置原始buffer和拷贝buffer的position和limit
        buf.position(bufferInfo.offset);
        buf.limit(bufferInfo.offset + bufferInfo.size);
        copyBuf.position(bufferInfo.offset);
        copyBuf.limit(bufferInfo.offset + bufferInfo.size);

        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        // The request carries its own BufferInfo, which holds the possibly rewritten timestamp.
        info.set(bufferInfo.offset, bufferInfo.size, bufferInfo.presentationTimeUs, bufferInfo.flags);
        FrameRequest frameRequest = new FrameRequest(copyBuf, copyBuf.capacity(),
                bufferInfo.presentationTimeUs, bufferInfo.presentationTimeUs, Codec.CodecType.MEDIA_CODEC_AAC, info);
        if (pooledBuffer != null) {
            // The pool hash becomes the request id only for pooled copies.
            frameRequest.setId(pooledBuffer.hash);
        }
        outputListener.onEncodedFrame(frameRequest);
    }

    protected long currentTimeUs() {
        // Millisecond resolution scaled to microseconds: 12345 ms of elapsed time gives 12345000.
        return SystemClock.elapsedRealtime() * 1000;
    }

    private void releaseMediaCodec() {
        Logger2.info("MediaRecorder#MediaCodecAudioEncoder", "releaseMediaCodec start " + codec);
        if (codec != null) {
            try {
                // A failing stop is only logged, so release still runs afterwards.
                codec.stop();
            } catch (Exception e) {
                Logger2.error("MediaRecorder#MediaCodecAudioEncoder", "releaseMediaCodec stop fail: " + Log.getStackTraceString(e));
            }

            codec.release();
            codec = null;
        }
        Logger2.info("MediaRecorder#MediaCodecAudioEncoder", "releaseMediaCodec finish " + codec);
    }

    private void drainEncoder() {
        try {
            MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
            // Waits up to 100 ms; INFO_TRY_AGAIN_LATER matches no branch, so the loop simply calls
            // again.
            int outputBufferIndex = codec.dequeueOutputBuffer(bufferInfo, 100000);
            if (outputBufferIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                outputBuffers = codec.getOutputBuffers();
            } else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                MediaFormat audioFormat = codec.getOutputFormat();
                outputListener.onFormatChanged(audioFormat);
            } else if (outputBufferIndex >= 0) {
                ByteBuffer buf = outputBuffers[outputBufferIndex];
                // The end-of-stream buffer still goes through the delivery below before the loop
                // ends.
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    running = false;
                }

                // Only a flags value exactly equal to BUFFER_FLAG_CODEC_CONFIG counts as config
                // data and is skipped.
                boolean isConfigData = bufferInfo.flags == MediaCodec.BUFFER_FLAG_CODEC_CONFIG;
                if (!isConfigData) {
                    onAudioFrameEncoded(buf, bufferInfo);
                }
                // The buffer is handed back only after onAudioFrameEncoded has copied it, which is
                // why the listener receives a copy and not the codec's buffer.
                codec.releaseOutputBuffer(outputBufferIndex, false);
            }
        } catch (Exception e) {
            // Any exception here stops the drain loop, after which the thread releases the codec.
            Logger2.warn("MediaRecorder#MediaCodecAudioEncoder", "drainEncoder failed", e);
            running = false;
        }
    }
}
