/*
 * Configures the shared config-store base for AB data: the constructor sets the storage and
 * update-time keys, the raw JSON file in the private "mango" directory, a file lock and the
 * changed-value holder, and marks the store as AB. Most overrides forward error, read/write and
 * load or save reports to MMKVErrorHelper or MmkvRecordReporter under the single tag "mango_ab",
 * which createStorage also uses. Stored values are decoded per key into ABItem, and the
 * last-update value comes from a numeric header version in the config provider.
 */
package com.valdanor.pinduoduo.arch.config.internal.abtest;

import android.app.PddActivityThread;
import android.content.Context;

import com.valdanor.logger.Logger2;
import com.valdanor.pinduoduo.arch.config.RemoteConfig;
import com.valdanor.pinduoduo.arch.config.internal.MMKVErrorHelper;
import com.valdanor.pinduoduo.arch.config.internal.MmkvRecordReporter;
import com.valdanor.pinduoduo.arch.config.internal.ConfigInitializer;
import com.valdanor.pinduoduo.arch.config.internal.holder.StringValue;
import com.valdanor.pinduoduo.arch.config.internal.util.FileLockHelper;
import com.valdanor.pinduoduo.arch.config.internal.util.GsonUtil;
import com.valdanor.pinduoduo.arch.config.internal.store.AbstractConfigStore;
import com.valdanor.pinduoduo.arch.config.mango.ConfigStore;
import com.valdanor.pinduoduo.arch.config.mango.model.ResultHolder;
import com.valdanor.pinduoduo.arch.foundation.function.Supplier;

import java.io.File;
import java.util.Set;

public class ABNewStore extends AbstractConfigStore<ABItem> {

    public ABNewStore() {
        this.storeKey = "ab_update_flag";
        this.updateTimeKey = "ab_update_time";
        this.isAb = true;
        // Loaded from the config provider when the store is built, keyed by the update-time key
        // set just above.
        this.updateTime = ConfigInitializer.getProvider().getStringOr(this.updateTimeKey, "");
        this.dir = PddActivityThread.getApplication().getDir("mango", Context.MODE_PRIVATE);
        this.file = new File(dir, "raw_ab_data.json");
        this.fileLocker = new FileLockHelper("ab_net_update_lock_prefix");
        this.changedHolder = StringValue.getDefault();
    }

    @Override
    public boolean isUpdateNeeded() {
        // An update is needed only while an error record exists under "mango_ab"; clearErrorInfo()
        // clears that record.
        return MMKVErrorHelper.getInstance().hasErrorInfo("mango_ab");
    }

    @Override
    public void clearErrorInfo() {
        MMKVErrorHelper.getInstance().removeErrorInfo("mango_ab");
    }

    @Override
    public void handleErrorCode(int code) {
        // Records the code under the same tag that isUpdateNeeded checks and clearErrorInfo
        // removes.
        MMKVErrorHelper.getInstance().updateErrorInfo("mango_ab", code);
    }

    @Override
    public void handleSaveResult(ResultHolder holder, boolean ret) {
        MmkvRecordReporter.recordWrite("mango_ab", holder, ret);

    }

    @Override
    public void updateRecord(boolean hasFile, boolean hasData, boolean needUpdate) {
        MmkvRecordReporter.recordRead("mango_ab", hasFile, hasData, needUpdate);
    }

    @Override
    public void recordChangedKeys(Set<String> keys) {
        // Reports the changed keys first, then a separate write event for the same tag.
        MmkvRecordReporter.reportWriteErrorCode("mango_ab", keys);
        MmkvRecordReporter.reportWrite("mango_ab");
    }

    @Override
    public void reportLoadStatus(boolean success, String errorMsg, boolean fromDisk, boolean mmkvCoreEmpty) {
        MmkvRecordReporter.reportLoadData("mango_ab", success, errorMsg, fromDisk, mmkvCoreEmpty);
    }

    @Override
    public void reportMessage(String msg) {
        MmkvRecordReporter.reportLoadFailure("mango_ab", msg);
    }

    @Override
    public void reportSaveFailure(String errorMsg) {
        MmkvRecordReporter.reportSaveFailure("mango_ab", errorMsg);
    }

    @Override
    public Supplier<ConfigStore> createStorage() {
        return RemoteConfig.getProvider().createStoreSupplier("mango_ab", true);
    }

    @Override
    public Supplier<ABItem> createSupplier(final String key, String value) {
        // Parsing happens once, when the supplier is created, so every get() returns the same
        // ABItem instance instead of reparsing value.
        final ABItem item = GsonUtil.fromJson(value, ABItem.class);
        return new Supplier() {
            @Override
            public Object get() {
                return getItem();
            }

            public ABItem getItem() {
                return item;
            }
        };
    }

    @Override
    public long getLastUpdateMillis() {
        String headerVer = ConfigInitializer.getProvider().getStringOr("abworker_ab_header_ver", "0");
        long version;
        // A stored "1024" gives 1024; a missing key uses the default "0" and gives 0; a
        // non-numeric value such as "abc" throws, is logged with the bad text, and falls back to
        // 0.
        try {
            version = Long.parseLong(headerVer);
        } catch (Throwable throwable) {
            Logger2.logW("RemoteConfig.ABNewStore", "getVersion Wrong headerVer: " + headerVer, throwable);
            version = 0;
        }
        return version;
    }
}
