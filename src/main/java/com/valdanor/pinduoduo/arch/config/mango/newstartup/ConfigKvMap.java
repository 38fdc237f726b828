/*
 * Caches remote config entries, each a FullValue, in in-memory maps backed by a persistent
 * key-value store, with the local config file as a fallback source. updateConfig parses preset
 * bytes on a background task into presetMap and may write them to the store; parseConfig replaces
 * configMap with new data, writes it to the store and returns the difference from the previously
 * stored entries. getString chooses between configMap, the store and presetMap, depending on
 * whether the config manager is ready and on how the preset and current path strings compare.
 * saveToKv makes the store match a given map, reports counts, and on a size mismatch either marks
 * the save as failed or retries it once. init posts a background check that rewrites the store
 * from the local file when an earlier save did not finish, and readers coordinate with writers
 * through the mapReady and asyncSaveReady flags, their monitors, and initLatch.
 */
package com.valdanor.pinduoduo.arch.config.mango.newstartup;

import android.app.PddActivityThread;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Pair;

import com.valdanor.logger.Logger2;
import com.valdanor.pinduoduo.arch.config.RemoteConfig;
import com.valdanor.pinduoduo.arch.config.internal.ConfigInitializer;
import com.valdanor.pinduoduo.arch.config.internal.MMKVErrorHelper;
import com.valdanor.pinduoduo.arch.config.internal.MmkvRecordReporter;
import com.valdanor.pinduoduo.arch.config.internal.StartupUtil;
import com.valdanor.pinduoduo.arch.config.internal.report.ConfigGetReporter;
import com.valdanor.pinduoduo.arch.config.internal.util.ControlCenterHelper;
import com.valdanor.pinduoduo.arch.config.internal.util.FileLockHelper;
import com.valdanor.pinduoduo.arch.config.internal.util.GsonUtil;
import com.valdanor.pinduoduo.arch.config.internal.util.ReportUtils;
import com.valdanor.pinduoduo.arch.config.mango.ConfigErrorReporter;
import com.valdanor.pinduoduo.arch.config.mango.ConfigStore;
import com.valdanor.pinduoduo.arch.config.mango.RemoteConfigManager;
import com.valdanor.pinduoduo.arch.config.mango.api.ConfigService;
import com.valdanor.pinduoduo.arch.config.mango.error.ConfigErrorCode;
import com.valdanor.pinduoduo.arch.config.mango.gray.BroadcastUtils;
import com.valdanor.pinduoduo.arch.config.mango.gray.ConfigUtils;
import com.valdanor.pinduoduo.arch.config.mango.gray.RemoteConfigSwitches;
import com.valdanor.pinduoduo.arch.config.mango.localfile.LocalConfigFile;
import com.valdanor.pinduoduo.arch.config.mango.model.FullValue;
import com.valdanor.pinduoduo.arch.config.mango.model.ResultHolder;
import com.valdanor.pinduoduo.arch.foundation.Foundation;
import com.valdanor.pinduoduo.arch.foundation.function.Supplier;
import com.valdanor.pinduoduo.arch.foundation.util.Objects;
import com.valdanor.pinduoduo.executor.ThreadBiz;
import com.valdanor.pinduoduo.executor.ThreadPoolManager;

import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The map implementation to cache configs from remote.
 */
