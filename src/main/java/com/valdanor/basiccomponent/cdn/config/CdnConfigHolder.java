/*
 * Resolves CDN settings through a lazily created process-wide holder: each static getter fetches a
 * CdnSettingsProvider and reads one value from its CdnSettings. The provider is created on first
 * use by reflectively instantiating the class registered in CdnImplHolder.implClass. The first
 * provider that is created successfully is cached and reused. Until then, every call retries
 * creation and answers from a new DefaultCdnConfig instead.
 */
package com.valdanor.basiccomponent.cdn.config;

import com.valdanor.logger.Logger2;

public class CdnConfigHolder {

    private static volatile CdnConfigHolder instance = null;

    private CdnSettingsProvider impl;

    private CdnConfigHolder() {
    }

    static CdnConfigHolder getInstance() {
        if (instance == null) {
            instance = new CdnConfigHolder();
        }
        return instance;
    }

    /**
     * Returns the cached provider, trying to create one while none is cached; a null result is
     * replaced by a fresh DefaultCdnConfig that is not cached, so creation is tried again on the
     * next call.
     */
    private static CdnSettingsProvider getImpl() {
        CdnSettingsProvider localImpl = getInstance().impl;
        if (localImpl == null) {
            localImpl = createImpl();
            getInstance().impl = localImpl;
        }
        return localImpl == null ? new DefaultCdnConfig() : localImpl;
    }

    /**
     * Returns null when no class is registered; if newInstance throws, it logs the error and
     * returns whatever impl already holds, which is null when reached from getImpl.
     */
    private static CdnSettingsProvider createImpl() {
        Class<? extends CdnSettingsProvider> setting = CdnImplHolder.implClass;

        if (setting != null) {
            try {
                getInstance().impl = setting.newInstance();
            } catch (Exception e) {
                Logger2.error("Cdn.CdnDecoupling", "implCls:%s, " +
                        "newInstance occur e:%s", setting.toString(), e.toString());
            }
            return getInstance().impl;
        }

        return null;
    }

    public static String getMonitorAbKey() {
        return getImpl().getSettings().getMonitorAbKey();
    }

    public static String getMarmotAbKey() {
        return getImpl().getSettings().getMarmotAbKey();
    }

    public static long getFinishedReportGroupId() {
        return getImpl().getSettings().getFinishedReportGroupId();
    }

    public static int getFailedReportModuleId() {
        return getImpl().getSettings().getFailedReportModuleId();
    }

    public static String getRecoveryStrategyKey() {
        return getImpl().getSettings().getRecoveryStrategyKey();
    }

    public static String getErrorCodesKey() {
        return getImpl().getSettings().getErrorCodesKey();
    }

    public static String getSessionId() {
        return getImpl().getSettings().getSessionId();
    }

    public static String getUuid() {
        return getImpl().getSettings().getUuid();
    }
}
