/*
 * Loads the bundled preset remote config at startup. It picks the prod or test asset directory,
 * reads a JSON meta file and the encrypted config file, decrypts the config and hands it to
 * ConfigFacade.updateConfig. The meta decides whether the undecrypted bytes are also saved to
 * LocalConfigFile, and it supplies the versions saved with them. Failures before the update throw
 * out of start, while ReadyToUpdate reaches the StateListener only from the save callback.
 */
package com.valdanor.pinduoduo.arch.config.mango.newstartup;

import android.os.SystemClock;

import com.google.gson.annotations.SerializedName;
import com.valdanor.logger.Logger2;
import com.valdanor.pinduoduo.arch.config.internal.StartupUtil;
import com.valdanor.pinduoduo.arch.config.internal.util.ControlCenterHelper;
import com.valdanor.pinduoduo.arch.config.internal.util.GsonUtil;
import com.valdanor.pinduoduo.arch.config.mango.api.ConfigFacade;
import com.valdanor.pinduoduo.arch.config.mango.gray.ConfigUtils;
import com.valdanor.pinduoduo.arch.config.mango.localfile.LocalConfigFile;
import com.valdanor.pinduoduo.arch.foundation.Foundation;
import com.valdanor.pinduoduo.arch.foundation.function.Supplier;
import com.valdanor.pinduoduo.arch.foundation.util.Functions;

import java.io.IOException;
import java.io.Serializable;

public class MangoInitializer {
    private static final String TAG = "RemoteConfig.MangoInitializer2";

    private final ConfigFacade configStore =  ConfigFacade.getInstance();


    /**
     * The loader reads isPartPreset, configVersion and subVersion through separate get() calls, up
     * to four in one load plus one in getPresetVersion, all through the Functions.cache wrapper
     * around this supplier.
     */
    private final Supplier<PresetConfigMeta> presetMeta = Functions.cache(new Supplier<PresetConfigMeta>() {
        @Override
        public PresetConfigMeta get() {
            return readPresetMeta();
        }

        // Returning paths never give null: a missing asset, a null parse result or an IOException
        // each yield an empty meta with null versions and isPartPreset false, so an unreadable
        // meta makes the preset count as full.
        public PresetConfigMeta readPresetMeta() {
            // 注意：Preset区分test/prod。test版本的Preset只在test环境里生效
            String metaPath = Foundation.instance().environment().isProd()
                    ? "mango_preset_config/mango_config_meta.json"
                    : "mango_preset_config_test/mango_config_meta.json";

            try {
                byte[] content = ConfigUtils.readAsset(metaPath);
                if (content != null) {
                    // The bytes become a String with the platform default charset before Gson
                    // parses them.
                    PresetConfigMeta meta = GsonUtil.fromJson(new String(content), MangoInitializer.PresetConfigMeta.class);
                    if (meta != null) {
                        Logger2.info(TAG, "PresetConfigMeta: " + meta.toString());
                        return meta;
                    } else {
                        return PresetConfigMeta.empty();
                    }
                } else {
                    Logger2.error(TAG, "read empty presetMeta info");
                    return PresetConfigMeta.empty();
                }
            } catch (IOException e) {
                Logger2.warn(TAG, "read presetMeta fail.", e);
                return PresetConfigMeta.empty();
            }
        }
    });


    /**
     * Gson target for the meta asset; the JSON keys cv, cvv and isPartPreset fill the three
     * fields.
     */
    private static class PresetConfigMeta implements Serializable {
        @SerializedName("cv")
        public String configVersion;
        @SerializedName("cvv")
        public String subVersion;
        /**
         * When true, the preset is still applied in memory but is not written to LocalConfigFile.
         */
        @SerializedName("isPartPreset")
        public boolean isPartPreset;
        @Override
        public String toString() {
            return "PresetConfigMeta{" +
                    "cv='" + configVersion + '\'' +
                    ", cvv='" + subVersion + '\'' +
                    ", isPartPreset='" + isPartPreset + '\'' +
                    '}';
        }

        public static PresetConfigMeta empty() {
            return new PresetConfigMeta();
        }
    }

