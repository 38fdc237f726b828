/*
 * RemoteConfig that stores and fetches nothing: lookups return their default or an empty value,
 * listener and lifecycle calls are ignored, and only the gateway header carries real data. The
 * header value uses the same "V4:" format as ConfigDelegateHolder, but setResponse discards the
 * server response.
 */
package com.valdanor.pinduoduo.arch.config.internal;

import static com.valdanor.pinduoduo.arch.config.internal.util.ConfigValueSuppliers.secondaryValue;

import com.valdanor.pinduoduo.arch.config.ConfigListener;
import com.valdanor.pinduoduo.arch.config.GatewayHeaders;
import com.valdanor.pinduoduo.arch.config.RemoteConfig;
import com.valdanor.pinduoduo.arch.config.TripleCallback;
import com.valdanor.pinduoduo.arch.config.mango.gray.ConfigUtils;

import java.util.Map;

public class NoOpConfig extends RemoteConfig {
    @Override
    public GatewayHeaders getGatewayHeaders() {
        return new GatewayHeaders() {
            @Override
            public String getValue() {
                return "V4:" + secondaryValue.get() + "." + ConfigUtils.getPaddedVersionName();
            }

            @Override
            public String getKey() {
                return "PDD-CONFIG";
            }

            @Override
            public void setResponse(final String response) {
                // NOOP
            }
        };
    }

    @Override
    public String getString(String key) {
        // Returns an empty string rather than null when no default is given.
        return "";
    }

    @Override
    public String getStringOrDefault(String key, String defaultValue) {
        return defaultValue;
    }

    @Override
    public String getStringFromParams(Map<String, String> params) {
        return "";
    }

    @Override
    public void registerListener(ConfigListener listener) {
        // NOOP
    }

    @Override
    public void applyOptions(RemoteConfig.Options options) {
        // NOOP
    }

    @Override
    public boolean hasFlag(int type) {
        // Reports every flag type as absent.
        return false;
    }

    @Override
    public boolean fetchBooleanWithListener(String key, TripleCallback listener) {
        // The listener variants return false and never register the listener.
        return false;
    }

    @Override
    public boolean getBoolean(String key, boolean defaultValue) {
        return defaultValue;
    }

    @Override
    public boolean getBooleanWithListener(String key, boolean defaultValue, TripleCallback listener) {
        // Returns false regardless of defaultValue, whereas getBoolean and getBooleanOr return the
        // default.
        return false;
    }

    @Override
    public String getStringOr(String key, String defaultValue) {
        return defaultValue;
    }

    @Override
    public void clearKey(String key) {
        // NOOP
    }

    @Override
    public boolean getBooleanOr(String key, boolean defaultValue) {
        return defaultValue;
    }

    @Override
    public RemoteConfig.Options getOptions() {
        // Returns null, so callers reading options from this config must handle a missing value.
        return null;
    }

    @Override
    public void clearCache() {
        // NOOP
    }

    @Override
    public void syncConfig() {
        // NOOP
    }

    @Override
    public void startPolling() {
        // NOOP
    }

    @Override
    public void stopPolling() {
        // NOOP
    }

    @Override
    public String getVersion() {
        return "";
    }

    @Override
    public long getUpdateInterval() {
        // Both the update interval and the last sync time are zero; with polling ignored, no sync
        // ever happens.
        return 0;
    }

    @Override
    public long getLastSyncTime() {
        return 0;
    }
}
