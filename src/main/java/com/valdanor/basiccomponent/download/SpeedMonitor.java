/*
 * Keeps a sliding window of recent speed samples, each stored as an (uptime, speed) pair.
 * recordSpeed posts every sample to the SharedHandler worker thread, so samples arrive in call
 * order and the list stays sorted by time. Trimming happens at most about once per second of
 * sample time and drops samples older than one second.
 */
package com.valdanor.basiccomponent.download;

import android.os.SystemClock;
import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

import downloader.core.IrisLog;

public class SpeedMonitor {

    private static volatile SpeedMonitor instance;
    private final List<Pair<Long, Long>> speedSamples = new ArrayList<>();
    private final Object samplesLock = new Object();
    /**
     * Uptime at which the current trimming window began; it resets when the list is empty or after
     * a trim.
     */
    private long windowStart = 0;

    private SpeedMonitor() {
    }

    public static SpeedMonitor getInstance() {
        if (instance == null) {
            synchronized (SpeedMonitor.class) {
                if (instance == null) {
                    instance = new SpeedMonitor();
                }
            }
        }
        return instance;
    }


    /**
     * The timestamp is taken on the calling thread, so each sample carries its call time rather
     * than the moment the worker runs it. For example, with windowStart 0, a sample at 1200
     * exceeds the 1000 ms window, so windowStart becomes 1200 and older samples are trimmed.
     */
    public void recordSpeed(final long speed) {
        final long now = SystemClock.uptimeMillis();
        SharedHandler.getInstance().post(new Runnable() {
            @Override
            public void run() {
                int length;

                synchronized (samplesLock) {
                    if (speedSamples.isEmpty()) {
                        windowStart = now;
                    }
                    speedSamples.add(new Pair<>(now, speed));

                    if (now - windowStart > 1000) {
                        windowStart = now;
                        clearOldSamples();
                    }

                    length = speedSamples.size();
                }
                IrisLog.debug("Iris.SpeedMonitor", "data length:" + length);
            }
        });
    }


    /**
     * Must be called while holding samplesLock. It uses a fresh uptime reading, not the sample's
     * own time. For example, at 1200 a sample from 0 is removed (1200 ms old), while one from 400
     * is kept (800 ms old) and stops the scan.
     */
    private void clearOldSamples() {
        IrisLog.debug("Iris.SpeedMonitor", "clear data");
        long now = SystemClock.uptimeMillis();
        List<Pair<Long, Long>> dataToRemove = new ArrayList<>();

        // 由于speedSamples中的数据是有序的，所以我们可以从前向后遍历，
        // 直到找到第一个在当前时间范围内的数据点为止。
        for (Pair<Long, Long> sample : speedSamples) {
            if (now - sample.first > 1000) {
                dataToRemove.add(sample);
            } else {
                break;
            }
        }
        speedSamples.removeAll(dataToRemove);
        IrisLog.debug("Iris.SpeedMonitor", "clear data end, remove " + dataToRemove.size() + " data");
    }


}
