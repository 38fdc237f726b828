/*
 * Central entry point for remote configuration. A process-wide ConfigProvider is held here, and
 * getInstance uses it to build a lazily created singleton through double-checked locking. While
 * the provider is still the NoopConfigProvider placeholder, each getInstance call returns a fresh
 * NoOpConfig without caching it, so setProvider has to run before the real instance can exist.
 * Instances expose abstract lookups, listener, cache and polling operations. createHttpClient
 * wraps the instance's GatewayHeaders in an OkHttp interceptor that tags outgoing requests and
 * passes the matching response header back.
 */
package com.valdanor.pinduoduo.arch.config;

import android.os.SystemClock;
import android.text.TextUtils;

import com.valdanor.logger.Logger2;
import com.valdanor.pinduoduo.arch.config.internal.ConfigInitializer;
import com.valdanor.pinduoduo.arch.config.internal.ListenerManager;
import com.valdanor.pinduoduo.arch.config.internal.NoOpConfig;
import com.valdanor.pinduoduo.arch.config.internal.StartupUtil;
import com.valdanor.pinduoduo.arch.config.internal.util.ReportUtils;
import com.valdanor.pinduoduo.arch.config.mango.ConfigErrorReporter;
import com.valdanor.pinduoduo.arch.config.mango.ConfigProvider;
import com.valdanor.pinduoduo.arch.config.mango.ConfigStore;
import com.valdanor.pinduoduo.arch.config.mango.NoopConfigProvider;
import com.valdanor.pinduoduo.arch.config.mango.error.ConfigErrorCode;
import com.valdanor.pinduoduo.arch.foundation.Environment;
import com.valdanor.pinduoduo.arch.foundation.Foundation;
import com.valdanor.pinduoduo.arch.foundation.function.Supplier;
import com.valdanor.pinduoduo.arch.foundation.util.Objects;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public abstract class RemoteConfig {

    /**
     * Starts as the NoopConfigProvider placeholder; createInstance checks for exactly this type to
     * decide whether to build a no-op config.
     */
    private static ConfigProvider provider = new NoopConfigProvider();
    /**
     * Read by isFlagSet, where an absent flag counts as false.
     */
    private static final Map<Integer, Boolean> flagCache = new ConcurrentHashMap<>();
    private static String versionTag;
    private static boolean enabled = false;
    private static boolean debugMode = false;
    private static String prodValue;
    private static String testValue;
    private static boolean remoteEnabled = true;
    private static boolean gatewayEnabled = false;

    public static ConfigProvider getProvider() {
        return provider;
    }

    /**
     * Only affects instances built afterwards: once getInstance has stored a real instance, it is
     * returned as is and never rebuilt.
     */
    public static void setProvider(ConfigProvider provider) {
        RemoteConfig.provider = provider;
    }

    public static boolean isRemoteEnabled() {
        return remoteEnabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public static boolean isGatewayEnabled() {
        return gatewayEnabled;
    }

    public static boolean isDebugMode() {
        return debugMode;
    }

    /**
     * Picks prodValue when online and testValue otherwise.
     */
    public static String getScopedValue(boolean isOnline) {
        return isOnline ? prodValue : testValue;
    }

    public static String getVersionTag() {
        return versionTag;
    }

    /**
     * Volatile so that the unsynchronized first check in getInstance sees a fully constructed
     * object.
     */
    private volatile static RemoteConfig instance;

    /**
     * Measures the time for obtaining the store supplier and for ConfigInitializer.init
     * separately, and reports them as "create_mmkv" and "onInit-cost". The no-op path returns
     * before anything is reported.
     */
    private static RemoteConfig createInstance() {
        long cst = System.currentTimeMillis();

        ConfigProvider configProvider = provider;
        if (configProvider instanceof NoopConfigProvider) {
            Logger2.warn("RemoteConfig", "rcProvider is null");
            return new NoOpConfig();
        }
        // The store supplier named "mango-config" is handed to the initializer, which builds the
        // real config from it.
        Supplier<ConfigStore> supplier = configProvider.createStoreSupplier("mango-config", true);

        long cem = System.currentTimeMillis();
        RemoteConfig result = ConfigInitializer.init(supplier);
        long ceem = System.currentTimeMillis();
        ReportUtils.reportCostTime("create_mmkv", cem - cst);
        ReportUtils.reportCostTime("onInit-cost", ceem - cem);
        return result;
    }

    public static RemoteConfig getInstance() {
        if (instance == null) {
            synchronized (RemoteConfig.class) {
                if (instance == null) {
                    // Thread CPU time and elapsed wall time are captured before creation, so that
                    // "ab-init" can report both costs of building the instance.
                    long l1 = SystemClock.currentThreadTimeMillis();
                    long l2 = SystemClock.elapsedRealtime();
                    RemoteConfig instanceTemp = createInstance();
                    // The no-op result is returned without being stored, so instance stays null,
                    // isInitialized stays false, and a later call tries again once a real provider
                    // is set.
                    if (instanceTemp instanceof NoOpConfig) {
                        Logger2.info("RemoteConfig", "rcProvider is dummy, instanceTemp: " + instanceTemp);
                        return instanceTemp;
                    }
                    instance = instanceTemp;
                    Logger2.info("RemoteConfig", "INSTANCE: " + instance);
                    if (l2 > 0)
                        ReportUtils.reportCostTimeWithCpu("ab-init", SystemClock.elapsedRealtime() - l2, SystemClock.currentThreadTimeMillis() - l1);
                    StartupUtil.logStartupCost("remote_config_instance", l2);
                }
            }
        }
        return instance;
    }
    /**
     * Becomes true only after a real, non-no-op instance has been stored by getInstance.
     */
    public static boolean isInitialized() {
        return instance != null;
    }

    /**
     * A missing entry and a stored false both return false; for example, flag 3 that was never
     * cached yields false.
     */
    public static boolean isFlagSet(int flag) {
        synchronized (flagCache) {
            Boolean value = flagCache.get(flag);
            return value != null && value;
        }
    }

    public abstract String getString(String key);

    public abstract String getStringOrDefault(String key, String defaultValue);

    public abstract String getStringFromParams(Map<String, String> params);

    public abstract void registerListener(ConfigListener listener);

    public abstract boolean fetchBooleanWithListener(String key, TripleCallback callback);

    public abstract boolean getBoolean(String key, boolean defaultValue);

    public abstract boolean getBooleanWithListener(String key, boolean defaultValue, TripleCallback callback);

    public abstract String getStringOr(String key, String defaultValue);

    public abstract void clearKey(String key);

    public abstract boolean getBooleanOr(String key, boolean defaultValue);

    public abstract boolean hasFlag(int flag);

    public static class Options {
        /**
         * Five minutes: 5 * 60 * 1000 = 300000 ms.
         */
        private long timeoutMillis = 5 * 60 * 1000;
        /**
         * By default every get call returns a new, empty HashMap, so no request headers are
         * supplied.
         */
        private Supplier<Map<String, String>> headersSupplier = new Supplier<Map<String, String>>() {
            @Override
            public Map<String, String> get() {
                return createHeaders();
            }

            public Map<String, String> createHeaders() {
                return new HashMap<>();
            }
        };

        /**
         * Private, so Options can only be obtained through Builder.
         */
        private Options() {
        }

        public Supplier<Map<String, String>> getHeadersSupplier() {
            return headersSupplier;
        }

        public static class Builder {
            /**
             * The builder keeps one Options object, and build returns that same object on every
             * call, so a headers call made after build still changes the Options already handed
             * out.
             */
            Options options = new Options();

            /**
             * A null supplier, or one whose get returns null, leaves the current supplier in place
             * and logs a warning. The supplier is invoked once here just for that check.
             */
            public Builder headers(Supplier<Map<String, String>> headersSupplier) {
                if (headersSupplier == null || headersSupplier.get() == null) {
                    Logger2.warn("RemoteConfig", "requestHeaders not allow null");
                } else {
                    options.headersSupplier = headersSupplier;
                }
                return this;
            }

            public Options build() {
                return options;
            }
        }
    }

    public abstract void applyOptions(Options options);

    public abstract Options getOptions();

    /**
     * Get HttpHeader for gateway requests.
     */
    public abstract GatewayHeaders getGatewayHeaders();

    public abstract void clearCache();

    public abstract void syncConfig();

    public abstract void startPolling();

    public abstract void stopPolling();

    public abstract String getVersion();

    public abstract long getUpdateInterval();

    public abstract long getLastSyncTime();

    static class GatewayInterceptor implements Interceptor {

        private final RequestFilter filter;
        private final GatewayHeaders gatewayHeaders;
        /**
         * The environment is captured once when the interceptor is constructed and is handed to
         * the filter on every request.
         */
        private Environment environment = Foundation.instance().environment();

        GatewayInterceptor(RequestFilter filter, GatewayHeaders gatewayHeaders) {
            this.filter = filter;
            this.gatewayHeaders = gatewayHeaders;
        }

        @Override
        public Response intercept(Interceptor.Chain chain) throws IOException {
            Request request = chain.request();
            // A rejected request goes through unchanged, and its response headers are never read.
            if (!filter.accept(environment, request)) {
                return chain.proceed(request);
            }

            String key = gatewayHeaders.getKey();
            String value = gatewayHeaders.getValue();

            // The header is added only when both key and value are non-empty; addHeader appends
            // rather than replacing any existing header with that key.
            if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)) {
                request = request.newBuilder().addHeader(key, value).build();
            }

            Response response = chain.proceed(request);
            try {
                // The response is read with the same key even when no request header was added.
                // response.header returns null when the header is absent, so setResponse can
                // receive null.
                if (!TextUtils.isEmpty(key)) {
                    gatewayHeaders.setResponse(response.header(key));
                }
            } catch (Throwable throwable) {
                ConfigErrorReporter.report(ConfigErrorCode.GateWayRequestException.errorCode,
                        "process gateway Error: " + throwable.getMessage());
                Logger2.error("RemoteConfig", "process gateway Error: " + throwable.getMessage());
            }


            return response;
        }
    }

    public interface RequestFilter {

        boolean accept(Environment environment, Request request);

        /**
         * Accepts every request, so every call is tagged with the gateway header.
         */
        RequestFilter PASS_THROUGH = new RequestFilter() {
            @Override
            public boolean accept(Environment environment, Request request) {
                return true;
            }
        };
    }

    /**
     * Returns an interceptor, not a client, using the filter that accepts everything.
     */
    public final Interceptor createHttpClient() {
        return createHttpClient(RequestFilter.PASS_THROUGH);
    }

    public final Interceptor createHttpClient(RequestFilter requestFilter) {
        // A null filter is rejected immediately. The gateway headers are taken from this instance
        // once, when the interceptor is created.
        return new GatewayInterceptor(Objects.requireNonNull(requestFilter), getGatewayHeaders());
    }

    /**
     * Registration and the returned boolean are both handled entirely by ListenerManager.
     */
    public static boolean fetchBoolean(final String expKey, final boolean defaultValue,
                                       final TripleCallback callback) {
        return ListenerManager.getInstance().registerListener(expKey, defaultValue, callback);
    }

    public static void addListener(ConfigListener callback) {
        ListenerManager.getInstance().addGlobalListener(callback);
    }

    public static void removeListener(ConfigListener callback) {
        ListenerManager.getInstance().removeGlobalListener(callback);
    }
}
