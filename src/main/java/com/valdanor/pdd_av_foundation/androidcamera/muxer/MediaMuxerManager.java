/*
 * Drives one video and one audio encoder, plus any external participants, into a single muxer
 * output. `encoderCount` comes from `addEncoder` and `addExternalEncoder`. Each participant's
 * `requestStart` raises `startedCount`, and when it equals `encoderCount` the muxer starts, so
 * every track must be added before that last call. Samples are written only while `startedCount`
 * is positive. Matching `requestStop` calls count back down, and at zero or below the muxer is
 * stopped, released and the callback gets `onFinish`. The instance monitor guards the counters and
 * muxer, while the separate lock guards only `muxerCallback`.
 */
package com.valdanor.pdd_av_foundation.androidcamera.muxer;

import android.media.MediaFormat;
import android.util.Log;

import com.valdanor.logger.Logger2;
import com.valdanor.pdd_av_foundation.androidcamera.audio.AudioRecordEncoder;
import com.valdanor.pdd_av_foundation.androidcamera.audio.BaseEncoder;
import com.valdanor.pdd_av_foundation.androidcamera.audio.VideoFrameInput;
import com.valdanor.pdd_av_foundation.androidcamera.monitor.RecordMonitor;
import com.valdanor.pdd_av_foundation.pdd_media_core.PDDMCBase.Muxer;
import com.valdanor.pdd_av_foundation.pdd_media_core.PDDMCBase.SystemMuxer;
import com.valdanor.pdd_av_foundation.pdd_media_core.PDDMCBase.TronMuxer;
import com.valdanor.pinduoduo.executor.SafeHandler;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;

public class MediaMuxerManager {
    /**
     * Guards only `muxerCallback`, so `setMuxerCallback` can swap it without taking the instance
     * monitor held by the synchronized methods.
     */
    private Object lock = new Object();
    private BaseEncoder videoEncoder;
    private BaseEncoder audioEncoder;
    private Muxer muxer;
    /**
     * Number of participants that called `requestStart` and not yet `requestStop`; the muxer
     * starts when it reaches `encoderCount` and stops when it falls to zero or below.
     */
    private int startedCount;
    /**
     * `addEncoder` recomputes this from the two encoder slots, and each `addExternalEncoder` call
     * raises it by one. A later `addEncoder` therefore overwrites earlier external increments.
     */
    private int encoderCount;
    private boolean ready = true;
    /**
     * `requestStart` and `requestStop` replace this object rather than calling set. `isStarted`
     * reads it without the monitor.
     */
    private AtomicBoolean started;
    private MuxerCallback muxerCallback;
    private int orientation;
    private RecordMonitor statusListener;
    private String outputPath;
    private SafeHandler trackerConfig;
    private MuxerStateListener muxerStateListener;

    public interface MuxerCallback {
        void onFinish();

        void onRelease();

        default void onStart() {

        }
    }

    public interface MuxerStateListener {
        void onStopped();

        void onReset();
    }


    /**
     * A `muxerType` of 1 selects `TronMuxer` and any other value `SystemMuxer`. In landscape the
     * hint is fixed at 90 degrees, and the orientation argument is then kept only for
     * `getOrientation`.
     */
    public MediaMuxerManager(String path, int orientation, int muxerType, boolean isLandscape, SafeHandler handler, String pddRecorderExtra) throws IOException {
        Logger2.info("MediaRecorder#MediaMuxerManager", "MediaMuxerManager outputPath: " + path);
        outputPath = path;
        trackerConfig = handler;
        if (muxerType == 1) {
            Logger2.info("MediaRecorder#MediaMuxerManager", "new tronMuxer");
            muxer = new TronMuxer(outputPath, 0, pddRecorderExtra);
        } else {
            Logger2.info("MediaRecorder#MediaMuxerManager", "new AMediaMuxer");
            muxer = new SystemMuxer(outputPath, 0, pddRecorderExtra);
        }
        this.orientation = orientation;
        if (isLandscape) {
            muxer.setOrientationHint(90);
        } else {
            muxer.setOrientationHint(this.orientation);
        }
        startedCount = 0;
        encoderCount = 0;
        started = new AtomicBoolean(false);
    }

    public void setMuxerCallback(MuxerCallback callback) {
        Logger2.info("MediaRecorder#MediaMuxerManager", "setMediaMuxerCallback " + callback);
        synchronized (lock) {
            muxerCallback = callback;
        }
    }


