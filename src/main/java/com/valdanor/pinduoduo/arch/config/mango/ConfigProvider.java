/*
 * Defines what an app supplies to the config module. Required methods give the store supplier,
 * version info, channel, defaults provider, directory and process. Default methods cover timing,
 * update callbacks, hosts and reporting, and the nested holder types carry version, option, app
 * and debugger data. Several defaults delegate to others: getUid returns getChannel, getAppInfo
 * wraps getUid, shouldTrigger returns shouldIgnore, and the typed report methods forward to
 * report. Overriding the inner method therefore changes the outer ones too.
 */
package com.valdanor.pinduoduo.arch.config.mango;

import com.valdanor.pinduoduo.arch.config.internal.abexp.IndexedName;
import com.valdanor.pinduoduo.arch.foundation.function.Supplier;

import java.util.HashMap;
import java.util.Map;

public interface ConfigProvider {
    class VersionInfo {
        public String version;
        public String versionCode;
        public String signature;

        /**
         * Arguments map in order to version, versionCode and signature; nothing is checked.
         */
        public VersionInfo(String v, String c, String s) {
            version = v;
            versionCode = c;
            signature = s;
        }
    }

    class Options {
        public boolean enabled = false;
        public boolean cached = false;
        public boolean preset = false;

        /**
         * Arguments map in order to enabled, cached and preset. getDefaultOptions passes all
         * false.
         */
        public Options(boolean e, boolean c, boolean p) {
            enabled = e;
            cached = c;
            preset = p;
        }
    }

    /**
     * Has no methods, and onCallback ignores it by default.
     */
    interface Callback {
    }

    class AppInfo {
        public final String uid;

        public AppInfo(String uid) {
            this.uid = uid;
        }
    }

    /**
     * Every switch starts false, because getDebuggerSwitches returns a fresh instance with none
     * set.
     */
    class DebuggerSwitches {
        public boolean abEnabled;
        public boolean configEnabled;
        public boolean monikaEnabled;
    }

    interface HostConfig {
        /**
         * The config CDN host without scheme; empty selects the built-in hosts.
         */
        String getConfigHost();
    }

    interface GatewayHost {
        /**
         * The gateway host without scheme; empty selects the built-in hosts.
         */
        String getHost();
    }

    interface ValueReader {
        String getValue();

        String getValueFor(boolean isPreset);

        String getFallback();

        /**
         * Returns "" whether isOnline is true or false unless an implementation overrides it.
         */
        default String getHost(boolean isOnline) {
            return "";
        }
    }

    /**
     * Both this and getDelay return 0 by default.
     */
    default long getTimeout() {
        return 0;
    }

    default long getDelay() {
        return 0;
    }

    /**
     * Receives the process name and the legacy-mode flag, and returns a supplier rather than a
     * store.
     */
    Supplier<ConfigStore> createStoreSupplier(String process, boolean legacyMode);

    VersionInfo getVersionInfo();

    /**
     * Shares its parameters with onConfigSync: the previous version number, the old and new
     * key-value maps and a per-key size map. Both do nothing by default.
     */
    default void onConfigUpdate(long oldVersion, final Map<String, String> oldMap, final Map<String, String> newMap, final Map<String, Long> sizes) {
    }


    default void onCallback(Callback callback) {
    }

    default void onMapUpdate(Map<String,String> map) {}

    default boolean shouldIgnore(String key, IndexedName indexedName) {
        return false;
    }

    String getChannel();

    default void onConfigSync(long oldVersion, final Map<String, String> oldMap, final Map<String, String> newMap, final Map<String, Long> sizes) {

    }

    /**
     * Builds a new reader on each call whose value, preset value and fallback are all "".
     */
    default ValueReader getEmptyDefaults() {
        return new ValueReader() {
            @Override
            public String getValue() {
                return "";
            }

            @Override
            public String getValueFor(boolean preset) {
                return "";
            }

            @Override
            public String getFallback() {
                return "";
            }
        };
    }

    default Options getDefaultOptions() {
        return new Options(false, false, false);
    }

    ConfigDefaults getDefaultsProvider();

    String getDirectory();

    String getProcess();

    /**
     * Returns a fresh mutable empty map on each call, so a caller's writes never show up in a
     * later call.
     */
    default Map<String, String> getConfigMap() {
        return new HashMap<>();
    }

    /**
     * The current user id; the channel carries it.
     */
    default String getUid() {
        return getChannel();
    }

    default AppInfo getAppInfo() {
        return new AppInfo(getUid());
    }

    default DebuggerSwitches getDebuggerSwitches() {
        return new DebuggerSwitches();
    }

    default HostConfig getHostConfig() {
        return () -> "";
    }

    default GatewayHost getGatewayHeaders() {
        return () -> "";
    }






    /**
     * True keeps a strategy-2 experiment out of the automatic exposure track.
     */
    default boolean shouldTrigger(String key, IndexedName indexedName) {
        return shouldIgnore(key, indexedName);
    }

    // Report hooks: the app's provider hands these to its metrics service.
    default void report(long groupId, Map<String, String> tags, Map<String, String> values, Map<String, Long> longs) {
    }

    /**
     * This and the next two methods forward to report, which does nothing by default. Overriding
     * report alone therefore receives all three kinds unless one of them is overridden as well.
     */
    default void reportCmt(long groupId, Map<String, String> tags, Map<String, String> values, Map<String, Long> longs) {
        report(groupId, tags, values, longs);
    }

    default void reportPmm(long groupId, Map<String, String> tags, Map<String, String> values, Map<String, Long> longs) {
        report(groupId, tags, values, longs);
    }

    default void reportEvent(long groupId, Map<String, String> tags, Map<String, String> values, Map<String, Long> longs) {
        report(groupId, tags, values, longs);
    }

    /**
     * A no-op by default that is not routed through report.
     */
    default void reportTrack(Map<String, String> params) {
    }
}
