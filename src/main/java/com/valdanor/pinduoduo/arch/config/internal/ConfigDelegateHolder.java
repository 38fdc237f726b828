/*
 * Lazily created singleton that reloads RemoteConfigManager when it is first built, then relays
 * removals, boolean puts, version reads and string reads to RemoteConfigManager.getInstance(). It
 * also builds the PDD-CONFIG gateway header. The header's value combines a fixed prefix, a
 * secondary value and the padded app version, and its responses go to the static delegate.
 * setDelegate must run before any response reaches the header, because the delegate is read with
 * no null check.
 */
package com.valdanor.pinduoduo.arch.config.internal;

import static com.valdanor.pinduoduo.arch.config.internal.util.ConfigValueSuppliers.secondaryValue;

import com.valdanor.pinduoduo.arch.config.GatewayHeaders;
import com.valdanor.pinduoduo.arch.config.mango.RemoteConfigManager;
import com.valdanor.pinduoduo.arch.config.mango.gray.ConfigUtils;
import com.valdanor.pinduoduo.arch.foundation.function.Supplier;
import com.valdanor.pinduoduo.arch.foundation.util.Functions;

public class ConfigDelegateHolder {
    private static volatile ConfigDelegateHolder instance;
    /**
     * Static and unsynchronized; ConfigInitializer sets it before posting the task that creates
     * the instance.
     */
    private static ConfigDelegate delegate;

    private final Supplier<String> versionSupplier = Functions.cache(new Supplier<String>() {
        @Override
        public String get() {
            // Produces "V4:" followed by the secondary value, a dot and the padded version name;
            // NoOpConfig builds the same string.
            return "V4:" + secondaryValue.get() + "." + ConfigUtils.getPaddedVersionName();
        }
    });
    private final Supplier<GatewayHeaders> clientSupplier = Functions.cache(new Supplier<GatewayHeaders>() {
        @Override
        public GatewayHeaders get() {
            return new GatewayHeaders() {
                @Override
                public String getValue() {
                    return versionSupplier.get();
                }

                @Override
                public void setResponse(String response) {
                    if (response != null) {
                        // Null responses are dropped; any other response reaches the delegate with
                        // store set to false, so a missing delegate surfaces only here.
                        delegate.setFlag(response, false);
                    }
                }

                @Override
                public String getKey() {
                    return "PDD-CONFIG";
                }
            };
        }
    });

    public static void setDelegate(ConfigDelegate delegate) {
        ConfigDelegateHolder.delegate = delegate;
    }

    /**
     * Private so that only getInstance builds it; construction triggers
     * RemoteConfigManager.reload, so whichever thread first calls getInstance pays for the reload.
     */
    private ConfigDelegateHolder() {
        initMango();
    }

    /**
     * Get instance of {@link ConfigDelegateHolder}
     *
     * @return instance
     */
    public static ConfigDelegateHolder getInstance() {
        // Double-checked locking; the volatile field makes the fully constructed holder visible to
        // other threads.
        if (instance == null) {
            synchronized (ConfigDelegateHolder.class) {
                if (instance == null) {
                    instance = new ConfigDelegateHolder();
                }
            }
        }

        return instance;
    }

    private void initMango() {
        RemoteConfigManager.reload();
    }

    public void remove(String key) {
        RemoteConfigManager.getInstance().remove(key);
    }

    public GatewayHeaders getConfigProxy() {
        return clientSupplier.get();
    }

    public void setBoolean(String key, boolean value) {
        RemoteConfigManager.getInstance().putBoolean(key, value);
    }

    public String getVersion() {
        return RemoteConfigManager.getInstance().getVersion();
    }

    public String getString(String key, String defaultValue) {
        return RemoteConfigManager.getInstance().getString(key, defaultValue);
    }
}
