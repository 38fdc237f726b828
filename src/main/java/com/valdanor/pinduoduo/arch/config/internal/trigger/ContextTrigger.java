/*
 * Abstract delegate that is both the ConfigDelegate and its own ComponentProvider. It holds the
 * event dispatcher and six stores, each built inside a supplier wrapped by Functions.cache, so no
 * store is constructed until its getter is first called. getBooleanSupplier picks a boolean AB
 * value either from the remote AB store or from the preset AB values, depending on a switch in the
 * common data store and on how the two versions compare. It records whether the first preset read
 * has happened. Subclasses supply the manual update operations and the remaining ConfigDelegate
 * methods.
 */
package com.valdanor.pinduoduo.arch.config.internal.trigger;

import android.text.TextUtils;

import com.valdanor.logger.Logger2;
import com.valdanor.pinduoduo.arch.config.RemoteConfig;
import com.valdanor.pinduoduo.arch.config.internal.ConfigDelegate;
import com.valdanor.pinduoduo.arch.config.internal.abtest.ABItem;
import com.valdanor.pinduoduo.arch.config.internal.abtest.ABNewStore;
import com.valdanor.pinduoduo.arch.config.internal.abtest.ABWorker;
import com.valdanor.pinduoduo.arch.config.internal.abtest.PresetAbFunction;
import com.valdanor.pinduoduo.arch.config.internal.dispatch.EventDispatcher;
import com.valdanor.pinduoduo.arch.config.internal.abexp.ABExpNewStore;
import com.valdanor.pinduoduo.arch.config.internal.abexp.ABExpTrackConfigs;
import com.valdanor.pinduoduo.arch.config.internal.abexp.ExpCache;
import com.valdanor.pinduoduo.arch.config.internal.report.ConfigGetReporter;
import com.valdanor.pinduoduo.arch.config.internal.store.ExpCommonDataStore;
import com.valdanor.pinduoduo.arch.config.internal.util.ReportUtils;
import com.valdanor.pinduoduo.arch.config.mango.ConfigErrorReporter;
import com.valdanor.pinduoduo.arch.config.mango.error.ConfigErrorCode;
import com.valdanor.pinduoduo.arch.config.mango.gray.ConfigUtils;
import com.valdanor.pinduoduo.arch.foundation.Foundation;
import com.valdanor.pinduoduo.arch.foundation.function.Supplier;
import com.valdanor.pinduoduo.arch.foundation.util.Functions;
import com.valdanor.pinduoduo.arch.foundation.util.Objects;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class ContextTrigger implements ConfigDelegate, ConfigDelegate.ComponentProvider {
    private static final String LOG_TAG = "RemoteConfig.ContextTrigger";

    /**
     * Monitor for the firstRun/fullUpdate transition in updateFirstRunFlag.
     */
    private final Object lock = new Object();
    /**
     * Stays true until the first preset AB read in the main process.
     */
    private boolean firstRun = true;
    private boolean fullUpdate = false;
    private final DelegateMarker helper;
    private final EventDispatcher eventDispatcher;
    private final Supplier<ExpCommonDataStore> configStoreSupplier;
    private final Supplier<PresetAbFunction> appStoreSupplier;
    private final Supplier<ABNewStore> abSupplier;
    private final Supplier<ABExpNewStore> expSupplier;
    private final Supplier<ABExpTrackConfigs> configSupplier;
    private final Supplier<ExpCache> ruleSupplier;
    // Key looked up in the common data store; when its value is "true" the remote AB is read
    private String processName;

    /**
     * Measures its own setup time and reports it under "context_trigger"; the store suppliers only
     * wrap constructors, so this cost does not include building the stores.
     */
    ContextTrigger(EventDispatcher eventDispatcher) {
        long start = System.currentTimeMillis();
        this.eventDispatcher = eventDispatcher;
        this.helper = new DelegateMarker() {
        };
        this.configStoreSupplier = Functions.cache(new Supplier<ExpCommonDataStore>() {
            @Override
            public ExpCommonDataStore get() {
                return new ExpCommonDataStore();
            }
        });
        this.appStoreSupplier = Functions.cache(new Supplier<PresetAbFunction>() {
            @Override
            public PresetAbFunction get() {
                // PresetAbFunction is built with the application from Foundation when first
                // requested.
                return new PresetAbFunction(Foundation.instance().app());
            }
        });
        this.abSupplier =
            Functions.cache(new Supplier<ABNewStore>() {
                @Override
                public ABNewStore get() {
                    return new ABNewStore();
                }
            });
        this.expSupplier =
            Functions.cache(new Supplier<ABExpNewStore>() {
                @Override
                public ABExpNewStore get() {
                    return new ABExpNewStore();
                }
            });
        this.configSupplier =
            Functions.cache(new Supplier<ABExpTrackConfigs>() {
                @Override
                public ABExpTrackConfigs get() {
                    return new ABExpTrackConfigs();
                }
            });
        this.ruleSupplier =
            Functions.cache(new Supplier<ExpCache>() {
                @Override
                public ExpCache get() {
                    return new ExpCache();
                }
            });
        // May come back empty at construction time; getBooleanSupplier reads it again whenever it
        // is still empty.
        this.processName = ConfigUtils.getUpgradedKey();
        long end = System.currentTimeMillis();

        long cost = end - start;
        Logger2.info(LOG_TAG, "ContextTrigger init cost time: " + cost);
        ReportUtils.reportCostTime("context_trigger", cost);
    }

    /**
     * Order of choice: if the common data store holds exactly "true" under processName, the remote
     * AB store is used; otherwise the remote store is also used when the in-memory header version
     * is at least the preset version (e.g. 5 ≥ 3). Only when it is lower (e.g. 2 < 3) is the
     * preset value tried, with a fallback to the remote store when the preset has no entry for the
     * name. The remote path can return null when the store has no item.
     */
    @Override
    public Supplier<Boolean> getBooleanSupplier(String name) {
        final ABNewStore abStore = this.abSupplier.get();
        if (TextUtils.isEmpty(processName)) {
            processName = ConfigUtils.getUpgradedKey();
        }
        // Exact string match, so any value other than "true", including a missing key read as "",
        // falls through to the version comparison.
        if (Objects.equals(configStoreSupplier.get().getString(processName, ""), Boolean.TRUE.toString())) {
            return createSwitch(name, abStore.getValueSupplier(name));
        }
        // 当前内存中 AB 版本比banner版本大，以内存中的version为准
        if (ABWorker.getHeaderVersion() >= appStoreSupplier.get().getPresetVersion().get()) {
            return createSwitch(name, abStore.getValueSupplier(name));
        }
        // Called before the preset lookup, so the first run is used up even if the preset turns
        // out to have no entry for this name.
        updateFirstRunFlag();
        final Supplier<Boolean> presetAb = this.appStoreSupplier.get().getAb(name);
        if (presetAb == null) {
            return createSwitch(name, abStore.getValueSupplier(name));
        }
        // Reports the preset value to the local reporter before handing back the preset supplier
        // itself.
        ConfigGetReporter.getLocalInstance().reportGetValue(name, presetAb.get().toString(), false, true);
        return presetAb;
    }

    // Maps the remote AB item to a switch value according to its type; null when there is no item
    private Supplier<Boolean> createSwitch(String key, Supplier<ABItem> itemLoader) {
        // itemLoader.get() is called here and again inside the try, so the loader is evaluated
        // twice per call.
        if (itemLoader == null || itemLoader.get() == null) {
            return null;
        }
        Boolean value = null;
        try {
            ABItem item = itemLoader.get();
            // Type 0 always yields false, whatever item.value holds; types 1 and 3 yield
            // item.value. Type 2 yields item.value only when the current user's uid equals the uid
            // the AB data was fetched for, and otherwise null. Any other type also gives null.
            switch (item.type) {
                case 0:
                    value = false;
                    break;
                case 1:
                    value = item.value;
                    break;
                case 2:
                    String uid = RemoteConfig.getProvider().getUid();
                    if (uid != null && uid.equals(ABWorker.getDataUid())) {
                        value = item.value;
                    }
                    break;
                case 3:
                    value = item.value;
                    break;
                default:
                    break;
            }
        } catch (Throwable e) {
            Logger2.warn(LOG_TAG, "checkAccount exception", e);
            Map<String, String> customData = new HashMap<>();
            customData.put("ab_key", key);
            customData.put("report_error", e.getMessage());
            ConfigErrorReporter.report(ConfigErrorCode.GetAbException.errorCode, "getAbException", customData);
        }
        // The value is worked out once here, so the returned supplier is a snapshot and does not
        // see later store updates.
        final Boolean result = value;
        return new Supplier<Boolean>() {
            @Override
            public Boolean get() {
                return result;
            }
        };
    }

    public synchronized boolean isFullUpdate() {
        return fullUpdate;
    }

    /**
     * Marks fullUpdate only for the first preset AB read; does nothing outside the main process.
     */
    private void updateFirstRunFlag() {
        if (!ConfigUtils.isMainProcess()) {
            return;
        }
        // The first call in the main process sets fullUpdate to true and every later call sets it
        // back to false, so it reads true only between the first and second preset reads.
        synchronized (lock) {
            if (firstRun) {
                firstRun = false;
                fullUpdate = true;
            } else {
                fullUpdate = false;
            }
        }
    }

    @Override
    public ABNewStore getDataStore() {
        return this.abSupplier.get();
    }

    @Override
    public PresetAbFunction getRuleStore() {
        return this.appStoreSupplier.get();
    }

    @Override
    public ABExpNewStore getKeyStore() {
        return this.expSupplier.get();
    }

    @Override
    public final ABExpTrackConfigs getTypeStore() {
        return this.configSupplier.get();
    }

    @Override
    public final ExpCommonDataStore getDataStoreB() {
        return this.configStoreSupplier.get();
    }

    @Override
    public final EventDispatcher getDispatcher() {
        return this.eventDispatcher;
    }

    @Override
    public final ExpCache getValueStore() {
        return this.ruleSupplier.get();
    }

    /**
     * Returns an entry's item only when an entity exists for the key, keyStore.isCurrentEntity is
     * false for it and its kind is 1; every other case yields null.
     */
    @Override
    public ABExpTrackConfigs.ABExpItem getStore(String key) {
        final ABExpNewStore keyStore = this.getKeyStore();
        final Supplier<ABExpTrackConfigs.AbExpEntity> entityLoader = keyStore.getValueSupplier(key);
        ABExpTrackConfigs.AbExpEntity entity = entityLoader == null ? null : entityLoader.get();
        if (entity == null || keyStore.isCurrentEntity(entity)) {
            return null;
        }
        if (entity.kind == 1) {
            return entity.item;
        }
        return null;
    }

    /**
     * The delegate serves as its own component provider, so callers get the same stores it uses
     * internally.
     */
    @Override
    public final ComponentProvider getComponents() {
        return this;
    }

    /**
     * Implemented by MainTrigger to start an AB reload and by NoopTrigger as a warning only.
     */
    public abstract void updateAbManual();

    public abstract void updateExpManual(List<String> keys, Long newVersion, String force);

    public abstract void updateConfigManual(String force);
}
