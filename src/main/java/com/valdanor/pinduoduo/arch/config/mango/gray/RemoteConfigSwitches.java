/*
 * Serves a few switches and report frequencies from the local config provider and keeps each one
 * in a static field after its first read. Each getter loads once under its own AtomicBoolean flag,
 * and no shown code clears a flag, so a value stays fixed for the life of the process.
 * scheduleDelayGray queues DelayGrayTask, which copies current remote and control-center values
 * into the provider but never touches the cached fields. A separate check puts the device into a
 * salted percentage bucket for one feature.
 */
package com.valdanor.pinduoduo.arch.config.mango.gray;

import com.valdanor.logger.Logger2;
import com.valdanor.pinduoduo.arch.config.RemoteConfig;
import com.valdanor.pinduoduo.arch.config.internal.ConfigInitializer;
import com.valdanor.pinduoduo.arch.config.internal.StartupUtil;
import com.valdanor.pinduoduo.arch.config.internal.util.ControlCenterHelper;
import com.valdanor.pinduoduo.arch.foundation.Foundation;
import com.valdanor.pinduoduo.basekit.util.NumberParser;
import com.valdanor.pinduoduo.executor.ThreadBiz;
import com.valdanor.pinduoduo.executor.ThreadPoolManager;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class RemoteConfigSwitches {

    private static final AtomicBoolean mmkvErrorSwitchLoaded = new AtomicBoolean(false);
    private static final AtomicBoolean reportFrequencyLoaded = new AtomicBoolean(false);
    private static final AtomicBoolean cacheVersionLoaded = new AtomicBoolean(false);
    private static final AtomicBoolean optAnrLoaded = new AtomicBoolean(false);
    /**
     * Matches the provider default and the fallback that syncReportFrequencies stores when the
     * control center value parses to 0.
     */
    private static int reportFrequency = 200;
    private static final AtomicBoolean reportConfigFrequencyLoaded = new AtomicBoolean(false);
    private static final AtomicBoolean reportAbFrequencyLoaded = new AtomicBoolean(false);
    private static final AtomicBoolean reportExpFrequencyLoaded = new AtomicBoolean(false);
    /**
     * These three keep 1 only until loaded; unlike report_frequency, their synced values are
     * stored as parsed, so 0 can reach them.
     */
    private static int reportConfigFrequency = 1;
    private static int reportAbFrequency = 1;
    private static int reportExpFrequency = 1;
    private static boolean mmkvErrorBottomSwitch;
    private static boolean cacheVersionOpen;
    private static boolean optAnrOpen;

    public static int getReportFrequency() {
        if (reportFrequencyLoaded.get()) return reportFrequency;
        // The flag is set only after the field is assigned, so a later caller that sees true on
        // the fast path also sees the loaded value.
        synchronized (reportFrequencyLoaded) {
            reportFrequency = ConfigInitializer.getProvider()
                    .getInt("report_frequency", 200);
            reportFrequencyLoaded.set(true);
        }
        return reportFrequency;
    }

    public static int getReportConfigFrequency() {
        if (reportConfigFrequencyLoaded.get()) return reportConfigFrequency;
        synchronized (reportConfigFrequencyLoaded) {
            reportConfigFrequency = ConfigInitializer.getProvider()
                    .getInt("report_config_frequency", 1);
            reportConfigFrequencyLoaded.set(true);
        }
        return reportConfigFrequency;
    }

    public static int getReportAbFrequency() {
        if (reportAbFrequencyLoaded.get()) return reportAbFrequency;
        synchronized (reportAbFrequencyLoaded) {
            reportAbFrequency = ConfigInitializer.getProvider()
                    .getInt("report_ab_frequency", 1);
            reportAbFrequencyLoaded.set(true);
        }
        return reportAbFrequency;
    }

    public static int getReportExpFrequency() {
        if (reportExpFrequencyLoaded.get()) return reportExpFrequency;
        synchronized (reportExpFrequencyLoaded) {
            reportExpFrequency = ConfigInitializer.getProvider()
                    .getInt("report_exp_frequency", 1);
            reportExpFrequencyLoaded.set(true);
        }
        return reportExpFrequency;
    }

    public static boolean isMmkvErrorBottomSwitch() {
        if (mmkvErrorSwitchLoaded.get()) {
            return mmkvErrorBottomSwitch;
        }
        synchronized (mmkvErrorSwitchLoaded) {
            mmkvErrorBottomSwitch = ConfigInitializer.getProvider()
                    .getBooleanOr("mmkv_error_bottom_switch", true);
            mmkvErrorSwitchLoaded.set(true);
        }
        return mmkvErrorBottomSwitch;
    }

    public static boolean isOpenCacheVersion() {
        if (cacheVersionLoaded.get()) {
            return cacheVersionOpen;
        }
        synchronized (cacheVersionLoaded) {
            cacheVersionOpen = ConfigInitializer.getProvider()
                    .getBooleanOr("exp_open_cache_version_6280", true);
            cacheVersionLoaded.set(true);
        }
        return cacheVersionOpen;
    }

    public static boolean isOptAnrOpen() {
        if (optAnrLoaded.get()) {
            return optAnrOpen;
        }
        synchronized (optAnrLoaded) {
            optAnrOpen = ConfigInitializer.getProvider()
                    .getBooleanOr("exp_open_opt_anr_6490", false);
            optAnrLoaded.set(true);
        }
        return optAnrOpen;
    }

    //将远端开关同步到本地存储，供下次启动读取
    public static class DelayGrayTask implements Runnable {

        @Override
        public void run() {
            // Each step reads the live source and writes the provider; getters already loaded in
            // this process keep returning their old values.
            syncMmkvErrorSwitch();
            syncReportFrequencies();
            syncCacheVersion();
            syncOptAnr();
        }
    }

    private static void syncOptAnr() {
        // This value and the cache-version one come from RemoteConfig, while the mmkv switch and
        // the frequencies come from the control center.
        boolean optAnrOpen = RemoteConfig.getInstance().getBooleanOr("exp_open_opt_anr_6490", false);
        ConfigInitializer.getProvider().putBoolean("exp_open_opt_anr_6490", optAnrOpen);
    }

    private static void syncCacheVersion() {
        boolean isOpen = RemoteConfig.getInstance().getBooleanOr("exp_open_cache_version_6280", true);
        ConfigInitializer.getProvider().putBoolean("exp_open_cache_version_6280", isOpen);
    }

    private static void syncMmkvErrorSwitch() {
        boolean bottomSwitch = ControlCenterHelper.getControlCenter().getMmkvErrorBottomSwitch();
        ConfigInitializer.getProvider().putBoolean("mmkv_error_bottom_switch", bottomSwitch);
    }

    private static void syncReportFrequencies() {
        int reportFrequency = NumberParser.parseInt(ControlCenterHelper.getControlCenter().getReportFrequency());
        // A parsed 0 becomes 200, so report_frequency is never stored as 0; for example a control
        // center value of "0" is written as 200.
        reportFrequency = reportFrequency == 0 ? 200 : reportFrequency;
        ConfigInitializer.getProvider().putInt("report_frequency", reportFrequency);
        // No zero guard here, so a 0 from the parser is written and later read by
        // getReportConfigFrequency as is.
        int reportConfigFreq = NumberParser.parseInt(ControlCenterHelper.getControlCenter().getReportConfigFrequency());
        ConfigInitializer.getProvider().putInt("report_config_frequency", reportConfigFreq);
        int reportAbFreq = NumberParser.parseInt(ControlCenterHelper.getControlCenter().getReportAbFrequency());
        ConfigInitializer.getProvider().putInt("report_ab_frequency", reportAbFreq);
        int reportExpFreq = NumberParser.parseInt(ControlCenterHelper.getControlCenter().getReportExpFrequency());
        ConfigInitializer.getProvider().putInt("report_exp_frequency", reportExpFreq);
    }

    public static void scheduleDelayGray() {
        // 10 * 1000L with TimeUnit.MILLISECONDS delays the task by 10,000 ms, that is 10 seconds.
        ThreadPoolManager.getInstance()
                .scheduleGroupRunnable(ThreadBiz.BS, "RemoteConfig#setDelayGray", new DelayGrayTask(), 10 * 1000L, TimeUnit.MILLISECONDS);
    }

    public static boolean isReportLocalDataEmptyGray() {
        // The gray percent parses with a default of 0; then no bucket is below 0 * 100, so the
        // check returns false on every device.
        return isInGray(NumberParser.parseFloat(ControlCenterHelper.getControlCenter().getGrayPercent(), 0F), "open_report_local_data_empty");
    }

    //按设备ID哈希分成100个桶，桶号小于灰度比例即命中
    private static boolean isInGray(float grayPercent, String salt) {
        // The salt makes this feature's bucketing independent of checks that use another salt on
        // the same device ID.
        String key = salt + Foundation.instance().appTools().deviceId();
        // Hashing the uppercased hex digest gives a bucket that stays the same across launches for
        // the same device ID.
        key = StartupUtil.md5Hex(key).toUpperCase();
        int percent = key.hashCode() % 100;
        // Java's % keeps the dividend's sign, so a hashCode of -1234 gives -34, shifted here to
        // 66; buckets end up in 0 to 99.
        if (percent < 0) {
            percent = 100 + percent;
        }
        Logger2.info("RemoteConfig.Mutil", "isInGray bucket: " + percent + " gray: " + grayPercent);
        // grayPercent is a fraction: 0.3 gives a threshold of 30, so buckets 0 to 29 hit, while
        // 1.0 gives 100, so every bucket hits.
        return percent < grayPercent * 100;
    }
}
