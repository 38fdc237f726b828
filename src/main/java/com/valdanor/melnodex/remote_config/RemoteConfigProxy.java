/*
 * Adapts the RemoteConfig library to the app's remote config, A/B test and config service
 * interfaces. The constructor sets the library up once: it installs a provider that supplies
 * version info, the user id as channel, defaults and MMKV-backed stores, and adds a header
 * supplier. It then runs an initial sync, registers an internal listener and plugs the library's
 * HTTP client into ApiHttpClients. After that, reads delegate to the shared config instance, A/B
 * change callbacks fan out from the internal listener to abListeners, and per-key listeners are
 * tracked in the adapter map by hash code.
 */
package com.valdanor.melnodex.remote_config;

import com.melnodex.api.IRemoteConfigService;
import com.melnodex.tuanzhang.app.PddApp;
import com.melnodex.tuanzhang.network.ApiHttpClients;
import com.valdanor.abtest.api.AbChangeListener;
import com.valdanor.abtest.api.AbRegisterListener;
import com.valdanor.abtest.api.AbTestService;
import com.valdanor.abtest.api.AbstractTestBase;
import com.valdanor.abtest.api.ExpKeyListener;
import com.valdanor.abtest.api.ExpValueResolver;
import com.valdanor.config.ConfigChangeListener;
import com.valdanor.config.ConfigExpMarker;
import com.valdanor.config.ConfigListenerMarker;
import com.valdanor.logger.Logger2;
import com.valdanor.pinduoduo.arch.config.ConfigListener;
import com.valdanor.pinduoduo.arch.config.RemoteConfig;
import com.valdanor.pinduoduo.arch.config.TripleCallback;
import com.valdanor.pinduoduo.arch.config.mango.ConfigDefaults;
import com.valdanor.pinduoduo.arch.config.mango.ConfigProvider;
import com.valdanor.pinduoduo.arch.config.mango.ConfigStore;
import com.valdanor.pinduoduo.arch.foundation.function.Supplier;
import com.valdanor.pinduoduo.arch.foundation.util.Functions;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class RemoteConfigProxy implements IRemoteConfigService, RemoteConfigApi {

    private final String TAG = "RemoteConfigProxy";
    private final RemoteConfig config;
    /**
     * Copy-on-write list, so onComplete can iterate it while other threads add or remove listeners
     * without a ConcurrentModificationException.
     */
    private final List<AbChangeListener> abListeners = new CopyOnWriteArrayList<>();
    /**
     * Keyed by the listener's hashCode rather than the listener itself, so one listener object
     * maps to one adapter no matter which key it was registered for.
     */
    private final ConcurrentHashMap<Integer, ExpListenerAdapter> adapter = new ConcurrentHashMap<>();
    

    @Override
    public boolean isFlowControl(String key, boolean value) {
        return config.getBoolean(key, value);
    }

    @Override
    public void explicitUpdate() {
        Logger2.info(TAG, "explicitUpdate AbCurVersion %s ConfigCurVersion %s env %s ", getAbCurVersion(), getConfigCurVersion(), config.isEnabled());


        // Polling is stopped first, so this forced sync runs while polling is off, and polling
        // resumes only after syncConfig returns.
        config.stopPolling();
        config.syncConfig();
        config.startPolling();
    }

    @Override
    public long getAbCurVersion() {
        return config.getUpdateInterval();
    }

    @Override
    public String getConfigCurVersion() {
        return config.getVersion();
    }

    public RemoteConfigProxy() {
        // The provider is installed before RemoteConfig.getInstance is called below; it supplies
        // the identity, defaults and storage the library asks for.
        RemoteConfig.setProvider(new ConfigProvider() {
            @Override
            public VersionInfo getVersionInfo() {
                return new VersionInfo("APP_ID_PLACEHOLDER", "APP_GROUP_PLACEHOLDER", "APP_NAME_PLACEHOLDER");
            }

            @Override
            public String getProcess() {
                return null;
            }

            @Override
            public String getDirectory() {
                return null;
            }

            @Override
            public String getChannel() {
                
                // Reports the current user id, as a string, as the channel value.
                return String.valueOf(PddApp.getInstance().getUid());
            }

            @Override
            public ConfigDefaults getDefaultsProvider() {
                return new RemoteConfigHandler();
            }

            private static ConfigStore createStore(String namespace, boolean multiProcess) {
                return new MmkvConfigStore(namespace, multiProcess);
            }

            @Override
            public Supplier<ConfigStore> createStoreSupplier(String namespace, boolean multiProcess) {
                // Each supplier opens an MmkvConfigStore for the given namespace and process mode
                // through the static factory, wrapped by Functions.cache.
                return Functions.cache(() -> createStore(namespace, multiProcess));
            }

            @Override
            public void onConfigUpdate(long abVersion, Map<String, String> configs, Map<String, String> abTestExpMap, Map<String, Long> refreshTime) {

            }

            @Override
            public void onMapUpdate(Map<String, String> abMap) {


            }

            @Override
            public void onConfigSync(long abVersion, Map<String, String> configs, Map<String, String> abTestExpMap, Map<String, Long> refreshTime) {


            }
        });

        // Headers come from a supplier, so each get builds a fresh map with the access token read
        // at that moment, not the one current at construction.
        RemoteConfig.getInstance().applyOptions(new RemoteConfig.Options.Builder().headers(new Supplier<Map<String, String>>() {
            @Override
            public Map<String, String> get() {
                Map<String, String> header = new HashMap<>();
                header.put("AccessToken", PddApp.getInstance().getAccessToken());
                return header;
            }
        }).build());

        // Assigned before explicitUpdate, which reads config; calling explicitUpdate any earlier
        // would hit a null field.
        config = RemoteConfig.getInstance();
        explicitUpdate();
        config.registerListener(new ConfigListener() {
            @Override
            public void onError(int i, String s) {

            }

            @Override
            public void onUpdate() {
                Logger2.info(TAG, "onConfigChanged");
            }

            @Override
            public void onComplete() {

                Logger2.info(TAG, "onABChanged");

                // Fans the library's onComplete out to every registered AbChangeListener, in
                // registration order.
                for (AbChangeListener listener : abListeners) {
                    listener.onABChanged();
                }

            }
        });

        // Adds the config's HTTP client to ApiHttpClients as an interceptor.
        ApiHttpClients.addInterceptor(config.createHttpClient());

    }

    public RemoteConfigHeader header() {
        return new RemoteConfigHeader() {

        };
    }

    /**
     * 全局监听
     * @param listener
     */
    public void setGlobalListener(ConfigListener listener){
        Logger2.info(TAG, "setGlobalListener ");
        // A null listener is ignored rather than passed to the library.
        if(listener!=null) {
            config.registerListener(listener);
        }
    }

    public void onLoggingStateChanged(String s) {
        config.clearKey(s);
    }

    @Override
    public void addAbChangeListener(AbChangeListener listener) {
        // Null and already-present listeners are skipped, so each listener object is added at most
        // once and notified once per onComplete.
        if(listener!=null && !abListeners.contains(listener)) {
            abListeners.add(listener);
        }
    }

    public void removeAbChangeListener(AbChangeListener listener) {

        if(listener!=null) {
            abListeners.remove(listener);
        }
    }

    @Override
    public boolean staticRegisterABChangeListener(String ab, boolean defaultValue, AbRegisterListener listener) {
        
        return false;
    }

    public boolean staticUnRegisterABChangeListener(String ab, AbRegisterListener listener) {
        
        return false;
    }

    public void staticRegisterGlobalListener(AbstractTestBase base) {
        // Registers on the RemoteConfig class rather than on the config instance that
        // setGlobalListener uses.
        RemoteConfig.addListener(new GlobalListenerAdapter(base));
    }

    public void staticUnRegisterGlobalListener(AbstractTestBase base) {
        RemoteConfig.removeListener(new GlobalListenerAdapter(base));
    }

    public boolean isUpdatedCurrentProcess(int e) {
        return config.hasFlag(e);
    }

    @Override
    public void staticRegisterExpKeyChangedListener(String key, boolean defaultValue, ExpKeyListener listener) {
        
    }

    public void staticUnRegisterExpKeyChangeListener(String key, ExpKeyListener listener) {
        
    }

    public String getTag(String s) {
        
        return null;
    }

    @Override
    public String getExpValue(String s, String s1) {
        return config.getStringOr(s, s1);
    }

    public String getExpTagByPageSn(String s) {
        return config.getString(s);
    }

    public String getExpTagForTrack(Map<String, String> map) {
        return config.getStringFromParams(map);
    }

    public void registerConfigVersionListener(ConfigListenerMarker marker) {
        
    }

    public void registerConfigStatListener(ConfigExpMarker marker) {
        
    }

    public void unRegisterConfigVersionListener(ConfigListenerMarker marker) {
        
    }

    public void unRegisterConfigStatListener(ConfigExpMarker marker) {
        
    }

    public Boolean tryGetAbValue(String s, boolean b) {
        // Returns null, not the default, when the config library is not yet initialized, so
        // callers must handle a null Boolean; otherwise it reads through isFlowControl with b as
        // the default.
        if (RemoteConfig.isInitialized()) {
            return isFlowControl(s, b);
        } else {
            Logger2.warn("Apollo.ApolloAbTestImpl", "config sdk has not init, key is %s", s);
        }
        return null;
    }

    public boolean getGrayValue(String s, boolean b) {
        
        return false;
    }

    public boolean staticRegisterListener(String key, boolean defaultValue, ConfigChangeListener listener) {
        
        return false;
    }

    public boolean staticUnregisterListener(String key, ConfigChangeListener listener) {
        
        return false;
    }

    @Override
    public boolean registerListener(String key, ConfigChangeListener listener) {
        // Only the first registration of a listener object succeeds; a later call with the same
        // listener, even for a different key, returns false without touching config.
        if(listener!=null && adapter.get(listener.hashCode())==null) {

            final ExpListenerAdapter listenerAdapter = new ExpListenerAdapter(listener);
            adapter.put(listener.hashCode(), listenerAdapter);

            // The adapter is stored before the config call, so it stays tracked whatever that call
            // returns.
            return config.getBooleanWithListener(key, true, listenerAdapter);
        }
        return false;
    }

    public boolean unregisterListener(String key, ConfigChangeListener listener) {

        // Returns false when the listener is null or has no stored adapter.
        if(listener!=null && adapter.get(listener.hashCode())!=null) {
            TripleCallback callback = adapter.get(listener.hashCode());
            if (callback == null) return false;

            // The adapter is dropped from the map before the config call, so the listener can be
            // registered again afterwards whatever that call returns.
            adapter.remove(listener.hashCode());

            return config.fetchBooleanWithListener(key, callback);
        }

        return false;
    }

    @Override
    public String getConfiguration(String s, String s1) {

        // Uses getStringOrDefault, while getExpValue and optional read through getStringOr.
        return config.getStringOrDefault(s, s1);
    }

    @Override
    public ExpValueResolver optional() {
        // Each call returns a new resolver that reads the shared config through getStringOr, the
        // same lookup that getExpValue uses.
        return new ExpValueResolver() {
            @Override
            public String resolveValue(String s, String s1) {
                return config.getStringOr(s, s1);
            }
        };
    }

    @Override
    public AbTestService ab() {
        return this;
    }
}
