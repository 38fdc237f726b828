/*
 * Holds fields and no methods: an atomic loading flag that starts false, and two switches read at
 * construction, one from the feature-switch service and one from the grey A/B helper, both false
 * by default.
 */
package com.valdanor.pdd_av_foundation.playcontrol.policy;

import com.media.tronplayer.util.InnerPlayerGreyUtil;
import com.valdanor.pdd_av_foundation.services.FeatureSwitchShell;

import java.util.concurrent.atomic.AtomicBoolean;

public class PreloadManagerImpl implements LatencyMarker {
    private final String tag = "PreLoadManagerImpl";
    private AtomicBoolean loading = new AtomicBoolean(false);
    private boolean enableHttpDnsSchedule = FeatureSwitchShell.getInstance().getBoolean("ab_enable_schedule_http_dns_5720", false);
    private boolean disablePreloadAll = InnerPlayerGreyUtil.isAB("ab_disable_preload_all_6300", false);
}