public class ConfigKvMap implements ConfigService {
    private static final String TAG = "RemoteConfig.ConfigKvMap";
    /**
     * Working cache of parsed entries. The whole reference is swapped under the mapReady monitor
     * by loadFileData, parseConfig and the init check, and readFromKv fills it one key at a time
     * on store hits.
     */
    private ConcurrentHashMap<String, FullValue> configMap = new ConcurrentHashMap<>();
    /**
     * Entries parsed from the preset bytes in updateConfig, all flagged as preset. It is replaced
     * as a whole, never edited key by key.
     */
    private ConcurrentHashMap<String, FullValue> presetMap = new ConcurrentHashMap<>();
    /**
     * Created once with the store name "mango-config-kv", the same name used for every write
     * report and error record below.
     */
    private final ConfigStore kvStore = RemoteConfig.getProvider().createStoreSupplier("mango-config-kv", true).get();
    /**
     * awaitKvStore reads the store only through this supplier. Here it always yields kvStore, and
     * saveMapAsync reassigns the same method reference.
     */
    private Supplier<ConfigStore> kvSupplier = ConfigKvMap.this::getKvStore;
    /**
     * Last "updateConfigTime" value seen by getConfigEntry. A different current value means the
     * store changed since this cache was filled.
     */
    private String lastUpdateTime = ConfigInitializer.getProvider().getStringOr("updateConfigTime", "");
    /**
     * Guards the comparison and update of lastUpdateTime and updatedFromRemote in getConfigEntry.
     */
    private final Object loadLock = new Object();
    /**
     * Set when the asynchronous preset save starts, or through setEnabled. While true, a save
     * called as a cold-start check returns without writing.
     */
    private AtomicBoolean coldStartUpdated = new AtomicBoolean(false);
    /**
     * True once loadFileData has tried the local file, whether or not it found data. Cleared after
     * a failed save, or by clearCache when the error switch is on, so the next fallback read loads
     * the file again.
     */
    private final AtomicBoolean fileDataReady = new AtomicBoolean(false);
    /**
     * Set when a save ends with the store's key count differing from the map size. Cleared by a
     * later matching save or by a success broadcast.
     */
    private boolean needRetry = false;
    private boolean checkListenerRegistered = false;
    /**
     * Set by parseConfig so that the next getConfigEntry call accepts the new update time instead
     * of clearing the cache parseConfig just filled.
     */
    private boolean updatedFromRemote = false;
    private boolean saving = false;
    /**
     * False only while a thread holding this object's monitor swaps configMap or presetMap.
     * getConfigMap and getPresetMap then block on the monitor until the swap ends.
     */
    private final AtomicBoolean mapReady = new AtomicBoolean(true);
    /**
     * False from the moment saveMapAsync posts its task until that task finishes writing. During
     * that window awaitKvStore waits on initLatch.
     */
    private final AtomicBoolean asyncSaveReady = new AtomicBoolean(true);
    /**
     * Counted down only by the asynchronous save task. One countdown releases every thread waiting
     * in awaitKvStore.
     */
    private final CountDownLatch initLatch = new CountDownLatch(1);
    private final Object saveLock = new Object();
    /**
     * Cached readiness of the config manager. checkMangoEnabled asks again on each call until this
     * becomes true.
     */
    private boolean isMangoEnabled = RemoteConfigManager.getInstance().isReady();
    /**
     * Cross-process file lock taken around store writes when the control center is enabled. Both
     * saveToKv and the init check release it.
     */
    private FileLockHelper fileLockHolder = new FileLockHelper("save_config_to_mmkv");
    /**
     * Whether the last loadFileData found a non-empty config. It is only reported on fallback
     * reads.
     */
    private boolean fileDataLoaded;
    /**
     * Makes the startup cost of the first JSON parse in readFromKv get logged once.
     */
    private AtomicBoolean firstParseDone = new AtomicBoolean(false);

    private ConfigStore getKvStore() {
        return kvStore;
    }

    @Override
    public void updateConfig(final byte[] data, final boolean isPartPreset, final ConfigSaveCallback callback) {
        StartupUtil.logStartupCost("start_init_config_map_by_bytes", -1L);
        // The caller returns right after posting. mapReady is set false before the task is queued
        // and set true only after presetMap is replaced, so getPresetMap callers block on this
        // monitor while parsing runs.
        synchronized (mapReady) {
            Logger2.info(TAG, " init start");
            mapReady.set(false);
            ThreadPoolManager.getInstance().postGroupTask(ThreadBiz.BS, "initCache", new Runnable() {
                @Override
                public void run() {
                    synchronized (mapReady) {
                        long start = SystemClock.elapsedRealtime();
                        StartupUtil.logStartupCost("start_parse_json", -1L);
                        // Every parsed entry is flagged as preset before it is saved or published.
                        ConcurrentHashMap<String, FullValue> tmpMap = ConfigUtils.parseConcurrentConfigMap(data);
                        for (Map.Entry<String, FullValue> entry : tmpMap.entrySet()) {
                            entry.getValue().setPreset(true);
                        }
                        StartupUtil.logStartupCost("finish_parse_json", start);
                        Logger2.info(TAG, "init isPartPreset: " + isPartPreset);
                        // A partial preset is never written to the store, and the callback fires
                        // at once. A full preset goes through saveMapAsync, which itself returns
                        // right after posting its own task.
                        if (!isPartPreset) {
                            saveMapAsync(tmpMap, callback);
                        } else {
                            callback.onPresetSaved();
                        }
                        // presetMap is published once the save has been posted, not once it has
                        // completed.
                        presetMap = tmpMap;
                        mapReady.set(true);
                    }
                }
            });
        }
    }

    private void saveMapAsync(final Map<String, FullValue> map, ConfigSaveCallback callback) {
        // Outside the processes accepted by needsSyncCheck nothing is written, and the preset is
        // reported as saved straight away.
        if (!needsSyncCheck()) {
            callback.onPresetSaved();
            return;
        }
        synchronized (asyncSaveReady) {
            asyncSaveReady.set(false);
            ThreadPoolManager.getInstance().postGroupTask(ThreadBiz.BS, "asyncSaveToKv", new Runnable() {
                @Override
                public void run() {
                    synchronized (asyncSaveReady) {
                        long saveKvStart = SystemClock.elapsedRealtime();
                        // Marked before the write, so a cold-start check that enters saveToKv
                        // after this point returns without writing. saveToKv is synchronized, so
                        // the two writes never overlap.
                        coldStartUpdated.compareAndSet(false, true);
                        saveToKv(map, false, false);
                        // The callback runs as a separate work task, so it may run before or after
                        // the latch below is released.
                        ThreadPoolManager.getInstance().postWorkTask(ThreadBiz.BS,
                                "asyncNewSaveToKv", new Runnable() {
                            @Override
                            public void run() {
                                if (callback != null) {
                                    callback.onPresetSaved();
                                }
                            }
                        });
                        StartupUtil.logStartupCost("save_to_mmkv", saveKvStart);
                        kvSupplier = ConfigKvMap.this::getKvStore;
                        // Releasing the latch only after saveToKv returns means readers blocked in
                        // awaitKvStore see the written store.
                        initLatch.countDown();
                        asyncSaveReady.set(true);
                    }
                }
            });
        }
    }

