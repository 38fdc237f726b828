/*
 * Detects changes in the device and app properties that resource listeners depend on, such as
 * version, ROM, city and channel. Two seconds after start, a background task compares each
 * listener's launch properties with the values saved in the config store and fires
 * onPropertyChanged for a change. MONICA_VERSION is instead compared against the last sync time.
 * The task then registers listeners for later changes. updateAllLocalProperties writes current
 * values back to the store, and those stored values are what checkLocalProperties and
 * notifyPropertyChange compare against.
 */
package com.valdanor.pinduoduo.arch.config.internal;

import android.text.TextUtils;

import com.valdanor.logger.Logger2;
import com.valdanor.pinduoduo.arch.config.RemoteConfig;
import com.valdanor.pinduoduo.arch.config.TripleCallback;
import com.valdanor.pinduoduo.arch.config.internal.trigger.MainTrigger;
import com.valdanor.pinduoduo.arch.config.mango.ConfigProvider;
import com.valdanor.pinduoduo.arch.config.mango.ConfigStore;
import com.valdanor.pinduoduo.arch.foundation.Foundation;
import com.valdanor.pinduoduo.arch.foundation.util.Objects;
import com.valdanor.pinduoduo.executor.ThreadBiz;
import com.valdanor.pinduoduo.executor.ThreadPoolManager;
import com.valdanor.pinduoduo.location.LocationStore;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class UpdateManager {
    /**
     * Cast to MainTrigger in checkMonicaVersion, so it must be a MainTrigger for that path to
     * work.
     */
    private final ConfigDelegate callback;
    private final ConfigStore store;
    /**
     * May be null; in that case checkLocalProperties returns early, before any config listeners
     * are registered.
     */
    private final List<PropertyListener> listeners;
    private Foundation foundation;

    public UpdateManager(ConfigDelegate callback, List<PropertyListener> listeners) {
        this.callback = callback;
        this.listeners = listeners;
        store = ConfigInitializer.getProvider();
        foundation = Foundation.instance();
    }

    /**
     * The 2-second delay on the BS group runs the cold-launch check off the calling thread.
     */
    public void start() {
        ThreadPoolManager.getInstance().scheduleGroupRunnable(ThreadBiz.BS, "", new Runnable() {
            @Override
            public void run() {
                checkLocalProperties();
            }
        }, 2L, TimeUnit.SECONDS);
    }

    private void checkLocalProperties() {
        Logger2.info("RemoteConfig.UpdateManager", "checkInitLocalProperty. listeners size: %d", listeners == null ? 0 : listeners.size());
        if (listeners == null) {
            return;
        }
        // At most one change is reported per listener: the inner loop stops at the first differing
        // property, or at a MONICA_VERSION that triggered an update, and set iteration order
        // decides which property comes first.
        for (PropertyListener listener: listeners) {
            ResourceType resourceType = listener.resourceType;
            Set<LocalProperty> launchProperties = listener.launchProperties;
            if (launchProperties == null) {
                continue;
            }

            for (LocalProperty current: listener.launchProperties) {
                if (current == LocalProperty.MONICA_VERSION) {
                    if (checkMonicaVersion()) {
                        break;
                    }
                } else {
                    String localStoreValue = getStoredValue(resourceType, current);
                    String newValue = readCurrentValue(current);
                    // Treat empty values as absent before comparing
                    if (TextUtils.isEmpty(localStoreValue)) {
                        // This makes a stored "" and a current null compare equal, so no
                        // notification fires for them.
                        localStoreValue = null;
                    }
                    if (TextUtils.isEmpty(newValue)) {
                        newValue = null;
                    }
                    if (!Objects.equals(localStoreValue, newValue)) {
                        Logger2.info("RemoteConfig.UpdateManager", "checkInitLocalProperty. property %s changes from %s to %s",
                            current.key, localStoreValue, newValue);
                        listener.onPropertyChanged(current, newValue, "coldLaunch");
                        break;
                    }
                }
            }
        }
        registerConfigListeners();
    }

    /**
     * Stores the current value of every launch and dynamic property for listeners of this resource
     * type. MONICA_VERSION is skipped because its stored side is the last sync time, not a store
     * entry.
     */
    public void updateAllLocalProperties(ResourceType resourceType) {
        Logger2.info("RemoteConfig.UpdateManager", "updateAllLocalProperty with latest value. resourceType: " + resourceType);
        for (PropertyListener listener: listeners) {
            if (resourceType != listener.resourceType) {
                continue;
            }

            Set<LocalProperty> properties = new HashSet<>();
            if (listener.launchProperties != null) {
                properties.addAll(listener.launchProperties);
            }
            if (listener.dynamicProperties != null) {
                properties.addAll(listener.dynamicProperties);
            }
            for (LocalProperty current : properties) {
                if (current == LocalProperty.MONICA_VERSION) {
                    continue;
                }
                storeLocalProperty(resourceType, current, readCurrentValue(current));
            }
        }
    }


    /**
     * Reads the live value of a property. CITY falls back to "" when the location store has none,
     * and MONICA_VERSION yields null because it is compared elsewhere.
     */
    private String readCurrentValue(LocalProperty lp) {
        switch (lp) {
            case UID:
                return RemoteConfig.getProvider().getChannel();
            case CHANNEL:
                return foundation.appTools().channelV2().get();
            case APP_VERSION:
                return foundation.appTools().versionName();
            case ROM_VERSION:
                return foundation.deviceTools().oSVersion();
            case CITY:
                String city = LocationStore.getInstance().getValue("city");
                return !TextUtils.isEmpty(city) ? city : "";
            case PDD_ID:
                return Foundation.instance().appTools().deviceId();
            case MONICA_VERSION:
            default:
                return null;
        }
    }

    /**
     * Compares the ab_center.cur_version config value with the last sync time and, when the
     * version is larger, asks the trigger for a manual experiment update. Example: version "12"
     * and last sync 10 give 12 > 10, so it updates and returns true; a non-numeric version parses
     * to -1 and never triggers.
     */
    private boolean checkMonicaVersion() {
        long syncStartTime = RemoteConfig.getInstance().getLastSyncTime();
        String version = RemoteConfig.getInstance().getStringOrDefault("ab_center.cur_version", "0");

        long versionLong = StartupUtil.parseNumber(version);
        if (versionLong > syncStartTime) {
            Logger2.info("RemoteConfig.UpdateManager", "Monica version updates from config from %d to %s", syncStartTime, versionLong);
            ((MainTrigger)callback).updateExpManual(null, versionLong, "byConfig");
            return true;
        }
        return false;
    }

    private String getStoredValue(ResourceType resourceType, LocalProperty lp) {
        if (lp == LocalProperty.MONICA_VERSION) {
            return String.valueOf(RemoteConfig.getInstance().getLastSyncTime());
        } else {
            // Stored keys join the prefix, the enum name and the property key, for example
            // KEY_LOCAL_PROPERTY_PREFIX_ABapp_version; absent keys give null.
            return store.getStringOr("KEY_LOCAL_PROPERTY_PREFIX_" + resourceType + lp.key, null);
        }
    }

    private void registerConfigListeners() {
        // The callback re-runs checkMonicaVersion only when the changed key is
        // ab_center.cur_version.
        RemoteConfig.getInstance().getBooleanWithListener("ab_center.cur_version", false, new TripleCallback() {
            @Override
            public void onResult(String key, String oldValue, String newValue) {
                if (Objects.equals("ab_center.cur_version", key)) {
                    checkMonicaVersion();
                }
            }
        });

        LocationStore.getInstance().addListener(new LocationStore.LocationListener() {

        });

        ConfigProvider provider = RemoteConfig.getProvider();
        if (provider != null) {
            provider.onCallback(new ConfigProvider.Callback() {
            });
        }
    }

    /**
     * Compares before normalizing, so a null new value against a stored null writes nothing, while
     * a null against a stored value writes "".
     */
    private void storeLocalProperty(ResourceType resourceType, LocalProperty lp, String newValue) {
        if (lp == LocalProperty.MONICA_VERSION) {
            return;
        }
        String oldValue = getStoredValue(resourceType, lp);
        if (Objects.equals(oldValue, newValue)) {
            return;
        }
        newValue = TextUtils.isEmpty(newValue) ? "" : newValue;
        Logger2.info("RemoteConfig.UpdateManager", "update property %s for resourceType: %s with newValue: %s",
            lp.key, resourceType, newValue);
        store.putString("KEY_LOCAL_PROPERTY_PREFIX_" + resourceType + lp.key, newValue);
    }

    /**
     * Notifies only listeners whose stored value differs and that list the property among their
     * dynamic properties. It stores nothing, so the stored value keeps its old value until
     * updateAllLocalProperties runs.
     */
    private void notifyPropertyChange(LocalProperty lp, String newValue) {
        for (PropertyListener listener: listeners) {
            ResourceType resourceType = listener.resourceType;
            String storedValue = getStoredValue(resourceType, lp);
            if (Objects.equals(storedValue, newValue)) {
                Logger2.debug("RemoteConfig.UpdateManager", "%s has been updated for this property %s", resourceType, lp.key);
                continue;
            }
            if (listener.dynamicProperties == null || !listener.dynamicProperties.contains(lp)) {
                continue;
            }
            Logger2.info("RemoteConfig.UpdateManager", "invokeDynamicPropertyChanges for resource: %s, lp: %s, newVal: %s",
                resourceType, lp, newValue);
            listener.onPropertyChanged(lp, newValue, "dynamicProperty");
        }
    }

    /**
     * Routes a UID change through notifyPropertyChange, which passes the dynamicProperty reason.
     */
    public void onUidChanged(String value) {
        notifyPropertyChange(LocalProperty.UID, value);
    }

    /**
     * Each constant's name is part of the stored keys, so renaming a constant orphans the existing
     * entries.
     */
    public enum ResourceType {
        MONICA,
        AB,
        Config;
    }

    /**
     * key is appended to stored key names, so changing a key orphans existing entries just as
     * renaming a ResourceType does.
     */
    public enum LocalProperty {
        APP_VERSION("app_version"),
        ROM_VERSION("rom_version"),
        UID("uid"),
        CITY("city"),
        CHANNEL("channel"),
        MONICA_VERSION("monica_version"),
        PDD_ID("");
        LocalProperty(String key) {
            this.key = key;
        }
        public String key;
    }

    /**
     * Either property set may be null; null sets are skipped both in the launch check and when
     * storing values.
     */
    public abstract static class PropertyListener {
        private ResourceType resourceType;
        public Set<LocalProperty> launchProperties;
        public Set<LocalProperty> dynamicProperties;

        public PropertyListener(ResourceType resourceType) {
            this.resourceType = resourceType;
        }

        public abstract void onPropertyChanged(LocalProperty lp, String newVal, String reason);
    }
}
