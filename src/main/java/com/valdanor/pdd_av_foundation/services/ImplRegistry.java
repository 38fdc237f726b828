/*
 * Central table of the implementation classes that the shell types instantiate by reflection
 * through their no-argument constructors. The static initializer fills eight of the fields with
 * bridge classes when this class is first initialized, which happens the first time any shell
 * reads one of its fields. The other fields stay null unless other code assigns them, and the
 * shells that read them then take their missing-impl paths. Because the fields are public and
 * mutable, a new assignment reaches a caching shell only if it is made before that shell first
 * loads its implementation.
 */
package com.valdanor.pdd_av_foundation.services;

import com.melnodex.tuanzhang.app_video.core.EnvironmentBridge;
import com.melnodex.tuanzhang.app_video.core.ExpConfigBridge;
import com.melnodex.tuanzhang.app_video.core.FeatureBridge;
import com.melnodex.tuanzhang.app_video.core.FlowControlBridge;
import com.melnodex.tuanzhang.app_video.core.LogBridge;
import com.melnodex.tuanzhang.app_video.core.MonitorBridge;
import com.melnodex.tuanzhang.app_video.core.NumberConfigBridge;
import com.melnodex.tuanzhang.app_video.core.ThreadBridge;

public class ImplRegistry {

    public static Class<? extends AVCommonService> avCommonImpl;

    public static Class<? extends MessageDispatcher> taskExecutorImpl;

    public static Class<? extends StatsReporter> trackerToolImpl;

    public static Class<? extends Dispatcher> pnnManagerImpl;

    public static Class<? extends Logger> reservedImpl;

    public static Class<? extends JsonFormatter> reservedListenerImpl;

    public static Class<? extends ActivityStateChecker> horizonCompatImpl;

    public static Class<? extends SupportChecker> networkUtilsImpl;

    public static Class<? extends ExpConfigService> expConfigImpl;

    public static Class<? extends FeatureSwitchService> featureSwitchImpl;

    public static Class<? extends PerfMonitorService> perfMonitorImpl;

    public static Class<? extends SettingsReader> numberUtilsImpl;

    public static Class<? extends MessageCenterService> messageCenterImpl;

    public static Class<? extends StatusProvider> networkCacheUtilsImpl;

    public static Class<? extends TimeSource> timeStampImpl;

    static {
        // Class initialization runs this once, before any outside read of these static fields
        // completes.
        registerImpls();
    }

    private static void registerImpls() {
        avCommonImpl = EnvironmentBridge.class;
        featureSwitchImpl = FlowControlBridge.class;
        perfMonitorImpl = FeatureBridge.class;
        expConfigImpl = ExpConfigBridge.class;
        reservedImpl = LogBridge.class;
        numberUtilsImpl = NumberConfigBridge.class;
        taskExecutorImpl = ThreadBridge.class;
        trackerToolImpl = MonitorBridge.class;
    }
}