    /**
     * Synchronized on this instance, so saves from parseConfig, the preset task, the init check
     * and retries run one at a time. Stale keys are removed, then changed entries are written.
     * Example: the map has 120 entries and the store has 125 keys, 5 of them not in the map; those
     * 5 are removed, 10 entries whose JSON differs are written (writeKvNum is 10), and the store
     * ends with 120 keys, equal to the map size, so the save counts as a success.
     */
    private synchronized void saveToKv(final Map<String, FullValue> map, boolean isRetry, boolean isColdStartCheck) {
        // A null or empty map clears the whole store and returns without changing the status or
        // touching the process lock.
        if (map == null || map.size() <= 0) {
            kvStore.clear();
            return;
        }
        // Only a cold-start check is skipped here. The skip is reported with isMultiProcess false.
        if (coldStartUpdated.get() && isColdStartCheck) {
            Logger2.info(TAG, "saveToKv cold start has update success");
            reportColdStartNoSave(false);
            return;
        }
        synchronized (saveLock) {
            saving = true;
        }
        boolean controlEnabled = ControlCenterHelper.getControlCenter().isEnabled();
        // The process lock is taken only for ordinary saves. The init check gets its own lock
        // through createProcessLockNotWait and releases it there.
        if (controlEnabled && !isColdStartCheck) {
            fileLockHolder.createProcessLock();
        }
        // "0" marks a save in progress. init treats any stored value other than "1" as an
        // unfinished save.
        ConfigInitializer.getProvider().setString("save_config_status", "0");
        String[] currentKeys = kvStore.getKeys();
        if (currentKeys != null) {
            // drop keys that are no longer part of the config
            for (String key : currentKeys) {
                if (key != null && !map.containsKey(key)) {
                    kvStore.remove(key);
                    Logger2.debug(TAG, "remove key: " + key);
                }
            }
        }
        int writeKvNum = 0;
        boolean isMMKVCheckSwitch = RemoteConfigSwitches.isMmkvErrorBottomSwitch();
        Set<String> errorCodeSet = new HashSet<>();
        for (Map.Entry<String, FullValue> entry : map.entrySet()) {
            if (entry == null) {
                continue;
            }
            String key = entry.getKey();
            FullValue value = entry.getValue();
            if (key == null || value == null) {
                continue;
            }
            String valueJson = GsonUtil.toJson(value);
            String kvString = kvStore.getStringOr(key, null);
            // An entry whose serialized JSON equals the stored string is skipped, so writeKvNum
            // counts only new or changed keys.
            if (Objects.equals(valueJson, kvString)) {
                continue;
            }
            // writeKey returns 0 on success. Non-zero codes are gathered as strings into a single
            // error report after the loop.
            int errorCode = writeKey(key, valueJson, isMMKVCheckSwitch);
            if (errorCode != 0) {
                errorCodeSet.add(String.valueOf(errorCode));
            }
            // error code -100 stops writing the remaining entries
            if (-100 == errorCode) {
                break;
            }
            // Counts every attempted write, including those that returned a non-zero code other
            // than -100.
            writeKvNum += 1;
        }
        MmkvRecordReporter.reportWriteErrorCode("mango-config-kv", errorCodeSet);
        MmkvRecordReporter.reportWrite("mango-config-kv");
        // Success is judged only by comparing the store's key count after the writes with the map
        // size, not by the content of the values.
        String[] allKeys = kvStore.getKeys();
        int mmkvSize = allKeys == null ? 0 : allKeys.length;
        int updateConfigSize = map.size();
        reportSaveCmt(updateConfigSize, mmkvSize, writeKvNum, isRetry, isColdStartCheck);
        MmkvRecordReporter.reportWrite("mango-config-kv");
        Logger2.info(TAG, "saveToKv mmkv writeKvNum: " + writeKvNum + " configSize: " + updateConfigSize + " mmkv size: " + mmkvSize);
        if (updateConfigSize == mmkvSize) {
            Logger2.info(TAG, "saveToKv mmkv success");
            ConfigInitializer.getProvider().setString("save_config_status", "1");
            MMKVErrorHelper.getInstance().removeErrorInfo("mango-config-kv");
            // The "fail update success" report and the success broadcast are sent only when an
            // earlier save had failed, or on a cold-start check.
            if (needRetry || isColdStartCheck) {
                Logger2.info(TAG, "saveToKv mmkv success, isColdStartCheck: " + isColdStartCheck);
                reportSaveFailed(isRetry, isColdStartCheck);
                sendSuccessBroadcast();
            }
            needRetry = false;
            // A cold-start check leaves the lock for init to release.
            if (!isColdStartCheck) {
                Logger2.info(TAG, "saveToKv mmkv release lock isSuccess: " + fileLockHolder.releaseLock());
            }
            return;
        }
        // The key count differs from the map size. The error info is recorded before the switch
        // decides between marking the save failed and retrying.
        MMKVErrorHelper.getInstance().updateErrorInfo("mango-config-kv", 0);
        reportSaveFailedCmt(updateConfigSize, mmkvSize, writeKvNum, isRetry, isColdStartCheck);
        if (isMMKVCheckSwitch) {
            setSaveFailed(isColdStartCheck, controlEnabled, null);
        } else {
            retrySave(isRetry, map, isColdStartCheck, controlEnabled, null);
        }
    }

