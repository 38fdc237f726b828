/*
 * Counts camera failures and capture stalls for later reporting. The camera callbacks
 * onCameraDisconnect, onCameraError and onOom record the time and cause of the latest error and
 * bump totals. check, called periodically, treats any gap over 2 seconds between checks as a
 * stall. The stall is credited to the last error cause if that error came no more than 1 second
 * before the previous check, and to "auto" otherwise. getErrorCounts runs the same stall check and
 * returns a copy of the keyed counts plus the non-zero totals. Only the keyed map is guarded by
 * lock.
 */
package com.valdanor.pdd_av_foundation.androidcamera.monitor;

import android.os.SystemClock;

import java.util.HashMap;
import java.util.Map;

public class RunningErrorAnalyzer {
    public static class ErrorCause {
        public static String NO_CAPTURE = "no_capture";
        public static String CAMERA_2_DISCONNECT = "camera_2_disconnect";
        public static String CAMERA_2_ONERROR = "camera_2_onerror";
    }
    public static class ErrorSource {
        public static String AUTO = "auto";
        public static String DISCONNECT = "disconnect";
        public static String ONERROR = "onerror";
        public static String OOM = "oom";
    }

    private String name = "RunningErrorAnalyzer" + hashCode();

    /**
     * Static, so every instance shares the 2-second stall threshold and the 1-second attribution
     * window.
     */
    private static int stallThresholdMs = 2 * 1000; // 2 秒
    private static int recentWindowMs = 1 * 1000; // 1 秒

    private long startTime;
    private long lastCheckTime;
    private long lastErrorTime = 0; // 记录最后一次 错误 事件的时间
    private String lastErrorCause = ""; // 记录最后一次 错误 的原因

    private long totalErrorCount; // 总出错数目
    private long paramFailCount; // 参数获取失败数目
    private long noCaptureCount; // 两次检查间隔超过 2 秒的次数
    private long oomOccurCount; // oom 事件发生次数
    private long oomFrameCount; // oom 事件引起的画面卡顿数量

    private Map<String, Float> errorCounts = new HashMap<>(); // 关联错误计数的字典
    private Object lock = new Object();

    public void start() {
        startTime = SystemClock.elapsedRealtime();
    }

    public void check() {
        checkStall();
    }

    public void onCameraDisconnect() {
        lastErrorTime = SystemClock.elapsedRealtime();
        lastErrorCause = ErrorSource.DISCONNECT;
        countError(ErrorCause.CAMERA_2_DISCONNECT);
        totalErrorCount++;
    }

    public void onCameraError() {
        lastErrorTime = SystemClock.elapsedRealtime();
        lastErrorCause = ErrorSource.ONERROR;
        countError(ErrorCause.CAMERA_2_ONERROR);
        totalErrorCount++;
    }

    public void onOom() {
        lastErrorTime = SystemClock.elapsedRealtime();
        // Consecutive OOMs with no check or other error between them count as one occurrence,
        // while each one still adds to the frame count.
        if (lastErrorCause != ErrorSource.OOM) {
            oomOccurCount++;
            lastErrorCause = ErrorSource.OOM;
        }
        oomFrameCount++;
    }

    // 计数
    private void countError(String errorCause) {
        synchronized (lock) {
            // Counts are floats so the map can be copied straight into the Float snapshot.
            if (errorCounts.containsKey(errorCause)) {
                Float count = errorCounts.get(errorCause) != null ? errorCounts.get(errorCause).floatValue() : 0f;
                errorCounts.put(errorCause, count + 1);
            } else {
                errorCounts.put(errorCause, 1.0f);
            }
        }
    }

    // 检测两次检查间隔超过 2 秒的情况
    private void checkStall() {
        if (startTime == 0) {
            return;
        }
        final long currentTime = SystemClock.elapsedRealtime();
        // The first check measures its gap from start rather than from zero.
        if (lastCheckTime == 0) {
            lastCheckTime = startTime;
        }
        if (currentTime - lastCheckTime > stallThresholdMs) {
            // With checks at 0 and 2500 ms and a disconnect at 1200 ms, the gap of 2500 is above
            // 2000 and 1200 > 0-1000, so "no_capture_by_disconnect" is counted.
            if (lastErrorTime > lastCheckTime - recentWindowMs && !lastErrorCause.equals("")) {
                // 如果上次检查前 1 秒起有错误事件发生, 那么按照错误事件的原因来计数, 例如：no_capture_by_disconnect
                countError(ErrorCause.NO_CAPTURE + "_by_" + lastErrorCause);
            } else {
                countError(ErrorCause.NO_CAPTURE + "_by_" + ErrorSource.AUTO);
            }
            noCaptureCount++;
        }
        lastCheckTime = currentTime;
        // The cause is cleared on every check, so each error explains at most one stall.
        lastErrorCause = "";
    }

    // 获取关联错误计数的字典
    public Map<String, Float> getErrorCounts() {
        // Returns null rather than an empty map when start has not been called since the last
        // reset.
        if (startTime == 0) {
            return null;
        }
        // Runs the stall check first so a stall still in progress is counted, which also moves the
        // check baseline forward.
        checkStall();
        Map<String, Float> snapshot = new HashMap<>();
        synchronized (lock) {
            if (!errorCounts.isEmpty()) {
                for (String key: errorCounts.keySet()) {
                    Float count = errorCounts.get(key) != null ? errorCounts.get(key).floatValue() : 0f;
                    snapshot.put(key, count);
                }
            }
            // Totals are added only when non-zero, so absent keys mean zero.
            if (totalErrorCount > 0) {
                snapshot.put("total_error_cnt", (float) totalErrorCount);
            }
            if (paramFailCount > 0) {
                snapshot.put("total_param_fail_cnt", (float) paramFailCount);
            }
            if (noCaptureCount > 0) {
                snapshot.put("total_no_capture_cnt", (float) noCaptureCount);
            }
            if (oomOccurCount > 0) {
                snapshot.put("total_oom_occur_cnt", (float) oomOccurCount);
            }
            if (oomFrameCount > 0) {
                snapshot.put("total_oom_frame_cnt", (float) oomFrameCount);
            }
        }
        return snapshot;
    }

    public void reset() {
        startTime = 0;
        lastCheckTime = 0;
        lastErrorTime = 0;
        lastErrorCause = "";
        totalErrorCount = 0;
        paramFailCount = 0;
        noCaptureCount = 0;
        oomOccurCount = 0;
        oomFrameCount = 0;
        synchronized (lock) {
            errorCounts.clear();
        }
    }
}
