/*
 * Follows one recording session and reports its outcome once through a CameraReporter. recordStart
 * clears state and stamps the start time. Either recordError or recordFinish then ends the
 * session, and recordFinish derives an error code when the output came out empty. reportResult
 * builds a single "recordResult" event from the params, error code, codec flags and PSNR values.
 * Setters supply audio, muxer, codec and PSNR state along the way, with PSNR guarded by its own
 * lock because setPsnrResult is not synchronized.
 */
package com.valdanor.pdd_av_foundation.androidcamera.monitor;

import android.os.SystemClock;

import com.valdanor.logger.Logger2;
import com.valdanor.pdd_av_foundation.androidcamera.record.RecordMode;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

public class RecordMonitor {
    public static class RecordResult {
        public float duration = 0;
        public float bitrate = 0;
        public float fileSize = 0;
        public float fps = 0;
        public boolean finished;
        public String note;
    }

    public enum RecordSpeed {
        NORMAL, SLOW, FAST
    }

    public static class RecordParams {
        public boolean softCodec = false;
        public int muxerType = 0;

        public RecordMode audioMode = RecordMode.SYSTEM_RECORD_MODE;
        public RecordSpeed speed = RecordSpeed.NORMAL;
        public String extraTag = null;
        public int videoFps = 0;
    }

    private CameraReporter reporter = null;
    private boolean recording = false;
    private RecordParams params = null;

    private int errorCode = 0;
    private long startTime = 0;
    /**
     * Guards against a second report in one session, for example recordError followed by
     * recordFinish.
     */
    private boolean reported = false;
    private boolean hasAudioFrame = false;
    private boolean muxerStarted = false;
    private HashMap<String, Float> psnrResult;
    private Set<Integer> runtimeErrors = new HashSet<>();
    private int codecType = 0;
    /**
     * codecType and downgradedToH264 are not cleared by reset, so they carry over into later
     * sessions until set again.
     */
    private boolean downgradedToH264 = false;
    private final ReentrantLock lock = new ReentrantLock();

        /**
         * Called only from recordStart, which already holds the monitor; psnrResult is still
         * cleared under its lock, which setPsnrResult uses.
         */
        private void reset() {
            Logger2.info("RecordMonitor", "reset");
            params = null;
            errorCode = 0;
            startTime = 0;
            reported = false;
            hasAudioFrame = false;
            muxerStarted = false;
            lock.lock();
            psnrResult = null;
            lock.unlock();
            runtimeErrors.clear();
        }

    public void setReporter(CameraReporter cameraReporter) {
        Logger2.info("RecordMonitor", "setCameraReporter: " + cameraReporter);
        reporter = cameraReporter;
    }

    public  synchronized void setHasAudioFrame(boolean hasFrame) {
        Logger2.info("RecordMonitor", "setHasAudioFrame: " + hasFrame);
        hasAudioFrame = hasFrame;
    }

    public  synchronized void setMuxerStarted(boolean started) {
        Logger2.info("RecordMonitor", "setMuxerStart: " + started);
        muxerStarted = started;
    }

    synchronized public void recordStart(RecordParams t) {
        // Ignored while a session is active; recording clears only in recordError or recordFinish.
        if (recording) {
            return;
        }
        Logger2.info("RecordMonitor", "recordStart: " + t);
        recording = true;
        reset();
        startTime = SystemClock.elapsedRealtime();
        params = t;
    }

    synchronized public void recordError(int code) {
        Logger2.info("RecordMonitor", "recordError: " + code);
        recording = false;
        errorCode = code;
        reportResult();
    }

    synchronized public void recordRuntimeError(int code) {
        // Each runtime code is kept once per session; recordFinish later checks it for -5001.
        if (runtimeErrors.contains(code)) {
            return;
        }
        Logger2.info("RecordMonitor", "recordRuntimeError: " + code);
        runtimeErrors.add(code);
    }

    synchronized public void recordFinish(RecordResult result) {
        if (result != null) {
            Logger2.info("RecordMonitor", "recordFinish. duration: " + result.duration + " bitrate: " + result.bitrate + " file size: " + result.fileSize + " fps:" + result.fps);
        } else {
            Logger2.info("RecordMonitor", "recordFinish.");
        }
        recording = false;
        // An error code already set by recordError is kept. Otherwise a duration or file size
        // below 0.001 is classified in order: recorded runtime -5001, then under 1 second elapsed
        // gives -1003, then muxer never started gives -4000, then audio expected but none arrived
        // gives -2003, else -1004. An empty file 600 ms after start gives -1003.
        if (errorCode == 0) {
            if (result != null) {
                long cost = SystemClock.elapsedRealtime() - startTime;
                if (result.duration < 0.001f || result.fileSize < 0.001f) {
                    if (runtimeErrors.contains(-5001)) {
                        errorCode = -5001;
                    } else {
                        if (cost < 1000) {
                            errorCode = -1003;
                        } else {
                            if (!muxerStarted) {
                                errorCode = -4000;
                            } else if (params.audioMode != RecordMode.NO_AUDIO_MODE && !hasAudioFrame) {
                                errorCode = -2003;
                            } else {
                                errorCode = -1004;
                            }
                        }
                    }
                }
            }
        }
        reportResult();
    }

    /**
     * Returns without setting reported when no reporter exists, so a reporter set later still
     * allows one report.
     */
    private void reportResult() {
        if (reporter == null) {
            Logger2.info("RecordMonitor", "no report instance");
            return;
        }
        if (reported) {
            Logger2.info("RecordMonitor", "hasReport, return");
            return;
        }
        reported = true;
        CameraReporter.ReportData data = new CameraReporter.ReportData();
        // Reads params, so recordStart must have run for this session before recordError or
        // recordFinish.
        data.stringParams.put("record_is_soft_codec", params.softCodec ? "true" : "false");
        data.stringParams.put("record_audio_mode", params.audioMode.name());
        data.stringParams.put("record_speed", params.speed.name());
        data.floatParams.put("record_muxer_type", (float)params.muxerType);
        data.floatParams.put("record_video_fps", (float)params.videoFps);
        data.floatParams.put("error_code", (float) errorCode);
        data.floatParams.put("codec_type", (float) codecType);
        data.floatParams.put("is_downgrade_to_h264", downgradedToH264 ? 1.0f : 0.0f);
        // Copies the PSNR entries when they are present; otherwise it reports open_psnr as 0.
        if (psnrResult != null) {
            lock.lock();
            if (psnrResult != null) {
                data.floatParams.putAll(psnrResult);
            }
            lock.unlock();
        } else {
            data.floatParams.put("open_psnr", 0.0f);
        }
        reporter.reportNodeEvents(new CameraReporter.NodeEvent("recordResult", data));
    }

    /**
     * Sends an independent "recordEvent" with no session state and no deduplication.
     */
    public void recordEvent(String event, long ext1) {
        if (reporter == null) {
            Logger2.info("RecordMonitor", "no report instance 2");
            return;
        }
        CameraReporter.ReportData data = new CameraReporter.ReportData();
        data.stringParams.put("record_event", event);
        data.floatParams.put("record_ext1", (float)ext1);
        reporter.reportNodeEvents(new CameraReporter.NodeEvent("recordEvent", data));
    }

    public void setCodecType(int codecType) {
        this.codecType = codecType;
    }

    public void setDowngradedToH264(boolean is) {
        this.downgradedToH264 = is;
    }

    public void setPsnrResult(HashMap<String, Float> psnr) {
        Logger2.info("RecordMonitor", "setPsnrResult");
        lock.lock();
        psnrResult = psnr;
        lock.unlock();
    }
}
