/*
 * Takes raw PCM frames from a capture pipeline, optionally time-stretches them with AudioTempo,
 * stamps each with a time derived from its byte length, and hands them to an encoder whose output
 * becomes the audio track of a shared MediaMuxerManager. init must succeed first: it resets the
 * timing state, registers the listener that adds the track and writes encoded chunks, initialises
 * the encoder and creates the encode thread. onFrame then queues each frame under this object's
 * lock and posts a task on that thread that processes the queue head. destroy posts a teardown
 * behind those tasks; it drains the queue, releases the encoder and muxer and quits the thread,
 * and the next init blocks until it has run.
 */
package com.valdanor.pdd_av_foundation.androidcamera.audio;

import android.media.AudioFormat;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.HandlerThread;
import android.os.SystemClock;

import com.dratalix.audio.audioenginesdk.effect.AudioTempo;
import com.valdanor.logger.Logger2;
import com.valdanor.pdd_av_foundation.androidcamera.monitor.RecordMonitor;
import com.valdanor.pdd_av_foundation.androidcamera.muxer.MediaMuxerManager;
import com.valdanor.pdd_av_foundation.androidcamera.record.RecordMode;
import com.valdanor.pdd_av_foundation.androidcamera.util.AbTestFlags;
import com.valdanor.pdd_av_foundation.pdd_media_core.PDDMCBase.Muxer;
import com.valdanor.pdd_av_foundation.pdd_media_core.PDDMCBase.TronApi;
import com.valdanor.pdd_av_foundation.pdd_media_core.PddFrame.FrameRequest;
import com.valdanor.pdd_av_foundation.pdd_media_core.PddFrame.RawFrame;
import com.valdanor.pdd_av_foundation.pdd_media_core.codec.Codec;
import com.valdanor.pdd_av_foundation.pdd_media_core.pipeline.FrameCallback;
import com.valdanor.pdd_av_foundation.pdd_media_core.util.ThreadHelper;
import com.valdanor.pinduoduo.executor.HandlerBuilder;
import com.valdanor.pinduoduo.executor.SafeHandler;
import com.valdanor.pinduoduo.executor.ThreadBiz;
import com.valdanor.pinduoduo.executor.ThreadName;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class AudioEncoderAndMuxerProcessor implements FrameCallback<RawFrame> {
    /**
     * Created at the end of a successful init and nulled by destroyReal; init waits while it is
     * non-null.
     */
    private HandlerThread encodeThread;
    private SafeHandler encodeHandler;
    private boolean started;
    private int audioTrackIndex;

    /**
     * Reused for every muxed sample; onEncodedFrame points its bufferInfo at each AAC chunk's
     * MediaCodec.BufferInfo before writing.
     */
    protected Muxer.SampleInfo bufferInfoHolder;

    /**
     * Nanosecond clock for computeSampleTimeNs: baseNanos anchors to elapsedRealtime at the first
     * frame, accumulatedNanos sums frame durations, and lastNanos is the offset of the frame just
     * stamped. init resets all three to 0.
     */
    protected volatile long lastNanos;
    protected volatile long baseNanos;
    protected volatile long accumulatedNanos;
    /**
     * Microsecond state for scaleTimestamp; a baseTimeUs of 0 means no anchor yet, so the next
     * call sets baseTimeUs and firstSourcePts.
     */
    protected volatile long lastPtsUs;
    protected volatile long firstSourcePts;
    protected volatile long baseTimeUs;

    private MediaMuxerManager muxerManager;
    private float speed;
    /**
     * A speed within this distance of 1 counts as 1 and leaves tempo off: 1.0005 gives no tempo,
     * 1.01 does.
     */
    final float speedEpsilon = 0.001f;
    private AudioTempo audioTempo;
    private boolean tempoEnabled;
    /**
     * onFrame adds from the caller thread under the lock, and processHead peeks and removes on the
     * encode thread under the same lock. A ConcurrentLinkedQueue is used when the flag is on.
     */
    private Queue<RawFrame> pendingFrames;
    /**
     * Pts of the last muxed sample, 0 before the first; it is used only to log gaps over 2 s.
     */
    private long sessionStartPts;
    private RecordMonitor eventListener;
    /**
     * Counts queue heads that came back null during the destroy drain; it is reported as an event
     * when above 0.
     */
    private long lossCount;
    /**
     * Receives the ids of muxed chunks when enableMemoryCache is on; the constructor hands it to
     * the encoder and teardown clears it.
     */
    private FrameAllocator memoryCache;
    private boolean fixMultiThread;
    private boolean enableMemoryCache;

    private  RecordCallback audioEncoder = new MediaCodecAudioEncoder();

    public AudioEncoderAndMuxerProcessor() {

       this.audioTrackIndex = -1;
        this.bufferInfoHolder = new Muxer.SampleInfo();
        this.memoryCache = new FrameAllocator();
        // Both flags are read once per instance, so the queue type chosen below holds for this
        // object's lifetime.
        fixMultiThread = AbTestFlags.isFlowControlEnabled("ab_fix_audio_encoder_multi_thread_p_6450");
        enableMemoryCache = AbTestFlags.isBoolConfigEnabled("ab_media_record_enable_memory_cache_6530");
        Logger2.info(TAG, "fixMultiThread: " + fixMultiThread + ", enableMemoryCache: " + enableMemoryCache);
        if (enableMemoryCache) {
            audioEncoder.setFrameAllocator(this.memoryCache);
        }
        if (fixMultiThread) {
            pendingFrames = new ConcurrentLinkedQueue<>();
        } else {
            pendingFrames = new LinkedList<>();
        }
    }

    public boolean isMemoryCacheEnabled() {
        return enableMemoryCache;
    }


    /**
     * Returns 0 on success. It returns -2000 if already started (or interrupted while waiting for
     * the last destroy's teardown), -2001 if the encoder rejects the config (started is reset),
     * and -2002 if the Tron library fails to load.
     */
    public synchronized int init(RecordMode mode, AudioConfig audioConfig, float speed, MediaMuxerManager muxer) {

        Logger2.info(TAG, "init " + this.encodeHandler);
        if (this.started) {
            Logger2.info(TAG, "has inited");
            return -2000;
        }
        // A teardown that destroy() posted may not have run yet; it would quit this session's
        // thread and release its encoder and muxer, so wait until it has cleared encodeThread.
        while (this.encodeThread != null) {
            try {
                // Woken by notifyAll at the end of destroyReal; wait releases this monitor so the
                // teardown's synchronized block can run.
                wait();
            } catch (InterruptedException e) {
                return -2000;
            }
        }

        this.sessionStartPts = 0;


        // Set before the encoder is initialised, so the listener registered below accepts its
        // format change.
        this.started = true;
        this.audioEncoder.setRecordMode(mode);
        this.muxerManager = muxer;
        // Frames left over from an earlier session are dropped.
        this.pendingFrames.clear();
        this.audioTrackIndex = -1;  // should be set default value
        this.baseTimeUs = 0;
        this.lastPtsUs = 0;
        this.firstSourcePts = 0;
        this.baseNanos = 0;
        this.accumulatedNanos = 0;
        this.lastNanos = 0;

        muxer.addExternalEncoder();
        this.lossCount = 0;

        // Encoder output arrives through this listener: the format change adds the audio track,
        // and each chunk is then written to that track.
        this.audioEncoder.onRecordFrame(new EncodedFrameListener() {
            @Override
            public void onFormatChanged(MediaFormat format) {
                if (!AudioEncoderAndMuxerProcessor.this.started) {
                    return;
                }

                // start to mux
                audioTrackIndex = muxer.addTrack(format);
                Logger2.info(TAG, "trackIndex " + audioTrackIndex + " format " + format);
                // If requestStart returns false, waits on the muxer's monitor in 100 ms slices
                // until isStarted is true; an interrupt ends the wait early and writing goes on
                // anyway.
                if (!muxer.requestStart()) {
                    synchronized (muxer) {
                        while (!muxer.isStarted()) {
                            try {
                                muxer.wait(100);
                            } catch (InterruptedException e) {
                                break;
                            }
                        }
                    }
                }

            }

            @Override
            public void onEncodedFrame(FrameRequest chunkRequest) {
                // Only MediaCodec AAC chunks refresh bufferInfo; a chunk from any other source is
                // written with the previous chunk's info. In AUDIO_COMMENT_MODE the pts passes
                // through scaleTimestamp.
                if (chunkRequest.getSource() == Codec.CodecType.MEDIA_CODEC_AAC) {
                    bufferInfoHolder.bufferInfo = (MediaCodec.BufferInfo) chunkRequest.getTag();
                    if (audioEncoder.getRecordMode() == RecordMode.AUDIO_COMMENT_MODE) {
                        bufferInfoHolder.bufferInfo.presentationTimeUs = scaleTimestamp(bufferInfoHolder.bufferInfo.presentationTimeUs);
                    }
                }
                if (sessionStartPts == 0) {
                    sessionStartPts = bufferInfoHolder.bufferInfo.presentationTimeUs;
                }
                // Logs when a chunk's pts lies more than 2,000,000 µs past the previous one; pts
                // 1,000,000 followed by 3,500,000 logs 2 s, in whole seconds.
                if (bufferInfoHolder.bufferInfo.presentationTimeUs > sessionStartPts + 2000000) {
                    Logger2.info(TAG, "audio frame time interval too max:"+ (bufferInfoHolder.bufferInfo.presentationTimeUs - sessionStartPts)/1000000 +"s");
                }
                sessionStartPts = bufferInfoHolder.bufferInfo.presentationTimeUs;
                muxer.writeSample(AudioEncoderAndMuxerProcessor.this.audioTrackIndex, chunkRequest.getBuffer(), bufferInfoHolder);
                // Ids of 0 and below are not returned to the cache.
                if (enableMemoryCache && chunkRequest.getId() > 0) {
                    memoryCache.add(chunkRequest.getId());
                }
            }

        });

        if (this.audioEncoder.initEncode(audioConfig) < 0) {
            this.started = false;
            Logger2.error(TAG, "initEncode error");
            return -2001;
        }

        if (!TronApi.loadTronLib()) {
            Logger2.error(TAG, " not load");
            return -2002;
        }

        this.speed = speed;
        // Tempo is set up only for a speed other than 1, with an AudioTempo sized to the config's
        // sample rate and channel count.
        if (Math.abs(getSpeed() - 1.0f) < speedEpsilon) {
            this.tempoEnabled = false;
        } else {
            this.tempoEnabled = true;
            audioTempo = new AudioTempo(audioConfig.getSampleRate(), audioConfig.getChannelCount());
            audioTempo.setTempo(speed);
        }
        // The thread and handler are created last, and onFrame queues nothing until encodeHandler
        // is set.
        this.encodeThread = ThreadHelper.getHandlerThread(ThreadName.AudioEncoderAndMuxerProcessor);
        this.encodeHandler = HandlerBuilder.forLooper(ThreadBiz.AVSDK, this.encodeThread.getLooper()).build();

        return 0;
    }

    public void setEventListener(RecordMonitor eventListener) {
        this.eventListener = eventListener;
    }


    @Override
    public synchronized void onFrame(RawFrame rawFrame) {
        // Frames arriving before init or after destroy are dropped. Each frame posts its own task
        // and each task handles at most the queue head, so a head the encoder rejects is retried
        // by the next posted task.
        if (started && encodeHandler != null) {
            pendingFrames.add(rawFrame);//入列
            this.encodeHandler.postTask("onFrame", this::encodeQueuedFrame);
        }
    }

    private static final String TAG = "MediaRecorder#AudioEncoderAndMuxerProcessor";

    private void encodeQueuedFrame() {
        processHead();
    }

    public synchronized void destroy() {

        Logger2.info(TAG, "destroy start " + this.encodeHandler);
        // Clearing started stops onFrame from queuing and makes the listener ignore format
        // changes. The teardown is posted on the encode handler, so tasks already queued for
        // earlier frames run first.
        this.started = false;
        if (this.encodeHandler == null) {
            return;
        }
        this.encodeHandler.postTask("destroy", this::destroyReal);
    }

    private void destroyReal() {

        Logger2.info(TAG, "destroy real start");
        if (this.audioTempo != null) {
            Logger2.info(TAG, "start audioTempo releaseTempo");
            this.audioTempo.releaseTempo();
            this.audioTempo = null;
        }

        // Drains exactly the frames queued when teardown starts, with one encodeRemains call each;
        // they go to the encoder without processHead's tempo and timestamp steps, and each is
        // removed whatever the encoder returns.
        int size = this.pendingFrames.size();
        this.lossCount = 0;
        while (size > 0) {
            Logger2.info(TAG, "start encode remaining frames:" + size);

            this.encodeRemains();
            --size;
        }
        this.pendingFrames.clear();
        Logger2.info(TAG, "loss frame count: " + lossCount);
        if (lossCount > 0 && this.eventListener != null) {
            this.eventListener.recordEvent("evt_audio_unexcepted_loss", lossCount);
        }
        Logger2.info(TAG, "start audioEncoder release");
        this.audioEncoder.release(true);
        try {
            Logger2.info(TAG, "start muxerManager stop");

            // If stopping throws, the muxer is released instead and teardown continues.
            this.muxerManager.requestStop();
        } catch (Exception e) {
            Logger2.warn(TAG, " fail to stop mediaMuxer ", e);
            this.muxerManager.releaseMuxer();
            e.printStackTrace();
        }

        this.memoryCache.clear();
        this.encodeThread.quit();
        // The thread and handler are cleared under this monitor and waiters are woken, which lets
        // a blocked init continue.
        synchronized (this) {
            this.encodeThread = null;
            this.encodeHandler = null;
            notifyAll();
        }
        Logger2.info(TAG, "destroy real end");
    }

    /**
     * With tempo on, the PCM is replaced by the time-stretched output, and width is set to its
     * byte length. The timestamp is then recomputed from that length, because the original no
     * longer matches the data. Both happen only while the frame is still marked released, as the
     * source delivers it; the mark is then cleared, so a head retried after the encoder rejects it
     * keeps its stretched buffer and timestamp.
     */
    private void processHead() {
        RawFrame audioFrame;
        // Only queue access is locked; tempo, timestamping and encoding run outside the lock, so
        // onFrame can queue while the head is being encoded.
        synchronized (this) {
            audioFrame = this.pendingFrames.peek();
        }
        if (audioFrame != null) {
            ByteBuffer frameBuffer;
            if (audioFrame.isReleased() && this.tempoEnabled && this.audioTempo != null) {
                frameBuffer = audioFrame.getBuffer();
                ((Buffer) frameBuffer).rewind();
                ByteBuffer resultbuffer = this.audioTempo.process(frameBuffer);
                ((Buffer) resultbuffer).rewind();
                audioFrame.setBuffer(resultbuffer);
                audioFrame.setWidth(resultbuffer.limit());
                ((Buffer) resultbuffer).rewind();
            }

            if (audioFrame.isReleased()) {
                // computeSampleTimeNs reads width as the PCM byte count, height as the sample
                // rate, stride as the channel count and rotation as the encoding.
                long pts = this.computeSampleTimeNs(audioFrame.getWidth(), audioFrame.getHeight(), audioFrame.getStride(), audioFrame.getRotation());
                audioFrame.setTimestamp(pts);
            }
            audioFrame.setReleased(false);
            // A negative return leaves the frame at the head; it is removed only once the encoder
            // accepts it.
            if (this.audioEncoder.writeRawFrame(audioFrame) >= 0) {
                synchronized (this) {
                    this.pendingFrames.remove();
                }
            }
        }

    }

    private void encodeRemains() {
        if (this.audioEncoder != null && this.pendingFrames != null && this.pendingFrames.size() != 0) {
            RawFrame audioFrame = this.pendingFrames.peek();
            if (audioFrame != null) {
                Logger2.info(TAG, "encodeRemains audioFrame:" + audioFrame.getTimestamp());
                this.audioEncoder.writeRawFrame(audioFrame);
                this.pendingFrames.remove();
            } else {
                ++this.lossCount;
            }

        } else {
            Logger2.info(TAG, "encodeRemains no need encode");
        }
    }

    private float getSpeed() {
        return this.speed;
    }

    private long scaleTimestamp(long srcUs) {
        if (this.tempoEnabled) {
            if (this.baseTimeUs == 0) {
                // The first call with tempo on anchors output to the current elapsedRealtime in
                // µs; later pts are the offset from the first source pts divided by speed. At
                // speed 2.0, a source pts 1,000,000 µs after the first gives baseTimeUs + 500,000.
                this.baseTimeUs = SystemClock.elapsedRealtime() * 1000;
                this.firstSourcePts = srcUs;
            }

            this.lastPtsUs = baseTimeUs + (long) ((srcUs - this.firstSourcePts) / getSpeed());
        } else {
            this.lastPtsUs = srcUs;
        }

        return this.lastPtsUs;
    }

    private long computeSampleTimeNs(int pcmBufferSize, int frequency, int channelCount, int encoding) {
        // Any encoding other than ENCODING_PCM_16BIT counts as one byte per sample.
        int bytePerSample = 1;
        switch (encoding) {
        case AudioFormat.ENCODING_PCM_16BIT:
            bytePerSample = 2;
            break;
        }
        // Frame duration in ns: 4096 bytes of 16-bit stereo at 44100 Hz gives 4096e9 / 176400 =
        // 23,219,954 ns. A zero rate or channel count throws ArithmeticException.
        long delUs = pcmBufferSize * 1000000000L / (frequency * channelCount * bytePerSample);
        if (baseNanos == 0) {
            baseNanos = SystemClock.elapsedRealtime() * 1000000;
        }
        this.lastNanos = accumulatedNanos;
        accumulatedNanos += delUs;
        // Returns the frame's start time: the first frame gets baseNanos, the second baseNanos
        // plus the first frame's duration, and so on.
        return lastNanos + baseNanos;
    }

}