    public void setStatusListener(RecordMonitor statusListener) {
        this.statusListener = statusListener;
    }

    /**
     * Only the video result is checked: non-zero is returned at once and audio is never prepared.
     * The audio result is discarded, so 0 means video succeeded or was absent.
     */
    public int prepare() throws IOException {
        int retval = 0;
        if (videoEncoder != null) {
            Logger2.info("MediaRecorder#MediaMuxerManager", "video encoder prepare");
            retval = videoEncoder.prepare();
            if (retval != 0) {
                Logger2.error("MediaRecorder#MediaMuxerManager", "video encoder prepare fail");
                return retval;
            }
        }
        if (audioEncoder != null) {
            Logger2.info("MediaRecorder#MediaMuxerManager", "audio encoder prepare");
            audioEncoder.prepare();
        }
        return retval;
    }

    public void startRecording() {
        if (videoEncoder != null) {
            Logger2.info("MediaRecorder#MediaMuxerManager", "video encoder startRecording");
            videoEncoder.startRecording();
        }
        if (audioEncoder != null) {
            Logger2.info("MediaRecorder#MediaMuxerManager", "audio encoder startRecording");
            audioEncoder.startRecording();
        }
    }

    /**
     * Both slots are cleared after stopping, so later `prepare` or `startRecording` calls do
     * nothing until encoders are added again; `encoderCount` is left as it was.
     */
    public void stopRecording() {
        if (videoEncoder != null) {
            Logger2.info("MediaRecorder#MediaMuxerManager", "video encoder stopRecording");
            videoEncoder.stopRecording();
        }
        videoEncoder = null;
        if (audioEncoder != null) {
            Logger2.info("MediaRecorder#MediaMuxerManager", "audio encoder stopRecording");
            audioEncoder.stopRecording();
        }
        audioEncoder = null;
    }

    /**
     * A second encoder of the same kind replaces the first without raising the count. For example,
     * video then audio gives `encoderCount` 2.
     */
    public void addEncoder(final BaseEncoder encoder) {
        if (encoder instanceof VideoFrameInput) {
            Logger2.info("MediaRecorder#MediaMuxerManager", "add video encoder");
            videoEncoder = encoder;
        } else if (encoder instanceof AudioRecordEncoder) {
            Logger2.info("MediaRecorder#MediaMuxerManager", "add audio encoder");
            audioEncoder = encoder;
        } else {
            throw new IllegalArgumentException("unsupported encoder");
        }
        encoderCount = (videoEncoder != null ? 1 : 0) + (audioEncoder == null ? 0 : 1);
    }

    /**
     * Raises the expected count without storing an encoder, so the muxer waits for one more
     * `requestStart` before starting.
     */
    public void addExternalEncoder() {
        Logger2.info("MediaRecorder#MediaMuxerManager", "addExternalEncoder");
        encoderCount += 1;
    }

    /**
     * With `encoderCount` 2, the first call returns false and the second starts the muxer and
     * returns true. A start failure reports -4001 and leaves started false. Extra calls push
     * `startedCount` past `encoderCount`, so the start is never retried. `statusListener` is used
     * unchecked and must be set before the final call.
     */
    public synchronized boolean requestStart() {
        startedCount++;
        // 规定了所有类型的编码器，且均已请求开启，开启混流器
        if ((encoderCount > 0) && (startedCount == encoderCount)) {
            try {
                muxer.start();
                Logger2.info("MediaRecorder#MediaMuxerManager", "start mStartedCount " + startedCount + " mEncoderCount " + encoderCount + "  isStart = " + started.get());
                started = new AtomicBoolean(true);
                statusListener.setMuxerStarted(true);
                synchronized (lock) {
                    if (muxerCallback != null) {
                        muxerCallback.onStart();
                    }
                }
            } catch (Exception e) {
                Logger2.warn("MediaRecorder#MediaMuxerManager", Log.getStackTraceString(e));
                statusListener.recordError(-4001);
            }
            notifyAll();
        }
        return started.get();
    }


