/*
 * Reads A/B debug overrides. When the provider's ab debugger switch is on, the default store is
 * swapped for the "mango-ab-debugger" store. getAbValue parses a stored JSON ABItem and returns
 * its Boolean value, or null when there is no usable override.
 */
package com.valdanor.pinduoduo.arch.config.debugger;

import android.text.TextUtils;

import com.valdanor.logger.Logger2;
import com.valdanor.pinduoduo.arch.config.RemoteConfig;
import com.valdanor.pinduoduo.arch.config.internal.abtest.ABItem;
import com.valdanor.pinduoduo.arch.config.internal.util.GsonUtil;
import com.valdanor.pinduoduo.arch.config.mango.gray.DefaultConfigProvider;

public class AbDebugger extends DebuggerBase {
    public AbDebugger() {
        // This is set before refresh runs, and the inherited store is already a
        // DefaultConfigProvider at that point, so the swap happens during construction.
        enabled = RemoteConfig.getProvider().getDebuggerSwitches().abEnabled;
        name = "ab";
        Logger2.info("RemoteConfig.AbDebugger", "HtjBridge ab switch is " + enabled);
        refresh();
    }

    @Override
    protected void refresh() {
        // The swap only happens while the store is still the default type, so repeated refresh
        // calls keep the first store created.
        if (enabled && store instanceof DefaultConfigProvider) {
            store = RemoteConfig.getProvider().createStoreSupplier("mango-ab-debugger", true).get();
        }
    }


    public Boolean getAbValue(String key) {
        // Null means no override: either the store is null or the key has an empty entry.
        if (store == null || TextUtils.isEmpty(store.getStringOr(key, null))) {
            return null;
        }
        ABItem abItem = GsonUtil.fromJson(store.getStringOr(key, ""), ABItem.class);
        // An item with a non-empty reason yields null instead of its value.
        if (abItem == null || !TextUtils.isEmpty(abItem.reason)) {
            return null;
        }

        return abItem.value;
    }

}
