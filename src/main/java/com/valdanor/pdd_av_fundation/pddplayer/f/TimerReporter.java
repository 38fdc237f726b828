/*
 * Sends periodic playback reports. reportPlayerStats reads player properties on the calling thread
 * and adds traffic and the interval. It then posts sendTimingReport to the AVSDK thread pool,
 * which adds optional memory and CPU figures, a sequence number and the controller count before
 * tracking. The class schedules nothing itself; getReportInterval only exposes the configured
 * period.
 */
package com.valdanor.pdd_av_fundation.pddplayer.f;

import android.os.Debug;
import android.util.Log;

import com.media.tronplayer.TronMediaPlayer;
import com.media.tronplayer.util.InnerPlayerGreyUtil;
import com.valdanor.pdd_av_foundation.services.AVCommonShell;
import com.valdanor.pdd_av_foundation.services.ExpConfigShell;
import com.valdanor.pdd_av_foundation.services.NumberUtilsShell;
import com.valdanor.pdd_av_foundation.services.PerfMonitorService;
import com.valdanor.pdd_av_foundation.services.PerfMonitorShell;
import com.valdanor.pdd_av_foundation.services.TrackerToolShell;
import com.valdanor.pdd_av_fundation.pddplayer.util.PlayerLogger;
import com.valdanor.pinduoduo.executor.ThreadBiz;
import com.valdanor.pinduoduo.executor.ThreadPoolManager;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class TimerReporter extends ReporterBase {
    /**
     * Static, so one count is shared by every instance in the process.
     */
    private static AtomicInteger playControllerCount = new AtomicInteger(0);

    private String logTag = "" + hashCode();
    private int reportInterval;
    private float traffic;
    private boolean machineInfoEnabled;

    public TimerReporter() {
        // Both settings are read once, when the instance is built.
        machineInfoEnabled = InnerPlayerGreyUtil.isABWithMemCache("ab_is_report_machine_info", true);
        // 30000 serves as the config default and as the fallback passed to getInt.
        reportInterval = NumberUtilsShell.getInstance().getInt(
                ExpConfigShell.getInstance().getStringWithFallback("player_base.timing_report_interval", "30000"), 30000);
    }

    public int getReportInterval() {
        return reportInterval;
    }

    public void reportPlayerStats(final TronMediaPlayer player,
                                  HashMap<String, String> stringParams,
                                  HashMap<String, Float> metricParams) {
        // With a null player the property entries are skipped, but traffic and the period are
        // still reported.
        if (player != null) {
            metricParams.put("avdiff", player.getPropertyFloat(10005, 0));
            metricParams.put("video_cache", (float) player.getPropertyLong(20005, 0));
            metricParams.put("audio_cache", (float) player.getPropertyLong(20006, 0));
            // Divides by 1024; for example, 2048 becomes 2.0.
            metricParams.put("tcp_speed", player.getPropertyLong(20200, 0) / 1024.0f);
            metricParams.put("video_fps", player.getPropertyFloat(10002, 0));
            metricParams.put("cur_audio_value", (float) player.getPropertyLong(12162, 0));
        }
        metricParams.put("traffic", traffic);
        metricParams.put("period_time", (float) reportInterval);
        // Both maps go to the worker task and are still written after this method returns.
        ThreadPoolManager.getInstance().postGroupTask(ThreadBiz.AVSDK,
                "PlayerTimerReporter#report", new Runnable() {
                    @Override
                    public void run() {
                        sendTimingReport(metricParams, stringParams);
                    }
                });
    }

    private void sendTimingReport(HashMap<String, Float> metricParams,
                                  HashMap<String, String> stringParams) {
        // Memory and CPU figures are added only when the machine-info switch was on at
        // construction.
        if (machineInfoEnabled) {
            metricParams.put("memory", (float) getTotalPssMb());
            PerfMonitorService.PerfSnapshot snapshot = PerfMonitorShell.getInstance().getSnapshot();
            // Snapshot entries are added only when a snapshot is available.
            if (snapshot != null) {
                metricParams.put("mem_java_heap", snapshot.fpsAvg);
                metricParams.put("mem_native_heap", snapshot.fpsMin);
                metricParams.put("mem_code", snapshot.fpsMax);
                metricParams.put("mem_stack", snapshot.stallRate);
                metricParams.put("mem_graphics", snapshot.bufferingRatio);
                metricParams.put("mem_private_other", snapshot.latencyMs);
                metricParams.put("mem_system", snapshot.bitrateKbps);
                metricParams.put("mem_total_pss", snapshot.droppedFrames);
                metricParams.put("mem_total", snapshot.renderTimeMs);
            }
            PerfMonitorService.PerfValue perfValue = PerfMonitorShell.getInstance().getValue();
            if (perfValue != null) {
                metricParams.put("cpu_usage", perfValue.value);
            }
        }
        // The counter is incremented on the worker thread, when the report is actually sent.
        metricParams.put("sequence_id", (float) ++sequenceId);
        if (InnerPlayerGreyUtil.ENABL_PLAYCONTROLLERMANAGER_REPORT_DATA) {
            metricParams.put("playcontroller_count", (float) playControllerCount.get());
        }
        PlayerLogger.i("PlayerTimerReporter", logTag, "report timing map is " + stringParams + "\n" + metricParams);
        TrackerToolShell.getInstance().trackEvent(10337L, stringParams, metricParams);
    }

    /**
     * getTotalPss is in kilobytes, so 204800 becomes 200.0. Returns 0 for missing info, a negative
     * value or any exception, which is logged.
     */
    private double getTotalPssMb() {
        try {
            Debug.MemoryInfo memoryInfo = AVCommonShell.getInstance().getMemoryInfo();
            if (memoryInfo == null) {
                return 0;
            }
            int pss = memoryInfo.getTotalPss();
            return pss >= 0 ? pss / 1024.0 : 0;
        } catch (Exception e) {
            PlayerLogger.w("PlayerTimerReporter", logTag, Log.getStackTraceString(e));
        }
        return 0;
    }

    /**
     * The value repeats in every later report until resetTraffic or another setTraffic.
     */
    public void setTraffic(float value) {
        traffic = value;
    }

    public void resetTraffic() {
        traffic = 0;
    }

    public void incrementPlayControllers() {
        playControllerCount.incrementAndGet();
    }

    public void decrementPlayControllers() {
        // Decrements only while ENABL_PLAYCONTROLLERMANAGER_REPORT_DATA is set.
        if (InnerPlayerGreyUtil.ENABL_PLAYCONTROLLERMANAGER_REPORT_DATA) {
            playControllerCount.decrementAndGet();
        }
    }

    public int getPlayControllerCount() {
        return playControllerCount.get();
    }
}
