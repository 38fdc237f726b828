/*
 * Stores AB experiment entries for the generic config store base class and turns each raw JSON
 * string into an AbExpEntity. The constructor sets the inherited fields: the update flag key, the
 * update-time key, a JSON file under the private "mango" app directory, a file lock and the change
 * holder. createStorage binds the backing ConfigStore to STORAGE_KEY, and every error and
 * read/write hook forwards to MMKVErrorHelper or MmkvRecordReporter under that same key.
 * isUpdateNeeded reports whether the helper holds error info, which handleErrorCode records and
 * clearErrorInfo removes. createSupplier parses each value, decrypts items whose exposeType is 1,
 * and falls back to a shared empty entity.
 */
package com.valdanor.pinduoduo.arch.config.internal.abexp;

import android.app.PddActivityThread;
import android.content.Context;
import android.util.Base64;
import android.util.Log;

import com.valdanor.logger.Logger2;
import com.valdanor.pinduoduo.arch.config.RemoteConfig;
import com.valdanor.pinduoduo.arch.config.internal.ConfigInitializer;
import com.valdanor.pinduoduo.arch.config.internal.MMKVErrorHelper;
import com.valdanor.pinduoduo.arch.config.internal.MmkvRecordReporter;
import com.valdanor.pinduoduo.arch.config.internal.holder.LongValue;
import com.valdanor.pinduoduo.arch.config.internal.store.AbstractConfigStore;
import com.valdanor.pinduoduo.arch.config.internal.util.FileLockHelper;
import com.valdanor.pinduoduo.arch.config.internal.util.GsonUtil;
import com.valdanor.pinduoduo.arch.config.mango.ConfigErrorReporter;
import com.valdanor.pinduoduo.arch.config.mango.ConfigStore;
import com.valdanor.pinduoduo.arch.config.mango.error.ConfigErrorCode;
import com.valdanor.pinduoduo.arch.config.mango.gray.ConfigUtils;
import com.valdanor.pinduoduo.arch.config.mango.model.ResultHolder;
import com.valdanor.pinduoduo.arch.foundation.function.Supplier;
import com.valdanor.pinduoduo.arch.foundation.util.Objects;

