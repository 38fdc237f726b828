package com.valdanor.pdd_av_foundation.androidcamera.audio;

import android.media.MediaCodec;
import android.media.MediaFormat;

import com.valdanor.logger.Logger2;
import com.valdanor.pdd_av_foundation.androidcamera.monitor.RecordMonitor;
import com.valdanor.pdd_av_foundation.androidcamera.muxer.MediaMuxerManager;
import com.valdanor.pdd_av_foundation.androidcamera.stats.CameraStats;
import com.valdanor.pdd_av_foundation.pdd_media_core.PDDMCBase.Muxer;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * One MediaCodec encoder feeding a track of the shared muxer. prepare sets up the codec;
 * drainEncoder moves its output into the muxer, adding the track and waiting for the muxer to
 * start on the first format change.
 */
public abstract class BaseEncoder {
    private static final long TIMEOUT_US = 10000;

    protected String tag = "MediaRecorder#BaseEncoder";
    protected MediaCodec codec;
    protected final MediaMuxerManager muxer;
    protected EncoderListener listener;
    protected RecordMonitor statusListener;
    protected CameraStats cameraStats;
    protected int codecType;
    protected int outputIndex = -1;
    protected volatile boolean recording;
    protected volatile boolean paused;
    protected volatile boolean stopped;
    protected volatile boolean released;
    private boolean muxerStarted;
    private long lastPresentationTimeUs;
    private final MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();

    /**
     * An encoder given a muxer joins it at once; the video flag only names the encoder in logs.
     */
    protected BaseEncoder(MediaMuxerManager muxer, EncoderListener listener, boolean video) {
        this.muxer = muxer;
        this.listener = listener;
        tag = video ? "MediaRecorder#VideoEncoder" : "MediaRecorder#AudioEncoder";
        if (muxer != null) {
            muxer.addEncoder(this);
        }
    }

    public abstract int prepare() throws IOException;

    public void startRecording() {
        Logger2.info(tag, "startRecording");
        recording = true;
        paused = false;
        stopped = false;
    }

    public void stopRecording() {
        Logger2.info(tag, "stopRecording");
        stopped = true;
        recording = false;
    }

    public void setEncodeType(int codecType) {
        this.codecType = codecType;
    }

    public void setStatusListener(RecordMonitor statusListener) {
        this.statusListener = statusListener;
    }

    /**
     * Ties the encoder to the camera session's stats; true while it is recording.
     */
    public boolean bindFrame(CameraStats stats) {
        this.cameraStats = stats;
        return recording;
    }

    /**
     * Presentation times never go backwards, which the muxer requires.
     */
    protected long currentTimeUs() {
        long now = System.nanoTime() / 1000L;
        if (now < lastPresentationTimeUs) {
            now = lastPresentationTimeUs;
        }
        lastPresentationTimeUs = now;
        return now;
    }

    /**
     * Queues length bytes of PCM to the codec; a null buffer or length 0 ends the stream.
     */
    protected void encodeFrame(ByteBuffer buffer, int length, long presentationTimeUs) {
        if (!recording || codec == null) {
            return;
        }
        try {
            int index = codec.dequeueInputBuffer(TIMEOUT_US);
            if (index < 0) {
                return;
            }
            ByteBuffer input = codec.getInputBuffer(index);
            input.clear();
            if (buffer != null && length > 0) {
                input.put(buffer);
                codec.queueInputBuffer(index, 0, length, presentationTimeUs, 0);
            } else {
                codec.queueInputBuffer(index, 0, 0, presentationTimeUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
            }
        } catch (IllegalStateException e) {
            Logger2.warn(tag, "encodeFrame", e);
        }
    }

    /**
     * Writes all pending output to the muxer; returns true once the end of stream came out.
     */
    protected boolean drainEncoder() {
        if (codec == null || muxer == null) {
            return false;
        }
        while (true) {
            int index;
            try {
                index = codec.dequeueOutputBuffer(bufferInfo, TIMEOUT_US);
            } catch (IllegalStateException e) {
                Logger2.warn(tag, "drainEncoder", e);
                return true;
            }
            if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                return false;
            } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                if (muxerStarted) {
                    Logger2.error(tag, "format changed twice");
                    continue;
                }
                MediaFormat format = codec.getOutputFormat();
                outputIndex = muxer.addTrack(format);
                muxerStarted = muxer.requestStart();
                if (!muxerStarted) {
                    synchronized (muxer) {
                        while (!muxer.isStarted() && !stopped) {
                            try {
                                muxer.wait(100);
                            } catch (InterruptedException e) {
                                break;
                            }
                        }
                    }
                    muxerStarted = muxer.isStarted();
                }
            } else if (index >= 0) {
                ByteBuffer encoded = codec.getOutputBuffer(index);
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    bufferInfo.size = 0;
                }
                if (bufferInfo.size != 0 && encoded != null && muxerStarted) {
                    encoded.position(bufferInfo.offset);
                    encoded.limit(bufferInfo.offset + bufferInfo.size);
                    Muxer.SampleInfo sampleInfo = new Muxer.SampleInfo();
                    sampleInfo.bufferInfo = bufferInfo;
                    muxer.writeSample(outputIndex, encoded, sampleInfo);
                }
                codec.releaseOutputBuffer(index, false);
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    return true;
                }
            }
        }
    }

    /**
     * Stops and frees the codec and leaves the muxer; the listener hears the encoder stopped.
     */
    protected void release() {
        if (released) {
            return;
        }
        released = true;
        if (codec != null) {
            try {
                codec.stop();
            } catch (Exception e) {
                Logger2.warn(tag, "codec stop", e);
            }
            codec.release();
            codec = null;
        }
        if (muxer != null && muxerStarted) {
            muxer.requestStop();
        } else if (muxer != null) {
            muxer.stopWithoutStart();
        }
        muxerStarted = false;
        if (listener != null) {
            listener.onEncoderStopped(this);
        }
    }
}