    /**
     * Returns the meta's cvv, which is null when the meta could not be read; MangoManagerImpl
     * keeps it as presetCvv.
     */
    public String getPresetVersion() {
        return presetMeta.get().subVersion;
    }

    enum InitState{
        Start,
        ReadyToUpdate
    }

    interface StateListener {
        void onStateChanged(InitState state);
    }

    MangoInitializer() {

    }

    /**
     * Runs the load on the calling thread; any failure before updateConfig is thrown to the
     * caller.
     */
    void start(StateListener stateListener) throws Exception{
        loadPresetConfig(stateListener);
    }

    private void loadPresetConfig(final StateListener listener) throws Exception{
        // 1. read and decrypt asset config
        long readAssetStart = SystemClock.elapsedRealtime();
        // The raw encrypted bytes are kept instead of being decrypted in place, because this same
        // array is later saved to LocalConfigFile while the decrypted copy goes to memory.
        final byte[] assetConfig = readPresetConfig(false);
        StartupUtil.logStartupCost("read_asset_config", readAssetStart);
        // readPresetConfig turns an IOException into an empty array, so this length check is what
        // turns a failed read into an IOException for the caller.
        if (assetConfig == null || assetConfig.length <= 0) {
            throw new IOException("readAssetConfig fails");
        }

        long decryptStart = SystemClock.elapsedRealtime();
        byte[] realPresetConfig = ConfigUtils.decryptPkcs5Config(assetConfig);
        StartupUtil.logStartupCost("decrypt_local_config", decryptStart);
        if (realPresetConfig == null || realPresetConfig.length <= 0) {
            throw new Exception("decrypt presetConfig fails.");
        }

        // 2. update InMemoryConfig
        long memoryInitStart = SystemClock.elapsedRealtime();
        // The listener hears ReadyToUpdate only if the control center is enabled or this is the
        // main process; otherwise this path never signals it.
        configStore.updateConfig(realPresetConfig, presetMeta.get().isPartPreset, new ConfigSaveCallback() {

            @Override
            public void onPresetSaved() {
                if (ControlCenterHelper.getControlCenter().isEnabled() || ConfigUtils.isMainProcess()) {
                    try {
                        // Only a full preset is written, tagged with the meta's cv and cvv; a
                        // partial preset skips the save.
                        if (!presetMeta.get().isPartPreset) {
                            // Save to local file
                            LocalConfigFile.getInstance().saveData(
                                    assetConfig,
                                    true,
                                    presetMeta.get().configVersion,
                                    presetMeta.get().subVersion);
                        } else {
                            Logger2.info(TAG, "usePreset is part preset");
                        }
                    } catch (Throwable e) {
                        // Save errors are only logged, so the finally block still signals
                        // ReadyToUpdate.
                        Logger2.error(TAG, "Save preset Error: " + e.getMessage());
                    } finally {
                        // Runs on save, skip and error alike, so the manager's update gate opens
                        // whenever this branch is entered.
                        listener.onStateChanged(InitState.ReadyToUpdate);
                    }
                }
            }
        });
        StartupUtil.logStartupCost("config_in_memory_provider_init", memoryInitStart);
    }


    /**
     * With decryptInPlace false, as loadPresetConfig calls it, the raw asset bytes are returned;
     * true returns the decrypted bytes. On IOException the initial empty array comes back, so
     * callers see length 0; a null from readAsset passes through.
     */
    private byte[] readPresetConfig(boolean decryptInPlace) {
        String configPath =
                Foundation.instance().environment().isProd() ?
                        "mango_preset_config/mango_config.json" :
                        "mango_preset_config_test/mango_config.json";

        byte[] presetConfig = new byte[0];
        try {
            presetConfig = ConfigUtils.readAsset(configPath);
            if (decryptInPlace) {
                return ConfigUtils.decryptPkcs5Config(presetConfig);
            } else {
                return presetConfig;
            }
        } catch (IOException e) {
            Logger2.warn(TAG, "process Preset fail", e);
        }
        return presetConfig;
    }
}
