/*
 * Keeps three boolean AB switches, reading each with AbTestManager.isFlowControl(key, false), and
 * rereads all three whenever the AB change listener fires. The singleton's constructor does the
 * first read and registers the listener, so the flags are already set when getInstance first
 * returns. isMonitorOpen and isMarmotOpen OR their cached flag with the static forceOpen override.
 */
package com.valdanor.basiccomponent.cdn.manager;

import com.valdanor.basiccomponent.cdn.config.CdnConfigHolder;
import com.valdanor.core.ab.AbTestManager;
import com.valdanor.abtest.api.AbChangeListener;
import com.valdanor.logger.Logger2;

/**
 * Caches the AB switches of the CDN component and refreshes them when the AB data changes.
 */
public class AbControlManager {
    /**
     * When set to true, isMonitorOpen and isMarmotOpen return true whatever the AB values are. It
     * is read on every call, so a change takes effect at once.
     */
    public static boolean forceOpen = false;

    private static AbControlManager instance;
    private boolean monitorEnabled = false;
    private boolean marmotEnabled = false;
    private boolean evictClosedConnections = false;

    public static AbControlManager getInstance() {
        if (instance == null) {
            // The first access to the holder class builds the instance, and that runs initFlags.
            instance = AbControlHolder.INSTANCE;
        }
        return instance;
    }

    private AbControlManager() {
        initFlags();
    }

    private void initFlags() {
        refreshMonitorFlag();
        refreshMarmotFlag();
        refreshEvictFlag();
        // The listener is registered after the first reads, so each change reported later
        // refreshes all three flags together.
        AbTestManager.getInstance().addAbChangeListener(new AbChangeListener() {
            @Override
            public void onABChanged() {
                refreshMonitorFlag();
                refreshMarmotFlag();
                refreshEvictFlag();
            }
        });
    }

    private void refreshMonitorFlag() {
        String abKey = CdnConfigHolder.getMonitorAbKey();
        // The monitor key is read again from CdnConfigHolder on each refresh, so a changed key is
        // picked up on the next AB change.
        monitorEnabled = AbTestManager.getInstance().isFlowControl(abKey,
                false);
        Logger2.info("Cdn.AbControlManager", "isOpenMonitor:" + monitorEnabled
                + ", zeusReportKey:" + abKey);
    }

    public boolean isMonitorOpen() {
        return forceOpen || monitorEnabled;
    }

    private void refreshMarmotFlag() {
        String abKey = CdnConfigHolder.getMarmotAbKey();
        marmotEnabled = AbTestManager.getInstance().isFlowControl(abKey, false);
        Logger2.info("Cdn.AbControlManager", "isOpenMarmot:" + marmotEnabled
                + ", marmotReportKey:" + abKey);
    }

    public boolean isMarmotOpen() {
        return forceOpen || marmotEnabled;
    }

    private void refreshEvictFlag() {
        // This key is fixed in code, while the other two switches take their keys from
        // CdnConfigHolder.
        String abKey = "ab_enable_evict_closed_connections_6600";
        evictClosedConnections = AbTestManager.getInstance().isFlowControl(abKey,
                false);
        Logger2.info("Cdn.AbControlManager", "isEvictClosedConnections:" + evictClosedConnections
                + ", abKey:" + abKey);
    }

    private static class AbControlHolder {
        static AbControlManager INSTANCE = new AbControlManager();
    }

}
