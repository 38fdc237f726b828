/*
 * Reads experiment debug overrides from the "mango-exp-ab-debugger" store, which is swapped in
 * when the provider's monika debugger switch is on. getMonikaValue parses the stored JSON as an
 * ABExpItem and returns its value.
 */
package com.valdanor.pinduoduo.arch.config.debugger;

import android.text.TextUtils;

import com.valdanor.logger.Logger2;
import com.valdanor.pinduoduo.arch.config.RemoteConfig;
import com.valdanor.pinduoduo.arch.config.internal.abexp.ABExpTrackConfigs.ABExpItem;
import com.valdanor.pinduoduo.arch.config.internal.util.GsonUtil;
import com.valdanor.pinduoduo.arch.config.mango.gray.DefaultConfigProvider;

public class MonikaDebugger extends DebuggerBase {

    public MonikaDebugger() {

        enabled = RemoteConfig.getProvider().getDebuggerSwitches().monikaEnabled;
        name = "monika";

        Logger2.info("RemoteConfig.MonikaDebugger", "HtjBridge is monika switch is " + enabled);
        refresh();
    }


    @Override
    protected void refresh() {
        // As in the other debuggers, the store is replaced only while it is still the default
        // DefaultConfigProvider.
        if (enabled && store instanceof DefaultConfigProvider) {
            store = RemoteConfig.getProvider().createStoreSupplier("mango-exp-ab-debugger", true).get();
        }
    }

    /**
     * fetch Monika value
     *
     * @param key store key
     * @return stored item value
     */
    public String getMonikaValue(String key) {

        // A null store or an empty entry gives null before any parsing is attempted.
        if (store == null || TextUtils.isEmpty(store.getStringOr(key, null))) {
            return null;
        }
        ABExpItem abExpItem = GsonUtil.fromJson(store.getStringOr(key, ""), ABExpItem.class);
        // There is no reason check here, unlike getAbValue, so a parsed item's value is returned
        // as is, and it may itself be null.
        if (abExpItem == null) {
            return null;
        }
        return abExpItem.value;
    }

}
