/*
 * Keeps a key-value config store, a JSON file copy of it and an in-memory cache of per-key
 * suppliers in step. handleMigrateResponse applies an incremental or full server response to the
 * store and the file, then writes the save time under updateTimeKey. getValueSupplier compares
 * that stamp with updateTime and clears the cache when they differ. It then serves values from the
 * cache or the store, or from the whole file after a failed store read or when isUpdateNeeded says
 * so, and loading the file also queues a background rewrite of the store. The
 * isMmkvErrorBottomSwitch switch selects the new code path, which alone uses file locks, error
 * codes and the file copy, while subclasses supply the storage, suppliers and reporting hooks.
 */
package com.valdanor.pinduoduo.arch.config.internal.store;

import android.text.TextUtils;
import android.util.Pair;

import com.google.gson.reflect.TypeToken;
import com.valdanor.logger.Logger2;
import com.valdanor.pinduoduo.arch.config.RemoteConfig;
import com.valdanor.pinduoduo.arch.config.internal.ConfigInitializer;
import com.valdanor.pinduoduo.arch.config.internal.holder.ValueHolder;
import com.valdanor.pinduoduo.arch.config.internal.report.UpdateReporter;
import com.valdanor.pinduoduo.arch.config.internal.trigger.AppStatusHelper;
import com.valdanor.pinduoduo.arch.config.internal.util.ControlCenterHelper;
import com.valdanor.pinduoduo.arch.config.internal.util.FileLockHelper;
import com.valdanor.pinduoduo.arch.config.internal.util.GsonUtil;
import com.valdanor.pinduoduo.arch.config.internal.util.ReportUtils;
import com.valdanor.pinduoduo.arch.config.mango.ConfigStore;
import com.valdanor.pinduoduo.arch.config.mango.gray.ConfigUtils;
import com.valdanor.pinduoduo.arch.config.mango.gray.RemoteConfigSwitches;
import com.valdanor.pinduoduo.arch.config.mango.model.ResultHolder;
import com.valdanor.pinduoduo.arch.foundation.function.Supplier;
import com.valdanor.pinduoduo.executor.ThreadBiz;
import com.valdanor.pinduoduo.executor.ThreadPoolManager;