    private void setSaveFailed(boolean isColdStartCheck, boolean controlEnabled, Pair<FileChannel, FileLock> methodLockChannel) {
        // Clearing the flag makes the next fallback read reload the local file. The listener lets
        // a later success broadcast clear needRetry.
        synchronized (fileDataReady) {
            fileDataReady.set(false);
        }
        registerCheckListener();
        needRetry = true;
        if (!isColdStartCheck) {
            Logger2.info(TAG, "setSaveFailed mmkv release lock isSuccess: " + fileLockHolder.releaseLock());
        }
        ConfigInitializer.getProvider().setString("save_config_status", "-1");
    }

    private void retrySave(boolean isRetry, Map<String, FullValue> map, boolean isColdStartCheck, boolean controlEnabled, Pair<FileChannel, FileLock> methodLockChannel) {
        // With isRetry false, saveMap calls saveToKv again with isRetry true; Java monitors are
        // reentrant, so this nested call does not block on the method's lock. If that second save
        // also mismatches, retrySave runs with isRetry true, registers the listener and sets
        // needRetry without recursing again. A save is therefore attempted at most twice.
        if (isRetry) {
            registerCheckListener();
            needRetry = true;
        }
        Logger2.info(TAG, "saveToKv mmkv failed isRetry: " + isRetry);
        if (!isRetry) {
            saveMap(map, isColdStartCheck);
            ConfigInitializer.getProvider().setString("save_config_status", "-1");
            if (!isColdStartCheck) {
                Logger2.info(TAG, "retrySave mmkv release lock isSuccess: " + fileLockHolder.releaseLock());
            }
        }
        synchronized (saveLock) {
            // The flag is cleared unless RemoteConfig.isFlagSet(2) holds.
            if (!RemoteConfig.isFlagSet(2)) {
                saving = false;
            }
        }
    }

    private int writeKey(String key, String valueJson, boolean isMMKVCheckSwitch) {
        // With the switch off, the plain write's outcome is not checked and 0 is always returned.
        if (!isMMKVCheckSwitch) {
            kvStore.putString(key, valueJson);
            return 0;
        }
        int errorCode = writeKeyRetry(key, valueJson, false);
        if (errorCode == 0) {
            return 0;
        }
        // Any non-zero code from the checked write records error info for the store. writeKey then
        // returns the code unchanged to saveToKv, where -100 ends the loop.
        MMKVErrorHelper.getInstance().updateErrorInfo("mango-config-kv", 4);
        if (errorCode == -100) {
            return -100;
        }
        return errorCode;
    }

    // writes once more on failure; the error code is returned only from the second attempt
    private int writeKeyRetry(String key, String valueJson, boolean isRetry) {
        // Each attempt is recorded with its isRetry value. Example: the first attempt fails with
        // code 5, so a second attempt runs; the method returns 0 if that one succeeds, otherwise
        // its own code.
        ResultHolder holder = kvStore.putEntry(key, valueJson);
        MmkvRecordReporter.recordWrite("mango-config-kv", holder, isRetry);
        // -100 is returned at once, without a second attempt.
        if (holder.getCode() == -100) {
            return -100;
        }
        if (!holder.isFlag()) {
            Logger2.info(TAG, "saveToKv key:" + key + " is not success, code: " + holder.getCode() + " isRetry: " + isRetry);
            if (isRetry) {
                return holder.getCode();
            } else {
                return writeKeyRetry(key, valueJson, true);
            }
        }
        return 0;
    }

    private void sendSuccessBroadcast() {
        // The action is the package name plus ".config_check", limited to this package, with
        // check_mmkv_success set to true. It matches the filter built in registerCheckListener.
        String intentStr = PddActivityThread.currentPackageName() + ".config_check";
        Logger2.info(TAG, "sendSuccessBroadCast");
        BroadcastUtils.sendBroadcast(new Intent().setAction(intentStr).setPackage(PddActivityThread.currentPackageName()).putExtra("check_mmkv_success", true));
    }

