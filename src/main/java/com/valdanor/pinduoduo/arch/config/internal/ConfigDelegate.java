/*
 * Declares the contract a config delegate fulfils: init prepares it, setFlag takes a key with a
 * store flag, getConfig returns gateway headers, putString accepts a response string, and
 * getComponents exposes the stores and dispatcher behind it. ConfigInitializer chooses a
 * MainTrigger or a NoopTrigger as the implementation, calls init, and then hands it to
 * ConfigDelegateHolder, whose header object forwards each non-null response to setFlag with store
 * set to false.
 */
package com.valdanor.pinduoduo.arch.config.internal;

import com.valdanor.pinduoduo.arch.config.GatewayHeaders;
import com.valdanor.pinduoduo.arch.config.internal.abexp.ABExpNewStore;
import com.valdanor.pinduoduo.arch.config.internal.abexp.ABExpTrackConfigs.ABExpItem;
import com.valdanor.pinduoduo.arch.config.internal.abexp.ABExpTrackConfigs;
import com.valdanor.pinduoduo.arch.config.internal.abtest.ABNewStore;
import com.valdanor.pinduoduo.arch.config.internal.dispatch.EventDispatcher;
import com.valdanor.pinduoduo.arch.config.internal.abexp.ExpCache;
import com.valdanor.pinduoduo.arch.config.internal.store.ExpCommonDataStore;
import com.valdanor.pinduoduo.arch.config.internal.abtest.PresetAbFunction;
import com.valdanor.pinduoduo.arch.foundation.function.Supplier;

/**
 * Wrapper that delegate implementations of {@link com.valdanor.pinduoduo.arch.config.RemoteConfig}
 */
public interface ConfigDelegate {

    void init();

    void setFlag(String key, boolean store);

    GatewayHeaders getConfig();

    void putString(String responseStr);

    ComponentProvider getComponents();

    /**
     * Declares no methods.
     */
    interface DelegateMarker {
    }

    interface ComponentProvider {
        EventDispatcher getDispatcher(); // dispatch to listeners

        ABExpNewStore getKeyStore();

        ExpCache getValueStore();

        ABExpTrackConfigs getTypeStore();

        /**
         * Unlike the other getters, this one looks up a single item by key.
         */
        ABExpItem getStore(String key);

        ABNewStore getDataStore();

        ExpCommonDataStore getDataStoreB();

        PresetAbFunction getRuleStore();

        Supplier<Boolean> getBooleanSupplier(String key);
    }
}