import java.io.File;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class AbstractConfigStore<T> {
    private static final String TAG = "RemoteConfig.BaseStore";

    /**
     * Chooses the temp-file prefix and the full-update flag key in fullSaveFile, and is passed to
     * the size check run by the background rewrite.
     */
    protected boolean isAb;
    /**
     * Provider key set to true at the start of every handleMigrateResponse, before any data is
     * written.
     */
    protected String storeKey;
    /**
     * Provider key holding the last save time in milliseconds as a string; handleMigrateResponse
     * writes it and getValueSupplier compares it with updateTime.
     */
    protected String updateTimeKey;
    /**
     * Holds the process lock taken in fullUpdateStoreMmkv on the new code path; that method
     * releases it before returning.
     */
    protected FileLockHelper fileLocker;
    /**
     * Read whole by loadLocalFile, while writes go to dir under this file's name, so both must be
     * set by the subclass before any load or save.
     */
    protected File file;
    protected File dir;
    /**
     * True while a response is being applied; it is changed only under migrateLock and stays true
     * at the end while the RemoteConfig flag for this store is set.
     */
    protected boolean migrating;
    /**
     * Must be set by the subclass: handleMigrateResponse dereferences it inside its try, so a null
     * would be reported as a save error. Its isChanged decides whether the cache is patched right
     * after a save.
     */
    protected ValueHolder changedHolder;
    /**
     * Key-to-supplier cache served by getValueSupplier; it is filled from the store, the local
     * file or a response, and cleared whenever the stored update time changes.
     */
    private Map<String, Supplier<T>> valueCache = new ConcurrentHashMap<>();
    /**
     * Whether the local file has been loaded into valueCache since the last clear; the object also
     * serves as the monitor guarding that load and cache patching.
     */
    private final AtomicBoolean loaded = new AtomicBoolean();
    /**
     * Set true only after the file parsed into a non-empty map; its value is passed to
     * updateRecord.
     */
    private boolean cacheReady;
    /**
     * Last update stamp this instance has seen. It starts empty, which equals the provider
     * default, so no clear happens until a save stamps a value.
     */
    protected String updateTime = "";
    /**
     * True while fullUpdateStoreMmkv rewrites the store; the background rewrite skips its run when
     * it sees true.
     */
    private boolean updating = false;

    //迁移锁
    protected final Object migrateLock = new Object();

    //更新锁
    public final Object updateLock = new Object();

    /**
     * Created by createStorage; the same supplier is handed back to callers of
     * handleMigrateResponse.
     */
    private Supplier<ConfigStore> storage;

    /**
     * Runs before subclass field initializers and constructor bodies, so createStorage must not
     * depend on subclass instance state.
     */
    public AbstractConfigStore() {

        if (storage == null) {
            storage = createStorage();
        }
    }

    /**
     * Applies a server response to the store and, when the switch allows, to the file copy, then
     * stamps the update time. Returns the storage supplier and the keys removed or written;
     * isNetUpdate is not read. Synchronized on this, the same monitor as fullUpdateStoreMmkv.
     */
    public synchronized Pair<Supplier<ConfigStore>, Set<String>> handleMigrateResponse(
            boolean currIsAb, Map<String, String> response, Set<String> kvKeys,
            boolean isIncrement, boolean isNetUpdate
    ) {
        Logger2.info(TAG, "respondMigrateHandle isAb: " + currIsAb);
        if (storage == null) {
            storage = createStorage();
        }

        Set<String> changeAbKeySet = new HashSet<>();
        try {
            synchronized (migrateLock) {
                migrating = true;
            }
            Logger2.info(TAG, "respondMigrateHandle isIncrement: " + isIncrement + " mValueCacheMapSize: " + valueCache.size());

            // Marks this store before writing; the mark stays set even if the save later fails.
            ConfigInitializer.getProvider().putBoolean(storeKey, true);
            UpdateReporter.reportSaveStart(currIsAb);
            // check save file to local
            boolean saveFullData = RemoteConfigSwitches.isMmkvErrorBottomSwitch();
            // Incremental: kvKeys are deleted first, then the response entries are written.
            // Example: kvKeys {a} and response {b:"1"} remove a, write b and return {a, b}.
            if (isIncrement) {
                Map<String, String> currentRawData = loadOldData(saveFullData);
                // With no earlier file data the file is left untouched, because the patched map
                // would then hold only this increment.
                boolean isFullSave = isEmptyMap(currentRawData);
                for (String key : kvKeys) {
                    storage.get().remove(key);
                    if (saveFullData && !isFullSave) {
                        currentRawData.remove(key);
                    }
                    changeAbKeySet.add(key);
                }
                Set<String> errorKeys = new HashSet<>();
                int resultCode = 0;
                for (Map.Entry<String, String> entry : response.entrySet()) {
                    // Entries with an empty key or value are skipped entirely: they are not
                    // written, not recorded and not copied to the file.
                    if (entry == null || TextUtils.isEmpty(entry.getKey()) || TextUtils.isEmpty(entry.getValue())) {
                        continue;
                    }
                    changeAbKeySet.add(entry.getKey());
                    // After a -100 result no more writes are tried, but later keys still enter the
                    // change set and the file map. errorKeys holds result codes, not keys, so it
                    // can only contain "-1" and "-100".
                    if (resultCode != -100) {
                        resultCode = saveKeyValue(entry.getKey(), entry.getValue());
                    }
                    if (resultCode != 0) {
                        errorKeys.add(String.valueOf(resultCode));
                    }
                    if (saveFullData && !isFullSave) {
                        currentRawData.put(entry.getKey(), entry.getValue());
                    }
                }
                recordChangedKeys(errorKeys);
                if (!isFullSave) {
                    fullSaveFile(currentRawData, saveFullData);
                }
            } else {
                // Full update: isMigrate true makes fullUpdateStoreMmkv wait for the file lock and
                // never skip, so the returned set is not null here.
                long start = System.currentTimeMillis();
                long lastUpdateTime = getLastUpdateMillis();
                changeAbKeySet = fullUpdateStoreMmkv(response, true, lastUpdateTime);
                fullSaveFile(response, saveFullData);
                Logger2.info(TAG, "respondMigrateHandle cost time: " + (System.currentTimeMillis() - start));
            }
            // isChanged is false unless the holder's global switch is on; otherwise the cache is
            // rebuilt lazily after the new stamp below makes readers clear it.
            if (changedHolder.isChanged()) {
                synchronized (loaded) {
                    updateCache(response, kvKeys, isIncrement);
                }
            }
            Logger2.info(TAG, " response map size: " + response.entrySet().size() + "  mValueCacheMap size: " + valueCache.size());
        } catch (Throwable t) {
            Logger2.warn(TAG, "respondMigrateHandle exception", t);
            Map<String, String> exMap = new HashMap<>();
            exMap.put("report_error", t.getMessage());
            ReportUtils.reportImmediately(10465L, null, exMap, null);
            UpdateReporter.reportUpdateFail(currIsAb, null, t.getMessage(), "save_error");
        }

        // Only full updates are counted and checked against the store's key count.
        if (!isIncrement) {
            Map<String, String> indexKeyMap = new HashMap<>();
            indexKeyMap.put("ab_response_size", "" + response.size());
            indexKeyMap.put("is_ab", "" + currIsAb);

            Map<String, String> valueKeyMap = new HashMap<>();
            valueKeyMap.put("type", "save_ab_report");

            ReportUtils.reportImmediately(11096L, valueKeyMap, indexKeyMap, null);
            ReportUtils.reportImmediatelyPmm(20013L, valueKeyMap, indexKeyMap, null);
            checkMmkvSize(response, false, currIsAb, true, getLastUpdateMillis());
        }

        // Written under updateLock, the same lock getValueSupplier reads it under; a new value
        // makes the next lookup clear valueCache.
        synchronized (updateLock) {
            long saveTime = System.currentTimeMillis();
            Logger2.info(TAG, "updateTime: %s, saveTime: %s", updateTime, saveTime);
            ConfigInitializer.getProvider().putString(updateTimeKey, String.valueOf(saveTime));
        }

        synchronized (migrateLock) {
            // Flag 3 is checked for a non-ab store and flag 1 for an ab store; while that flag is
            // set, migrating stays true.
            boolean migrateFlag = RemoteConfig.isFlagSet(!currIsAb ? 3 : 1);
            if (!migrateFlag) {
                migrating = false;
            }
        }

        return new Pair<>(storage, changeAbKeySet);
    }


    private boolean isEmptyMap(Map<String, String> dataMap) {
        if (dataMap == null || dataMap.isEmpty()) {
            return true;
        }
        return false;
    }

    /**
     * Returns null when the switch is off. Otherwise it returns the file's JSON as a map, which is
     * null or empty when the file is missing, empty or unparseable; that case may be reported.
     */
    private Map<String, String> loadOldData(boolean isSave) {
        if (!isSave) {
            return null;
        }
        Map<String, String> rawData = null;
        String rawDataStr = loadLocalFile();
        boolean checkLocalDataEmpty = RemoteConfigSwitches.isReportLocalDataEmptyGray();
        if (TextUtils.isEmpty(rawDataStr)) {
            if (checkLocalDataEmpty) {
                reportMessage("update load local data empty");
            }
        } else {
            rawData = (Map<String, String>) GsonUtil.fromJson(rawDataStr, new TypeToken<Map<String, String>>() {
            }.getType());
            if ((rawData == null || rawData.isEmpty()) && checkLocalDataEmpty) {
                reportMessage("parse load old data empty");
            }
        }
        return rawData;
    }

    /**
     * Writes data as JSON into dir under file's name. Skipped when the switch is off or the JSON
     * is empty. The first successful write sets the has-full-update flag. An IOException is passed
     * to reportSaveFailure and not rethrown.
     */
    private void fullSaveFile(Map<String, String> data, boolean isSave) {
        if (!isSave) {
            return;
        }

        String rawData = GsonUtil.toJson(data);
        if (TextUtils.isEmpty(rawData)) {
            Logger2.info(TAG, "fullSaveFile rawData is empty");
            return;
        }
        try {
            // Leftover temp files with this store's prefix in dir are checked for deletion before
            // the write.
            if (ControlCenterHelper.getControlCenter().isDeleteTempFileEnabled()) {
                String tempFilePrefix = isAb ? "raw_ab_data.json.temp-" : "raw_exp_ab_data.json.temp-";
                boolean result = ConfigUtils.checkFileInDirectory(dir.getAbsolutePath(), tempFilePrefix);
                Logger2.info(TAG, "delete useless temp file result: " + result);
            }
            ConfigUtils.safelyWriteToFile(rawData.getBytes(), dir.getAbsolutePath(), file.getName());
            String fullUpdateFlagKey = isAb ? "ab_has_full_update" : "exp_has_full_update";
            boolean fullUpdateFlag = AppStatusHelper.getFlag(fullUpdateFlagKey);
            if (!fullUpdateFlag) {
                Logger2.info(TAG, "fullSaveFile first full update isAB: " + isAb);
                AppStatusHelper.setFlag(fullUpdateFlagKey, true);
            }
        } catch (IOException e) {
            reportSaveFailure(e.getMessage());
            Logger2.warn(TAG, "saveFile full update exception: ", e);
        }
    }

    /**
     * Compares the store's key count with the response size; entries skipped for an empty key or
     * value still count toward that size. Example: 98 keys for 100 entries is a mismatch, giving
     * error code 0 and a report. On the old path only, it then does one rewrite and one recheck
     * with retry true, which ends the recursion. A match, or a null key list, calls
     * clearErrorInfo.
     */
    private void checkMmkvSize(Map<String, String> response, boolean retry, boolean isAb, boolean isMigrate, long lastUpdateMillis) {
        String[] abMmkvKeys = storage.get().getKeys();
        if (abMmkvKeys != null && abMmkvKeys.length != response.size()) {
            Logger2.info(TAG, "respondMigrateHandle mmkv size: " + abMmkvKeys.length + " response size: " + response.size() + " isRetry: " + retry);
            handleErrorCode(0);
            Map<String, String> indexKeyMap = new HashMap<>();
            indexKeyMap.put("ab_mmkv_size", "" + abMmkvKeys.length);
            indexKeyMap.put("ab_response_size", "" + response.size());
            Map<String, String> valueKeyMap = new HashMap<>();
            valueKeyMap.put("type", "save_failed_ab_report");
            valueKeyMap.put("is_ab", "" + isAb);
            valueKeyMap.put("is_retry", "" + retry);
            ReportUtils.reportImmediately(11096L, valueKeyMap, indexKeyMap, null);
            ReportUtils.reportImmediatelyPmm(20013L, valueKeyMap, indexKeyMap, null);

            if (!RemoteConfigSwitches.isMmkvErrorBottomSwitch()) {
                if (retry) {
                    return;
                }
                fullUpdateStoreMmkv(response, isMigrate, lastUpdateMillis);
                checkMmkvSize(response, true, isAb, isMigrate, lastUpdateMillis);
            }
        } else {
            clearErrorInfo();
        }
    }

    /**
     * Takes the process lock held inside fileLocker, waiting or not according to isBlockWait; the
     * returned value is always null and callers ignore it.
     */
    private Pair<FileChannel, FileLock> lockFile(boolean isBlockWait) {
        if (isBlockWait) {
            fileLocker.createProcessLock();
        } else {
            fileLocker.createProcessLockNotWait();
        }
        return null;
    }

    /**
     * Makes the store mirror response and returns the removed and written keys. Example: store {a,
     * b="2"} and response {b:"2", c:"3"} remove a, skip b as unchanged and write c, giving {a, c}.
     */
    private synchronized Set<String> fullUpdateStoreMmkv(Map<String, String> response, boolean isMigrate, long lastUpdateTime) {
        boolean newCodePath = RemoteConfigSwitches.isMmkvErrorBottomSwitch();
        if (newCodePath) {
            // Waits for the lock only when migrating; the background rewrite uses the non-waiting
            // lock.
            lockFile(isMigrate);
            long lastUpdateFlag = getLastUpdateMillis();
            // A save stamped after the caller captured lastUpdateTime means this data is older, so
            // the rewrite is abandoned and null is returned.
            if (!isMigrate && lastUpdateFlag > lastUpdateTime) {
                fileLocker.releaseLock();
                return null;
            }
        }

        // Seen by asyncUpdateMmkv, so a queued background rewrite does not run over this one.
        updating = true;
        String[] keys = storage.get().getKeys();
        Set<String> changeKey = new HashSet<>();
        int removeKv = 0;
        if (keys != null) {
            Logger2.info(TAG, "fullUpdateStoreMMKV mmkv key size: " + keys.length + " responseMap size: " + response.size());
            for (String key : keys) {
                if (key == null) {
                    continue;
                }

                // Keys present in the store but absent from the response are deleted and recorded
                // as changed.
                if (response.containsKey(key)) {
                    continue;
                } else {
                    storage.get().remove(key);
                    changeKey.add(key);
                    removeKv++;
                }
            }
        }
        Logger2.info(TAG, "remove key num: " + removeKv + " isAb: " + isAb + " isNetUpdate: " + isMigrate);

        // update mmkv
        int writeKvNum = 0;
        Set<String> errorKeys = new HashSet<>();
        for (Map.Entry<String, String> entry : response.entrySet()) {
            if (entry == null) {
                continue;
            }
            String key = entry.getKey();
            String value = entry.getValue();
            if (TextUtils.isEmpty(key) || TextUtils.isEmpty(value)) {
                continue;
            }
            // mmkv中已存在该 key - value 的映射关系，则跳过
            if (TextUtils.equals(value, storage.get().getStringOr(key, null))) {
                continue;
            }
            // A -1 result still counts as written and enters the change set, while -100 stops the
            // loop before the key is added.
            int code = saveKeyValue(key, value);
            if (code != 0) {
                errorKeys.add(String.valueOf(code));
            }
            if (code == -100) {
                break;
            }
            changeKey.add(entry.getKey());
            writeKvNum++;
        }
        recordChangedKeys(errorKeys);

        Logger2.info(TAG, "writeKvNum: " + writeKvNum);
        updating = false;
        fileLocker.releaseLock();
        return changeKey;
    }

    /**
     * The old path writes directly and always returns 0. The new path maps any failure to error
     * code 4 and returns -100 or -1, which callers use to stop or to record.
     */
    private int saveKeyValue(String k, String v) {
        boolean newCodePath = RemoteConfigSwitches.isMmkvErrorBottomSwitch();
        if (!newCodePath) {
            storage.get().putString(k, v);
            return 0;
        }
        int resultCode = saveToKv(k, v, false);
        if (resultCode == 0) {
            return 0;
        } else {
            handleErrorCode(4);
            if (resultCode == -100) {
                return -100;
            }
            return -1;
        }
    }

    /**
     * handleSaveResult sees every attempt's result first. A -100 result returns without retry; any
     * other failure on the first attempt leads to one retry call with isRetry true.
     */
    private int saveToKv(String key, String value, boolean isRetry) {
        ResultHolder result = storage.get().putEntry(key, value);
        handleSaveResult(result, isRetry);
        if (result.getCode() == -100) {
            return -100;
        }
        if (!result.isFlag()) {
            Logger2.info(TAG, "saveToKv key:" + key + " is not success, code: " + result.getCode() + " isRetry: " + isRetry);
            if (isRetry) {
                return -1;
            }
            saveToKv(key, value, true);
        }
        return 0;
    }

    /**
     * Returns the cached supplier for key or builds one; it returns null if the key has no value
     * or anything throws.
     */
    public Supplier<T> getValueSupplier(String key) {
        if (storage == null) {
            return null;
        }
        try {
            final boolean newCodePath = RemoteConfigSwitches.isMmkvErrorBottomSwitch();
            boolean needUpdate = false;
            String value = null;
            // The stamp is compared under updateLock so the read does not interleave with
            // handleMigrateResponse's write. A changed stamp clears the cache, and on the new path
            // also resets loaded so the file is read again.
            synchronized (updateLock) {
                String lastUpdateTimeV2 = ConfigInitializer.getProvider().getString(updateTimeKey, "");
                if (!TextUtils.equals(updateTime, lastUpdateTimeV2)) {
                    Logger2.info(TAG, "updateTime: %s, lastUpdateTime: %s", updateTime, lastUpdateTimeV2);
                    updateTime = lastUpdateTimeV2;
                    valueCache.clear();
                    if (newCodePath) {
                        synchronized (loaded) {
                            loaded.set(false);
                        }
                    }
                }
            }
            Supplier<T> supplier = valueCache.get(key);
            if (supplier != null) {
                return supplier;
            }
            // On the new path a failed store read below also forces the file fallback.
            needUpdate = isUpdateNeeded();
            boolean failed = false;
            if (!newCodePath) {
                value = storage.get().getStringOr(key, "");
            } else if (!needUpdate) {
                // The new path with no update pending reads the store, and a good read is recorded
                // through updateRecord as memory-only.
                ResultHolder result = storage.get().getEntryOrNull(key, null);
                if (!result.isFlag()) {
                    Logger2.error(TAG, "getAbValue put read failed : " + key + " code: " + result.getCode());
                    handleErrorCode(4);
                    failed = true;
                    needUpdate = true;
                    value = null;
                } else {
                    updateRecord(true, false, false);
                    value = (String) result.getData();
                }
            }

            // Fallback: loads the whole file into the cache once and returns its entry, or null
            // when the file lacks key. loadDataToCache does nothing on the old path.
            if (needUpdate) {
                synchronized (loaded) {
                    updateRecord(false, this.loaded.get(), this.cacheReady);
                }
                loadDataToCache(newCodePath, failed);
                return valueCache.get(key);
            }
            // Empty or missing values are not cached, so each lookup of an absent key reads the
            // store again.
            if (TextUtils.isEmpty(value)) {
                return null;
            }

            // Re-checks before putting, so an entry another thread stored in the meantime is
            // returned instead of replaced.
            synchronized (key) {
                if (valueCache.containsKey(key)) {
                    return valueCache.get(key);
                } else {
                    Supplier<T> createSupplier = createSupplier(key, value);
                    valueCache.put(key, createSupplier);
                    return createSupplier;
                }
            }
        } catch (Throwable t) {
            Logger2.warn(TAG, "getAbValue exception", t);
        }
        return null;
    }

    /**
     * Incremental: drops the kvKeys entries and then adds the response. Full: adds every response
     * entry over the existing cache without removing keys the response lacks.
     */
    private void updateCache(Map<String, String> response, Set<String> kvKeys, boolean isIncrement) {
        if (isIncrement) {
            for (String key : kvKeys) {
                if (TextUtils.isEmpty(key)) {
                    Logger2.warn(TAG, "dataMap key is empty");
                    continue;
                }
                valueCache.remove(key);
            }
            fillCache(response, valueCache);
            Logger2.info(TAG, "Increment update cache, mValueCacheMap size: %s", valueCache.size());
        } else {
            fillCache(response, valueCache);
            Logger2.info(TAG, "full update cache, mValueCacheMap size: %s", valueCache.size());
        }
    }

    /**
     * Unlike the store writes, empty values here still get a supplier.
     */
    private void fillCache(Map<String, String> dataMap, Map<String, Supplier<T>> loadCache) {
        Set<String> keySet = dataMap.keySet();
        for (String key : keySet) {
            if (TextUtils.isEmpty(key)) {
                Logger2.warn(TAG, "dataMap key is empty");
                continue;
            }
            Supplier<T> supplier = createSupplier(key, dataMap.get(key));
            loadCache.put(key, supplier);
        }
    }

    /**
     * Double-checked on loaded so only one thread reads the file per cache generation. An empty
     * file still sets loaded, with cacheReady false, so the file is not retried until the stamp
     * changes.
     */
    private void loadDataToCache(final boolean newCodePath, final boolean failed) {
        if (!newCodePath) {
            return;
        }
        if (loaded.get()) {
            return;
        }
        synchronized (loaded) {
            if (loaded.get()) return;
            Logger2.info(TAG, "loadDataToCache start load data");
            // Captured before reading, so the background rewrite can tell whether a newer save
            // landed in the meantime.
            long lastLoadFileTime = getLastUpdateMillis();
            final String data = loadLocalFile();
            if (TextUtils.isEmpty(data)) {
                reportLoadStatus(false, "local data empty", failed, true);
                loaded.set(true);
                setCacheReady(false);
                Logger2.warn(TAG, "loadDataToCache dataStr is empty");
                return;
            }
            Logger2.warn(TAG, "loadDataToCache dataStr from file");
            loadFileCache(data, failed, lastLoadFileTime);
            loaded.set(true);
        }
        Logger2.info(TAG, "loadDataToCache end load data");
    }

    /**
     * An empty parse result leaves cacheReady false. Otherwise it queues a store rewrite from this
     * data, then fills the cache with every non-empty key and marks it ready.
     */
    private void loadFileCache(final String data, final boolean failed, final long lastLoadFileTime) {
        Map<String, String> dataMap = (Map<String, String>) GsonUtil.fromJson(data, new TypeToken<Map<String, String>>() {
        }.getType());
        if (dataMap == null || dataMap.isEmpty()) {
            Logger2.warn(TAG, "loadFileCache dataMap is empty");
            setCacheReady(false);
            reportLoadStatus(false, "parse local data empty", failed, false);
            return;
        }
        asyncUpdateMmkv(dataMap, lastLoadFileTime);
        Set<String> keySet = dataMap.keySet();
        for (String key : keySet) {
            if (TextUtils.isEmpty(key)) {
                Logger2.warn(TAG, "loadFileCache key is empty");
                continue;
            }
            Supplier<T> supplier = createSupplier(key, dataMap.get(key));
            valueCache.put(key, supplier);
        }
        setCacheReady(true);
        reportLoadStatus(true, "", failed, false);
    }

    private void setCacheReady(boolean ready) {
        this.cacheReady = ready;
    }

    /**
     * Runs on the BS group pool and skips if a rewrite is already running. isMigrate false makes
     * the rewrite use the non-waiting lock and give up if a newer save exists; the size check runs
     * after it either way.
     */
    private void asyncUpdateMmkv(final Map<String, String> dataMap, final long lastUpdateTime) {
        ThreadPoolManager.getInstance().postGroupTask(ThreadBiz.BS, "RemoteConfig#asynUpdateMMKV", new Runnable() {
            @Override
            public void run() {
                if (updating) {
                    Logger2.warn(TAG, "asynUpdateMMKV stop");
                    return;
                }
                fullUpdateStoreMmkv(dataMap, false, lastUpdateTime);
                checkMmkvSize(dataMap, false, isAb, false, lastUpdateTime);
            }
        });
    }

    /**
     * Decodes with the platform default charset; an IOException gives null.
     */
    private String loadLocalFile() {
        try {
            byte[] result = ConfigUtils.readFile(file);
            return new String(result);
        } catch (IOException e) {
            Logger2.warn(TAG, "loadLocalFile exception: ", e);
            return null;
        }
    }

    /**
     * True only for an existing, non-empty file; an unset file field gives false.
     */
    public boolean hasLocalFile() {
        return file != null && file.exists() && file.length() != 0;
    }


    /**
     * onlyMemory is true only when the file text itself was empty.
     */
    public abstract void reportLoadStatus(boolean success, String msg, boolean failed, boolean onlyMemory);

    /**
     * Called with (true, false, false) after a good store read, and with the current loaded and
     * cacheReady before falling back to the file.
     */
    public abstract void updateRecord(boolean onlyMemory, boolean loaded, boolean cacheReady);

    /**
     * Returning true sends getValueSupplier straight to the file fallback.
     */
    public abstract boolean isUpdateNeeded();

    public abstract void clearErrorInfo();

    //获取更新时间
    public abstract long getLastUpdateMillis();

    // 错误信息汇报
    public abstract void handleErrorCode(int code);

    // 错误信息汇报
    public abstract void reportMessage(String message);

    /**
     * Called for each putEntry attempt, with that attempt's retry flag.
     */
    public abstract void handleSaveResult(ResultHolder result, boolean isRetry);

    /**
     * Receives result codes as strings, not key names.
     */
    public abstract void recordChangedKeys(Set<String> errorKeySet);

    /**
     * Called from the constructor.
     */
    public abstract Supplier<ConfigStore> createStorage();

    /**
     * Called for every entry put into the cache, including empty values coming from responses or
     * the file.
     */
    public abstract Supplier<T> createSupplier(String key, String value);

    /**
     * Called with the IOException message when fullSaveFile fails to write.
     */
    public abstract void reportSaveFailure(String message);

}
