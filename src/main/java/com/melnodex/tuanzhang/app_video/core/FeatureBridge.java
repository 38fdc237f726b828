/*
 * Implements the SDK's performance-monitor service. Monitoring is enabled only when HostConfig
 * reports debug mode, and it counts as paused while the app lifecycle manager reports background.
 * getValue returns a new empty PerfValue on each call, and getSnapshot returns null.
 */
package com.melnodex.tuanzhang.app_video.core;

import com.melnodex.tuanzhang.base.lifecycle.AppLifecycleManager;
import com.melnodex.tuanzhang.network.host.HostConfig;
import com.valdanor.pdd_av_foundation.services.PerfMonitorService;

public class FeatureBridge implements PerfMonitorService {


    @Override
    public PerfMonitorService.PerfValue getValue() {
        return new PerfMonitorService.PerfValue();
    }

    @Override
    public PerfMonitorService.PerfSnapshot getSnapshot() {
        return null;
    }

    @Override
    public boolean isEnabled() {
        return HostConfig.isDebugMode();
    }

    @Override
    public boolean isPaused() {
        return AppLifecycleManager.getInstance().isBackground();
    }

}
