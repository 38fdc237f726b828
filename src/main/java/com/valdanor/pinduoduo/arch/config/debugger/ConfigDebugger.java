/*
 * Reads config debug overrides from the "mango-config-debugger" store, which is swapped in when
 * the provider's config debugger switch is on. Each key maps to a JSON list of FullValue entries.
 * getConfigValue returns the first version-matched entry that has a non-empty value.
 */
package com.valdanor.pinduoduo.arch.config.debugger;

import android.text.TextUtils;

import com.google.gson.reflect.TypeToken;
import com.valdanor.logger.Logger2;
import com.valdanor.pinduoduo.arch.config.RemoteConfig;
import com.valdanor.pinduoduo.arch.config.internal.util.GsonUtil;
import com.valdanor.pinduoduo.arch.config.mango.gray.DefaultConfigProvider;
import com.valdanor.pinduoduo.arch.config.mango.model.FullValue;

import java.util.List;

public class ConfigDebugger extends DebuggerBase {

    public ConfigDebugger() {

        enabled = RemoteConfig.getProvider().getDebuggerSwitches().configEnabled;
        name = "config";
        Logger2.info("RemoteConfig.ConfigDebugger", "HtjBridge config switch is " + enabled);
        refresh();

    }

    @Override
    protected void refresh() {
        // The store is replaced only while it is still the default DefaultConfigProvider, so it is
        // created at most once.
        if (enabled && store instanceof DefaultConfigProvider) {
            store = RemoteConfig.getProvider().createStoreSupplier("mango-config-debugger", true).get();
        }
    }

    /**
     * fetch single config value
     *
     * @param key config key
     * @return config value
     */
    public String getConfigValue(String key) {
        // When the switch is off this returns null regardless of what the store holds.
        if (!enabled) {
            return null;
        }
        return findGatewayValue(key);
    }

    private String findGatewayValue(String key) {
        if (TextUtils.isEmpty(key)) {
            return null;
        }
        // Passing null as the fallback lets a missing key and an empty entry both return null.
        String fullValueListJson = store.getStringOr(key, null);
        if (TextUtils.isEmpty(fullValueListJson)) {
            return null;
        }
        List<FullValue> fullValueList = GsonUtil.fromJson(fullValueListJson, new TypeToken<List<FullValue>>() {
        }.getType());
        // The first entry that is non-null, version-matched and non-empty wins. For example, the
        // list [unmatched "A", matched "", matched "B"] returns "B".
        if (fullValueList != null && fullValueList.size() > 0) {
            for (FullValue v : fullValueList) {
                if (v != null && v.isVersionMatched()) {
                    String value = v.getValue();
                    if (!TextUtils.isEmpty(value))
                        return value;
                }
            }
        }
        return null;
    }
}
