/*
 * Holds the experiment tracking rules, loaded lazily as a JSON list from the remote string config
 * ab_center.new_report_config. It also defines the item and entity models that ABExpNewStore
 * parses. getTrackConfigs returns the cached list, or loads it whenever the list is null or empty.
 * The first parse registers a change listener, and each later change replaces the whole list.
 */
package com.valdanor.pinduoduo.arch.config.internal.abexp;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.valdanor.logger.Logger2;
import com.valdanor.pinduoduo.arch.config.RemoteConfig;
import com.valdanor.pinduoduo.arch.config.TripleCallback;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public class ABExpTrackConfigs {
    private static final String logTag = "RemoteConfig.ABExpPairs";

    /**
     * Set once the change listener is registered, so later reloads do not add more listeners.
     */
    private AtomicBoolean listenerRegistered = new AtomicBoolean(false);
    /**
     * Starts as an empty copy-on-write list, but loading replaces it with whatever list Gson
     * builds.
     */
    private List<AbExpTrackConfig> trackConfigs = new CopyOnWriteArrayList<>();

    public List<AbExpTrackConfig> getTrackConfigs() {
        // An empty list counts as not loaded, so while the remote config is empty every call tries
        // the load again.
        return trackConfigs == null || trackConfigs.isEmpty() ? loadTrackConfigs() : trackConfigs;
    }

    private List<AbExpTrackConfig> loadTrackConfigs() {
        String configs = RemoteConfig.getInstance().getStringOrDefault("ab_center.new_report_config", "");
        // A missing or empty config returns the current list and registers no listener.
        if (TextUtils.isEmpty(configs)) {
            Logger2.warn(logTag, "parseAbExpTrackNewConfig expTrackDatas is empty");
            return trackConfigs;
        }

        try {

            final Gson gson = new Gson();
            trackConfigs = gson.fromJson(configs, new TypeToken<List<AbExpTrackConfig>>() {
            }.getType());

            if (!listenerRegistered.get()) {
                // The new value arrives in n and is parsed with the same Gson instance; a null n
                // keeps the previous list.
                RemoteConfig.getInstance().getBooleanWithListener("ab_center.new_report_config", false, new TripleCallback() {
                    @Override
                    public void onResult(final String k, final String p, final String n) {
                        if (n != null) {
                            trackConfigs = gson.fromJson(n, new TypeToken<List<AbExpTrackConfig>>() {
                            }.getType());
                        }
                    }
                });
                listenerRegistered.set(true);
            }

            // Gson returns null for a JSON null document, so this keeps the field non-null for
            // callers.
            if (trackConfigs == null) {
                trackConfigs = new CopyOnWriteArrayList<>();
            }
        } catch (Exception e) {
            // An exception leaves trackConfigs as it was. If it happens during the first parse,
            // listener registration is skipped too.
            Logger2.warn(logTag, "parseAbExpTrackNewConfig exception", e);
        }

        return trackConfigs;
    }

    /**
     * One experiment item, bound to short JSON names. An exposeType of 1 tells ABExpNewStore that
     * value holds encrypted text.
     */
    public static class ABExpItem {
        @SerializedName("k")
        public String key;
        @SerializedName("v")
        public String value;
        @SerializedName("t")
        public String tag;
        @SerializedName("d")
        public boolean delete;
        @SerializedName("s")
        public int strategy;

        @SerializedName("vd")
        public String valueDigest;
        @SerializedName("e")
        public int exposeType;

        /**
         * exposeType is left out of this text.
         */
        @Override
        public String toString() {
            return "ABExpItem{" +
                    "key='" + key + '\'' +
                    ", value='" + value + '\'' +
                    ", tag='" + tag + '\'' +
                    ", delete=" + delete +
                    ", strategy=" + strategy +
                    ", valueDigest='" + valueDigest + '\'' +
                    '}';
        }
    }

    /**
     * An entity is either an update (kind 1, with item set) or a deletion (kind 2, with keys set).
     * The field for the other kind stays null.
     */
    public static class AbExpEntity {
        public int kind;
        public ABExpItem item;
        public List<String> keys;

        AbExpEntity(ABExpItem item) {
            this.item = item;
            this.kind = 1;
        }

        AbExpEntity(List<String> deletions) {
            this.keys = deletions;
            this.kind = 2;
        }

        static AbExpEntity of(ABExpItem update) {
            return new AbExpEntity(update);
        }
    }

}
