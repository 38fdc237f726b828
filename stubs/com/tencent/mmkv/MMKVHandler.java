/*
 * Stand-in for the MMKV fork's callback interface (see MMKV.java): the public MMKVHandler plus the
 * fork's file and memory error callbacks that the app implements.
 */
package com.tencent.mmkv;

public interface MMKVHandler {
    MMKVRecoverStrategic onMMKVCRCCheckFail(String mmapID);

    MMKVRecoverStrategic onMMKVFileLengthError(String mmapID);

    boolean wantLogRedirecting();

    void mmkvLog(MMKVLogLevel level, String file, int line, String function, String message);

    void onFileSizeOverflow(String mmapID, long fileSize);

    void onMemoryKVError(String mmapID, int errCode);

    void onFileExpandTooLarge(String errStr, long originSize, long incrementSize, int allocatedPageCount,
                              int extraSaveSize, int storeSize, int lenNeeded);

    void onPermissionChanged(String mmapID);

    void onLoadFromFileError(String errStr, int errCode, int extra);
}