    private void registerCheckListener() {
        // Registers at most once per instance, and the receiver is not unregistered here. Only a
        // true extra clears needRetry; a false or missing extra leaves it unchanged.
        if (checkListenerRegistered) {
            return;
        }
        final IntentFilter filter = new IntentFilter();
        String action = Foundation.instance().app().getPackageName() + ".config_check";
        filter.addAction(action);
        BroadcastUtils.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                boolean isSuccess = intent.getBooleanExtra("check_mmkv_success", false);
                Logger2.info(TAG, "registerCheckListener isSuccess: " + isSuccess);
                if (isSuccess) {
                    needRetry = false;
                }
            }
        }, filter);
        checkListenerRegistered = true;
    }

    private void reportSaveFailed(boolean isRetry, boolean isColdStartCheck) {
        Map<String, String> strMap = new HashMap<>();
        strMap.put("is_retry", "" + isRetry);
        strMap.put("is_cold_start_check", "" + isColdStartCheck);
        Logger2.info(TAG, "saveFailedReport strMap: " + strMap);
        // Sent when a save succeeds after an earlier failure, or on a cold-start check that
        // succeeds.
        ConfigErrorReporter.report(ConfigErrorCode.ConfigMMKVError.errorCode, "fail update success", "", strMap);
    }

    private void reportSaveFailedCmt(long configSize, long mmkvSize, long writeKvNum, boolean isRetry, boolean isColdStartCheck) {
        Map<String, Long> longMap = new HashMap<>();
        longMap.put("update_config_size", configSize);
        longMap.put("mmkv_size", mmkvSize);
        longMap.put("write_size", writeKvNum);
        Map<String, String> tagMap = new HashMap<>();
        tagMap.put("is_retry", "" + isRetry);
        tagMap.put("is_cold_start_check", "" + isColdStartCheck);
        String tagWriteKvNum;
        // Pads the write count to four characters. Example: 7 becomes "0007", 42 becomes "0042",
        // 1234 stays "1234", and 12345 stays "12345".
        if (writeKvNum < 10L) {
            tagWriteKvNum = "000" + writeKvNum;
        } else if (writeKvNum < 100L) {
            tagWriteKvNum = "00" + writeKvNum;
        } else if (writeKvNum < 1000L) {
            tagWriteKvNum = "0" + writeKvNum;
        } else {
            tagWriteKvNum = "" + writeKvNum;
        }
        tagMap.put("tag_write_size", tagWriteKvNum);
        tagMap.put("type", "save_failed_config_report");
        Logger2.info(TAG, "saveFailedCmtReport longMap: " + longMap + " tagMap: " + tagMap);
        // The same tags and metrics go out through both reporting calls.
        ReportUtils.reportImmediately(11096L, tagMap, null, longMap);
        ReportUtils.reportImmediatelyPmm(20013L, tagMap, null, longMap);
    }

    /**
     * Sent for every non-empty save that gets past the cold-start skip, before success or failure
     * is known.
     */
    private void reportSaveCmt(long configSize, long mmkvSize, long writeKvNum, boolean isRetry, boolean isColdStartCheck) {
        Map<String, Long> longMap = new HashMap<>();
        longMap.put("update_config_size", configSize);
        longMap.put("mmkv_size", mmkvSize);
        longMap.put("write_size", writeKvNum);
        Map<String, String> tagMap = new HashMap<>();
        tagMap.put("is_retry", "" + isRetry);
        tagMap.put("is_cold_start_check", "" + isColdStartCheck);
        tagMap.put("type", "save_config_report");
        Logger2.info(TAG, "saveCmtReport longMap: " + longMap + " tagMap: " + tagMap);
        ReportUtils.reportImmediately(11096L, tagMap, null, longMap);
        ReportUtils.reportImmediatelyPmm(20013L, tagMap, null, longMap);
    }

    /**
     * init passes true when it cannot get the process lock. saveToKv passes false when a
     * cold-start check finds the preset save already ran.
     */
    private void reportColdStartNoSave(boolean isMultiProcess) {
        Map<String, String> strMap = new HashMap<>();
        strMap.put("is_multi_process", "" + isMultiProcess);
        Logger2.info(TAG, "coldStartCheckNoUpdateReport strMap: " + strMap);
        ConfigErrorReporter.report(ConfigErrorCode.ColdStartNoCheckError.errorCode, "cold start check no save", "", strMap);
    }

    private void saveMap(Map<String, FullValue> map, boolean isColdStartCheck) {
        // Always marks the save as a retry, which stops retrySave from recursing again.
        saveToKv(map, true, isColdStartCheck);
    }

    private boolean checkMangoEnabled() {
        // Once true, the value is kept; while false, every call queries the manager again.
        if (isMangoEnabled) {
            return true;
        }
        return isMangoEnabled = RemoteConfigManager.getInstance().isReady();
    }

    @Override
    public String getString(String key, String defaultValue) {
        // When the manager is ready, values come from getCachedConfig with no version check.
        // Otherwise the preset and current path strings choose the source. Every branch reports
        // the lookup to ConfigGetReporter before returning, and any throwable returns the default
        // with a null version.
        try {
            String curVersion = RemoteConfigManager.getInstance().getVersion();
            if (checkMangoEnabled()) {
                FullValue value = getCachedConfig(key);
                if (value == null) {
                    ConfigGetReporter.getDefaultInstance().reportGetConfig(key, null, defaultValue, curVersion);
                    return defaultValue;
                }
                String result = value.getValue();
                ConfigGetReporter.getDefaultInstance().reportGetConfig(key, value, defaultValue, curVersion);
                return result;
            } else {
                String presetCvv = RemoteConfigManager.getInstance().getEnvironment();
                String curCvv = RemoteConfigManager.getInstance().getPath();
                Logger2.info(TAG, "config has not been updated from remote, presetCvv is " + presetCvv + ", curCvv is " + curCvv);
                // With no preset path, only the store is read, and its value is used only if
                // isVersionMatched holds.
                if (TextUtils.isEmpty(presetCvv)) {
                    Logger2.info(TAG, "presetCvv is empty");
                    FullValue value = readFromKv(key);
                    if (value != null && value.isVersionMatched()) {
                        String result = value.getValue();
                        ConfigGetReporter.getDefaultInstance().reportGetConfig(key, value, defaultValue, curVersion);
                        return result;
                    } else {
                        ConfigGetReporter.getDefaultInstance().reportGetConfig(key, value, defaultValue, curVersion);
                        return defaultValue;
                    }
                } else {
                    // A preset path with an empty current path reads presetMap alone, with no
                    // version check.
                    if (TextUtils.isEmpty(curCvv)) {
                        Logger2.info(TAG, "curCvv is empty");
                        FullValue value = getPresetMap().get(key);
                        if (value == null) {
                            ConfigGetReporter.getDefaultInstance().reportGetConfig(key, null, defaultValue, curVersion);
                            return defaultValue;
                        }
                        String result = value.getValue();
                        ConfigGetReporter.getDefaultInstance().reportGetConfig(key, value, defaultValue, curVersion);
                        return result;
                    }
                    // String.compareTo compares lexicographically, so "b" against "a" is positive.
                    // Here presetMap is tried first and the store second, and the version check
                    // applies to whichever value was found.
                    if (presetCvv.compareTo(curCvv) > 0) {
                        Logger2.info(TAG, "presetCvv is larger than curCvv");
                        FullValue value = getPresetMap().get(key);
                        if (value == null) {
                            value = readFromKv(key);
                        }
                        if (value != null && value.isVersionMatched()) {
                            String result = value.getValue();
                            ConfigGetReporter.getDefaultInstance().reportGetConfig(key, value, defaultValue, curVersion);
                            return result;
                        } else {
                            ConfigGetReporter.getDefaultInstance().reportGetConfig(key, value, defaultValue, curVersion);
                            return defaultValue;
                        }
                    } else {
                        // Equal strings also take this branch. The store is preferred if its value
                        // passes the version check, and the presetMap fallback is not
                        // version-checked.
                        Logger2.info(TAG, "presetCvv is smaller than curCvv");
                        FullValue cachedValue = readFromKv(key);
                        if (cachedValue != null && cachedValue.isVersionMatched()) {
                            String result = cachedValue.getValue();
                            ConfigGetReporter.getDefaultInstance().reportGetConfig(key, cachedValue, defaultValue, curVersion);
                            return result;
                        } else {
                            FullValue value = getPresetMap().get(key);
                            if (value == null) {
                                ConfigGetReporter.getDefaultInstance().reportGetConfig(key, null, defaultValue, curVersion);
                                return defaultValue;
                            }
                            String result = value.getValue();
                            ConfigGetReporter.getDefaultInstance().reportGetConfig(key, value, defaultValue, curVersion);
                            return result;
                        }
                    }
                }
            }
        } catch (Throwable t) {
            Logger2.error(TAG, "read config error. " + t.getMessage());
            ConfigGetReporter.getDefaultInstance().reportGetConfig(key, null, defaultValue, null);
            return defaultValue;
        }
    }

    private FullValue getCachedConfig(String key) {
        return getConfigEntry(key);
    }

    private void loadFileData(boolean isRetry) {
        // Double-checked: the unlocked read skips the monitor once loaded, and the recheck under
        // the monitor lets only one thread read the file.
        if (fileDataReady.get()) {
            return;
        }
        synchronized (fileDataReady) {
            if (fileDataReady.get()) {
                return;
            }
            Logger2.info(TAG, "loadFileData start load data");
            byte[] data = LocalConfigFile.getInstance().readData(true);
            // Missing or empty data, or a parse giving no entries, still marks the file as tried,
            // so later fallbacks do not reread it until the flag is cleared. configMap is left as
            // it was.
            if (data == null || data.length <= 0) {
                setFileDataLoaded(false);
                fileDataReady.set(true);
                MmkvRecordReporter.reportLoadData("mango-config-kv", false, "local config no data", isRetry, true);
                return;
            } else {
                Map<String, FullValue> fullValueMap = ConfigUtils.parseConfigMap(data);
                if (fullValueMap.isEmpty()) {
                    setFileDataLoaded(false);
                    fileDataReady.set(true);
                    MmkvRecordReporter.reportLoadData("mango-config-kv", false, "parse local config empty", isRetry, false);
                    return;
                } else {
                    MmkvRecordReporter.reportLoadData("mango-config-kv", true, "", isRetry, false);
                }
                // The swap happens under the mapReady monitor, so getConfigMap callers arriving
                // mid-swap wait and then get the new map.
                synchronized (mapReady) {
                    mapReady.set(false);
                    configMap = new ConcurrentHashMap<>(fullValueMap);
                    mapReady.set(true);
                }
                Logger2.info(TAG, "loadFileData cache size: " + configMap.size());
                setFileDataLoaded(true);
                fileDataReady.set(true);
            }
        }
        Logger2.info(TAG, "loadFileData end load data");
    }

    private void setFileDataLoaded(boolean isLoaded) {
        fileDataLoaded = isLoaded;
    }

    /**
     * The stale-cache check runs unless control center is disabled in the main process.
     */
    private FullValue getConfigEntry(String key) {
        boolean mmkvErrorSwitch = RemoteConfigSwitches.isMmkvErrorBottomSwitch();
        // Example: lastUpdateTime is "A" and the provider now holds "B" with updatedFromRemote
        // false, so the cache is cleared and lastUpdateTime becomes "B". The next call sees "B"
        // equal to "B" and keeps the cache. Right after parseConfig, the flag keeps the cache once
        // and is then reset.
        if (ControlCenterHelper.getControlCenter().isEnabled() || !ConfigUtils.isMainProcess()) {
            String updateTime = ConfigInitializer.getProvider().getStringOr("updateConfigTime", "");
            synchronized (loadLock) {
                // another process may have updated the store; drop the cache when the update time changed
                if (updatedFromRemote || TextUtils.equals(updateTime, lastUpdateTime)) {
                    updatedFromRemote = false;
                } else {
                    Logger2.info(TAG, "getFromKvMap clear key: " + key);
                    clearCache(mmkvErrorSwitch);
                }
                lastUpdateTime = updateTime;
            }
        }
        FullValue cachedValue = getConfigMap().get(key);
        // A cache miss goes to readFromKv, which puts successfully parsed store values back into
        // configMap.
        if (cachedValue == null) {
            return readFromKv(key);
        } else {
            return cachedValue;
        }
    }

    private boolean hasCommittedKv() {
        // True while error info for the store is recorded. readFromKv then skips the store and
        // reads from the local file.
        return MMKVErrorHelper.getInstance().hasErrorInfo("mango-config-kv");
    }

    private void clearCache(boolean mmkvErrorSwitch) {
        // Empties the current map in place without swapping the reference. With the error switch
        // on, it also forces the next fallback to reload the file.
        getConfigMap().clear();
        resetLoadFlag(mmkvErrorSwitch);
    }

    private void resetLoadFlag(boolean mmkvErrorSwitch) {
        if (!mmkvErrorSwitch) {
            return;
        }
        synchronized (fileDataReady) {
            fileDataReady.set(false);
        }
    }


    private ConcurrentHashMap<String, FullValue> getConfigMap() {
        // mapReady is set back to true inside the same synchronized block that swaps the map, so
        // once the monitor is acquired the swap is finished.
        if (mapReady.get()) {
            return configMap;
        }
        synchronized (mapReady) {
            return configMap;
        }
    }

    private ConcurrentHashMap<String, FullValue> getPresetMap() {
        if (mapReady.get()) {
            return presetMap;
        }
        synchronized (mapReady) {
            return presetMap;
        }
    }

    private ConfigStore awaitKvStore() {
        // The latch wait applies only while the preset save task is pending. The main thread waits
        // at most 5 seconds and then reads the store anyway; other threads wait without a limit.
        // An interruption is reported, and the store is still returned.
        if (asyncSaveReady.get()) {
            return kvSupplier.get();
        }
        try {
            if (ConfigUtils.isMainThread()) {
                initLatch.await(5, TimeUnit.SECONDS);
            } else {
                initLatch.await();
            }
        } catch (Exception e) {
            Logger2.warn(TAG, "getKv exception: ", e);
            ConfigErrorReporter.report(ConfigErrorCode.GetConfigKVFailed.errorCode, "getKv exception");
        }
        return kvSupplier.get();
    }

    private FullValue readFromKv(String key) {
        // Switch off: a plain read. Switch on with no recorded error: a checked read, where a
        // failure records the error and takes the file fallback below. Switch on with a recorded
        // error: the store is not read at all.
        boolean isMMKVError = hasCommittedKv();
        boolean isRetry = false;
        String value = null;
        if (!RemoteConfigSwitches.isMmkvErrorBottomSwitch()) {
            value = awaitKvStore().getStringOr(key, null);
        } else {
            if (!isMMKVError) {
                ResultHolder resultHolder = awaitKvStore().getEntryOrNull(key, null);
                if (!resultHolder.isFlag()) {
                    Logger2.error(TAG, "getNewFromKv failed key: " + key + " code: " + resultHolder.getCode());
                    isMMKVError = true;
                    isRetry = true;
                    MMKVErrorHelper.getInstance().updateErrorInfo("mango-config-kv", 4);
                } else {
                    MmkvRecordReporter.recordRead("mango-config-kv", true, false, false);
                }
                value = (String) resultHolder.getData();
            }
        }
        // on a kv store error, fall back to the local config file
        if (isMMKVError) {
            synchronized (fileDataReady) {
                MmkvRecordReporter.recordRead("mango-config-kv", false, fileDataReady.get(), fileDataLoaded);
            }
            loadFileData(isRetry);
            FullValue data = getConfigMap().get(key);
            Logger2.debug(TAG, "getNewFromKv  isMMKVError data: " + data + "  key: " + key);
            return data;
        }
        try {
            // A null or empty stored string returns null without caching anything. A parse failure
            // is logged and also returns null.
            if (TextUtils.isEmpty(value)) {
                return null;
            }
            long configFetchStartTime = SystemClock.elapsedRealtime();
            FullValue fullValue = GsonUtil.fromJson(value, FullValue.class);
            if (!firstParseDone.get()) {
                StartupUtil.logStartupCost("parse_first_config_json_" + key, configFetchStartTime);
                firstParseDone.set(true);
            }
            if (fullValue != null) {
                getConfigMap().put(key, fullValue);
            }
            return fullValue;
        } catch (Throwable e) {
            Logger2.error(TAG, "getFromKv fail. key: " + key + " : " + value);
            return null;
        }
    }

    @Override
    public Map<String, String> parseConfig(byte[] data) {
        // The old entries must be read from the store before saveToKv overwrites it, or the diff
        // would compare the new map with itself. updatedFromRemote is set after the save so the
        // next getConfigEntry keeps the new cache.
        Map<String, FullValue> oldMap = loadAllFromKv();
        Map<String, FullValue> newMap = ConfigUtils.parseConfigMap(data);
        synchronized (mapReady) {
            mapReady.set(false);
            configMap = new ConcurrentHashMap<>(newMap);
            mapReady.set(true);
        }
        saveToKv(newMap, false, false);
        updatedFromRemote = true;
        return ConfigUtils.diffConfigs(oldMap, newMap);
    }

    private Map<String, FullValue> loadAllFromKv() {
        // A null key array gives an empty map. Each key goes through readFromKv, so in error mode
        // the values come from the file-backed configMap, and keys that resolve to null are logged
        // and left out.
        Map<String, FullValue> allEntries = new HashMap<>();
        String[] keys = awaitKvStore().getKeys();
        if (keys == null) {
            return allEntries;
        }
        for (String key : keys) {
            FullValue value = readFromKv(key);
            if (value != null) {
                allEntries.put(key, value);
            } else {
                Logger2.error(TAG, "#getAllConfigs. Find invalid config. key: %s; value: null", key);
            }
        }
        return allEntries;
    }

    public boolean needsSyncCheck() {
        // Decides whether a full preset is written to the store by saveMapAsync.
        return ConfigUtils.isMainProcess() || ConfigUtils.isTitanProcess();
    }

    @Override
    public void init() {
        // Runs in the background. With the control center enabled, it tries the process lock
        // without waiting and gives up, with a report, if the lock is not held. A missing status
        // defaults to "1" and counts as a finished save. Otherwise configMap is replaced with the
        // local file's contents, and the store is rewritten only when it has fewer keys than the
        // file. That write is a cold-start check, so it is skipped if the preset save already
        // started, and this task releases the lock itself.
        Runnable checkTask = new Runnable() {
            @Override
            public void run() {
                boolean controlEnabled = ControlCenterHelper.getControlCenter().isEnabled();
                if (controlEnabled) {
                    fileLockHolder.createProcessLockNotWait();
                    if (!fileLockHolder.isLocked()) {
                        Logger2.info(TAG, "fileLock is not valid");
                        reportColdStartNoSave(true);
                        return;
                    }
                }
                boolean hasMMKVSuccess = "1".equals(ConfigInitializer.getProvider().getStringOr("save_config_status", "1"));
                if (hasMMKVSuccess) {
                    Logger2.warn(TAG, "checkMMKVConfigCompleteness has success");
                    fileLockHolder.releaseLock();
                    return;
                }
                Map<String, FullValue> localDataMap = ConfigUtils.parseConfigMap(LocalConfigFile.getInstance().readData(true));
                synchronized (mapReady) {
                    mapReady.set(false);
                    configMap = new ConcurrentHashMap<>(localDataMap);
                    mapReady.set(true);
                }
                if (localDataMap == null || localDataMap.isEmpty()) {
                    fileLockHolder.releaseLock();
                    return;
                }
                int localSize = localDataMap.size();
                String[] currentKeys = kvStore.getKeys();
                Logger2.info(TAG, "checkMMKVConfigCompleteness localDataMap length: " + localSize);
                if (currentKeys != null) {
                    Logger2.info(TAG, "checkMMKVConfigCompleteness  kv length: " + currentKeys.length);
                }
                if (currentKeys == null || currentKeys.length < localSize) {
                    saveToKv(localDataMap, false, true);
                }
                fileLockHolder.releaseLock();
            }
        };
        ThreadPoolManager.getInstance().postWorkTask(ThreadBiz.BS, "RemoteConfig#" + "checkMMKVConfigCompleteness", checkTask);
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Passing true makes later cold-start check saves return without writing, the same as when
        // the preset save has started.
        coldStartUpdated.set(enabled);
    }

}
