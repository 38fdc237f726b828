/*
 * Sets up MMKV-backed key-value storage and acts both as the app's KV provider and as an MMKV
 * event handler. init starts MmkvManager with a loader for the native library, initialises
 * SessionStore with a CryptPrefs instance, and then registers this class with KvManager, so later
 * createKV calls hand out PrefsWrapper editors. The MMKVHandler callbacks only log, and they ask
 * MMKV to recover data whenever a CRC or file-length check fails.
 */
package com.melnodex.tuanzhang.app;

import android.content.Context;

import com.melnodex.api.IKvService;
import com.tencent.mmkv.MMKVHandler;
import com.tencent.mmkv.MMKVLogLevel;
import com.tencent.mmkv.MMKVRecoverStrategic;
import com.valdanor.kv.KvManager;
import com.valdanor.kv.KvProvider;
import com.valdanor.logger.Logger2;
import com.valdanor.pinduoduo.storage.MmkvManager;
import com.valdanor.pinduoduo.storage.SoLoader;

public class KvServiceImpl implements IKvService, MMKVHandler {

    private static final String TAG = "KvServiceImpl";

    @Override
    public void init(Context context) {
        // The anonymous SoLoader always reports itself as enabled and passes the library name
        // straight to System.loadLibrary.
        MmkvManager.init(context, "main", true, false, false, new SoLoader() {
            @Override
            public boolean isEnabled() {
                return true;
            }

            @Override
            public void loadLibrary(String s) {
                System.loadLibrary(s);
            }
        });
        com.melnodex.tuanzhang.storage.SessionStore.INSTANCE.init(context, new CryptPrefs("",true));
        // The class is registered only after MMKV and SessionStore have been set up.
        KvManager.setProviderClass(KvServiceImpl.class);
    }

    @Override
    public KvProvider.KvEditor createKV(String name, boolean isMulti) {
        // Each call builds a new PrefsWrapper and passes isMulti through unchanged.
        return new PrefsWrapper(name, isMulti);
    }


    @Override
    public MMKVRecoverStrategic onMMKVCRCCheckFail(String mmapID) {
        Logger2.info(TAG, "onMMKVCRCCheckFail %s ", mmapID);
        // OnErrorRecover tells MMKV to keep whatever data it can still read instead of discarding
        // the file.
        return MMKVRecoverStrategic.OnErrorRecover;
    }

    @Override
    public MMKVRecoverStrategic onMMKVFileLengthError(String mmapID) {
        Logger2.info(TAG, "onMMKVFileLengthError %s ", mmapID);
        // This uses the same recovery choice as a failed CRC check.
        return MMKVRecoverStrategic.OnErrorRecover;
    }

    @Override
    public void mmkvLog(MMKVLogLevel level, String file, int line, String func, String message) {
        Logger2.info(TAG, "<" + file + ":" + line + "::" + func + "> " + message);
    }

    @Override
    public void onFileSizeOverflow(String mmapID, long fileSize) {
        Logger2.info(TAG, "onFileSizeOverflow." + "mmapId = " + mmapID + ", fileSize = " + fileSize);

    }

    @Override
    public void onMemoryKVError(String mmapID, int errCode) {
        Logger2.info(TAG, "onMemoryKVError." + "mmapId = " + mmapID + ", errCode = " + errCode);

    }

    @Override
    public void onFileExpandTooLarge(String errStr, long originSize, long incrementSize,
                                     int allocatedPageCount, int extraSaveSize, int storeSize, int lenNeeded) {
        Logger2.info(TAG, "onFileExpandTooLarge." + "mmapId = " + errStr
                + ", oldFileSize = " + originSize + ", newFileSize = " + incrementSize
                + ", dicSize = " + allocatedPageCount + ", lenNeeded = " + extraSaveSize
                + ", futureUsage = " + storeSize + ", " + "");
    }

    @Override
    public void onPermissionChanged(String mmapID) {
        Logger2.info(TAG, "onPermissionChanged." + "mmapId = " + mmapID);
    }

    @Override
    public void onLoadFromFileError(String errStr, int errCode, int extra) {
        Logger2.info(TAG, "onLoadFromFileError." + "mmapId = " + errStr + ", errCode = " + errCode);
    }

    @Override
    public boolean wantLogRedirecting() {
        // Returning true makes MMKV send its internal log output to mmkvLog above, so it lands in
        // Logger2.
        return true;
    }


}