    /**
     * Stop runs only if the muxer started and catches only `IllegalStateException`, but release
     * runs whenever a muxer exists. Afterwards the muxer is null, so `addTrack` and `writeSample`
     * do nothing. `onStopped` precedes `onFinish`, and clearing the callback makes `onFinish` fire
     * at most once.
     */
    public synchronized void requestStop() {
        Logger2.info("MediaRecorder#MediaMuxerManager", "stop mStartedCount " + startedCount + " mEncoderCount " + encoderCount);
        startedCount--;
        if ((encoderCount > 0) && (startedCount <= 0)) {
            if (started.get() && (muxer != null)) {
                try {
                    Logger2.info("MediaRecorder#MediaMuxerManager", "mMediaMuxer.stop()");
                    muxer.stop();
                } catch (final IllegalStateException e) {
                    Logger2.warn("MediaRecorder#MediaMuxerManager", "mediaMuxer stop failed: " + Log.getStackTraceString(e));
                }
            }
            if (muxer != null) {
                try {
                    Logger2.info("MediaRecorder#MediaMuxerManager", "mMediaMuxer.release()");
                    muxer.release();
                    muxer = null;
                } catch (final Throwable e) {
                    muxer = null;
                    Logger2.warn("MediaRecorder#MediaMuxerManager", "mediaMuxer release failed: " + Log.getStackTraceString(e));

                }
            }

            if (muxerStateListener != null) {
                muxerStateListener.onStopped();
            }

            Logger2.info("MediaRecorder#MediaMuxerManager", "stop record in muxer time is " + System.currentTimeMillis());
            started = new AtomicBoolean(false);
            synchronized (lock) {
                if (muxerCallback != null) {
                    Logger2.info("MediaRecorder#MediaMuxerManager", "mMediaMuxerCallback.onFinishMediaMutex()");
                    muxerCallback.onFinish();
                    muxerCallback = null;
                }
            }


        }
    }

    /**
     * Delivers `onFinish` without touching the muxer or changing `startedCount`, and only while
     * the start count is zero or below.
     */
    public synchronized void stopWithoutStart() {
        Logger2.info("MediaRecorder#MediaMuxerManager", "stopWithoutStart mStartedCount " + startedCount + " mEncoderCount " + encoderCount);
        if ((encoderCount > 0) && (startedCount <= 0)) {
            synchronized (lock) {
                if (muxerCallback != null) {
                    Logger2.info("MediaRecorder#MediaMuxerManager", "mMediaMuxerCallback.onFinishMediaMutex()");
                    muxerCallback.onFinish();
                    muxerCallback = null;
                }
            }
        }
    }


    /**
     * Neither stops nor releases the muxer; it only sends `onReset`, hands the callback
     * `onRelease` and then drops the callback.
     */
    public synchronized void releaseMuxer() {

        if (muxerStateListener != null) {
            muxerStateListener.onReset();
        }

        synchronized (lock) {
            if (muxerCallback != null) {
                muxerCallback.onRelease();
                muxerCallback = null;
            }
        }
    }


    /**
     * All tracks must be added before the last requestStart starts the muxer. The started and
     * null-muxer paths return 0, the same value as a valid first track index; a rejected format
     * returns -1.
     */
    public synchronized int addTrack(MediaFormat format) {
        Logger2.info("MediaRecorder#MediaMuxerManager", "addTrack mStartedCount " + startedCount + " mEncoderCount " + encoderCount + "  isStart = " + started.get());
        if (started.get()) {
            Logger2.error("MediaRecorder#MediaMuxerManager", "muxer already started");
            return 0;
        }
        if (muxer == null) {
            Logger2.warn("MediaRecorder#MediaMuxerManager", "addTrack fail mediaMuxer is null");
            return 0;
        }
        int track = -1;
        try {
            track = muxer.addTrack(format);
        } catch (final Exception e) {
            Logger2.error("MediaRecorder#MediaMuxerManager", "addTrack fail: " + Log.getStackTraceString(e));
        }
        return track;
    }

    /**
     * Samples are dropped silently before any participant starts or after release. A non-zero
     * write result reports runtime error -5001, and later samples are still written.
     */
    public synchronized void writeSample(final int trackIndex, final ByteBuffer byteBuf, final Muxer.SampleInfo bufferInfo) {
        if (startedCount > 0 && muxer != null) {
            final int ret = muxer.writeSampleData(trackIndex, byteBuf, bufferInfo);
            if (ret != 0) {
                statusListener.recordRuntimeError(-5001);
            }
        }
    }

    public int getOrientation() {
        return orientation;
    }

    public boolean isStarted() {
        return started.get();
    }
}