import java.io.File;
import java.security.Key;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class ABExpNewStore extends AbstractConfigStore<ABExpTrackConfigs.AbExpEntity> {
    private static final String logTag = "RemoteConfig.ABExpNewStore";
    private static final String STORAGE_KEY = "mango_ab_exp";

    private static final String expStoreKey = "ab_exp_update_flag";
    private static final String expUpdateTimeKey = "ab_exp_update_time";

    /**
     * AES key built from a Base64 constant; decryptValue passes it to ConfigUtils.aesDecrypt
     * together with decryptIv.
     */
    private static Key decryptKey = new SecretKeySpec(Base64.decode("aW7mhFs5fgCKkAkuJGwnbm==", Base64.DEFAULT), "AES");

    /**
     * Fixed 16-byte IV, the AES block size; every decryption reuses this same IV.
     */
    private static final IvParameterSpec decryptIv = new IvParameterSpec(new byte[]{0x21, 0x33, 0x44, 0x11, 0x42, 0x55, 0x77, 0x62, 0x01, 0x59, 0x31, 0x63, 0x16, 0x52, 0x49, 0x75});
    /**
     * Keys whose decryption has already been retried once. Entries are only added and never
     * removed, so each key gets at most one retry for the life of this store.
     */
    private Map<String, Boolean> retriedKeys = new ConcurrentHashMap<>();

    /**
     * Shared fallback entity of kind 2 with an empty key list. It is returned when there is
     * nothing to parse or parsing yields null, and isCurrentEntity compares against this exact
     * instance.
     */
    private ABExpTrackConfigs.AbExpEntity emptyEntity;

    public ABExpNewStore() {
        storeKey = expStoreKey;
        updateTimeKey = expUpdateTimeKey;
        isAb = false;
        // Last recorded update time from the provider, or an empty string when none is stored.
        updateTime = ConfigInitializer.getProvider().getString(updateTimeKey, "");
        emptyEntity = new ABExpTrackConfigs.AbExpEntity(new ArrayList<>());
        // getDir creates the private directory if it does not exist yet, so the file path below
        // always has a parent.
        dir = PddActivityThread.getApplication().getDir("mango", Context.MODE_PRIVATE);
        file = new File(dir, "raw_exp_ab_data.json");
        fileLocker = new FileLockHelper("exp_net_update_lock_prefix");
        changedHolder = LongValue.getDefault();
    }

    @Override
    public Supplier<ConfigStore> createStorage() {
        return RemoteConfig.getProvider().createStoreSupplier(STORAGE_KEY, true);
    }

    @Override
    public boolean isUpdateNeeded() {
        return MMKVErrorHelper.getInstance().hasErrorInfo(STORAGE_KEY);
    }

    @Override
    public void clearErrorInfo() {
        MMKVErrorHelper.getInstance().removeErrorInfo(STORAGE_KEY);
    }

    @Override
    public void handleErrorCode(int lastErrorCode) {
        MMKVErrorHelper.getInstance().updateErrorInfo(STORAGE_KEY, lastErrorCode);
    }

    @Override
    public void handleSaveResult(ResultHolder result, boolean write) {
        MmkvRecordReporter.recordWrite(STORAGE_KEY, result, write);
    }

    @Override
    public void updateRecord(boolean lastExists, boolean exists, boolean hasException) {
        MmkvRecordReporter.recordRead(STORAGE_KEY, lastExists, exists, hasException);
    }

    @Override
    public void recordChangedKeys(Set<String> changedKeys) {
        MmkvRecordReporter.reportWriteErrorCode(STORAGE_KEY, changedKeys);
        MmkvRecordReporter.reportWrite(STORAGE_KEY);
    }

    @Override
    public void reportLoadStatus(boolean hit, String key, boolean exists, boolean hasException) {
        MmkvRecordReporter.reportLoadData(STORAGE_KEY, hit, key, exists, hasException);
    }

    @Override
    public void reportMessage(String message) {
        MmkvRecordReporter.reportLoadFailure(STORAGE_KEY, message);
    }

    @Override
    public void reportSaveFailure(String errorMsg) {
        MmkvRecordReporter.reportSaveFailure(STORAGE_KEY, errorMsg);
    }

    /**
     * Parses the JSON once, up front, so the returned supplier only hands back the captured object
     * and does no work per get. A null raw defers to loadLocalFile, which yields the empty entity.
     * Only items with exposeType 1 are decrypted, and the plaintext replaces item.value in place.
     */
    @Override
    public Supplier<ABExpTrackConfigs.AbExpEntity> createSupplier(String key, String raw) {
        String enteredValue = null;

        if (raw == null) {
            Logger2.warn(logTag, "parse entity is null");
            return this::loadLocalFile;
        }

        ABExpTrackConfigs.AbExpEntity trackEntity = GsonUtil.fromJson(raw, ABExpTrackConfigs.AbExpEntity.class);
        // Deletion entities have a null item, and plain items have another exposeType, so both
        // skip decryption.
        if (trackEntity != null && trackEntity.item != null && trackEntity.item.exposeType == 1) {
            try {
                enteredValue = decryptValue(trackEntity.item.value);
                Logger2.info(logTag, "key is: %s, parse decryptValue is: %s", key, enteredValue);
                trackEntity.item.value = enteredValue;
            } catch (Throwable throwable) {
                Logger2.warn(logTag, "parse exception: ", throwable);

                // On the first failure for a key, mark it and call createSupplier again with the
                // same raw text, which parses it from scratch. Example: key "a" fails, retriedKeys
                // gets a=true, the retry fails again, this check now sees true, and execution
                // falls through to the report. A null key never retries.
                if (key != null && !Boolean.TRUE.equals(retriedKeys.get(key))) {
                    retriedKeys.put(key, Boolean.valueOf(true));
                    Logger2.info(logTag, "retry decrypt key: " + key);
                    return createSupplier(key, raw);
                }

                // The entity is kept, but its undecryptable value and its tag are set to null, so
                // the ciphertext is not handed out as the experiment value.
                trackEntity.item.value = null;
                trackEntity.item.tag = null;
                //exp_decrypt_error
                Map<String, String> tags = new HashMap<>();
                // The tags carry the full stack trace and the complete raw entity.
                tags.put("exp_decrypt_error", Log.getStackTraceString(throwable));
                tags.put("exp_entity", raw);
                ConfigErrorReporter.report(ConfigErrorCode.ExpParseFailed.errorCode, "exp decrypt failed", "", tags);

            }

            // trackEntity is non-null on this branch, so nullToDefault returns it unchanged.
            ABExpTrackConfigs.AbExpEntity expEntity = Objects.nullToDefault(trackEntity, emptyEntity);
            return () -> expEntity;

        }
        // Reached for null parse results and for items that are not encrypted; a null result maps
        // to emptyEntity.
        ABExpTrackConfigs.AbExpEntity expEntity = Objects.nullToDefault(trackEntity, emptyEntity);
        return () -> expEntity;
    }

    private ABExpTrackConfigs.AbExpEntity loadLocalFile() {
        return emptyEntity;
    }

    /**
     * Base64-decodes, AES-decrypts with the fixed key and IV, and builds a String with the
     * platform default charset. Each null step throws, so the catch in createSupplier handles
     * every failure the same way.
     */
    private String decryptValue(String raw) throws Exception {
        if (raw == null) {
            Logger2.warn(logTag, "decryptExpInfo value is null");
            throw new Exception("decryptExpInfo value is null");
        }

        byte[] decode = ConfigUtils.decodeBase64(raw);

        if (decode == null) {
            Logger2.warn(logTag, "decodeValue is null");
            throw new Exception("decodeValue is null");
        }

        byte[] decryptData = ConfigUtils.aesDecrypt(decode, decryptKey, decryptIv);

        if (decryptData == null) {
            Logger2.warn(logTag, "decryptData is null");
            throw new Exception("decryptData is null");
        }

        return new String(decryptData);
    }

    @Override
    public long getLastUpdateMillis() {
        // Uses the global RemoteConfig sync time, not this store's updateTime field.
        return RemoteConfig.getInstance().getLastSyncTime();
    }

    /**
     * Compares by reference, so it is true only for the shared empty instance; a separately built
     * empty entity gives false.
     */
    public boolean isCurrentEntity(ABExpTrackConfigs.AbExpEntity entity) {
        return entity == emptyEntity;
    }


}
