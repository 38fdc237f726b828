/*
 * Keeps the set of module ids marked as errored and shares it between the app's processes as a
 * JSON string list in error_mmkv_file_info.json under the files directory. The constructor loads
 * the file and registers a receiver. updateErrorInfo and removeErrorInfo change the in-memory set;
 * a background task then writes the whole set, under an in-process write lock plus the errorWriter
 * lock, and broadcasts an update on which other processes reload the file. When the switch read at
 * construction is off, updates and removals do nothing and hasErrorInfo reports false, though the
 * file is still loaded.
 */
package com.valdanor.pinduoduo.arch.config.internal;

import android.app.PddActivityThread;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;
import android.util.Pair;

import com.google.gson.reflect.TypeToken;
import com.valdanor.logger.Logger2;
import com.valdanor.pinduoduo.arch.config.internal.util.FileLockHelper;
import com.valdanor.pinduoduo.arch.config.internal.util.GsonUtil;
import com.valdanor.pinduoduo.arch.config.mango.gray.BroadcastUtils;
import com.valdanor.pinduoduo.arch.config.mango.gray.ConfigUtils;
import com.valdanor.pinduoduo.arch.config.mango.gray.RemoteConfigSwitches;
import com.valdanor.pinduoduo.executor.ThreadBiz;
import com.valdanor.pinduoduo.executor.ThreadPoolManager;

import java.io.File;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class MMKVErrorHelper {
    private static volatile MMKVErrorHelper instance;
    /**
     * Mutated only inside synchronized(errorModules); the contains checks outside the lock serve
     * as a quick early exit before the locked recheck.
     */
    private final Set<String> errorModules = new HashSet<>();
    private final Object lock = new Object();
    /**
     * Orders file reads against file writes within this process: reads hold the read lock, and the
     * write task holds the write lock.
     */
    private final ReentrantReadWriteLock rwLock = new ReentrantReadWriteLock();
    private final ReentrantReadWriteLock.ReadLock readLock = rwLock.readLock();
    private final ReentrantReadWriteLock.WriteLock writeLock = rwLock.writeLock();
    private FileLockHelper errorWriter = new FileLockHelper("write_error_info");
    /**
     * Read once when the singleton is built, so a later switch change takes effect only in a new
     * process.
     */
    private boolean enabled = RemoteConfigSwitches.isMmkvErrorBottomSwitch();
    private File filesDir;
    private File errorInfoFile;

    private MMKVErrorHelper() {
        filesDir = PddActivityThread.getApplication().getFilesDir();
        errorInfoFile = new File(filesDir, "error_mmkv_file_info.json");
        loadErrorInfo();
        registerBroadcast();
    }

    public static MMKVErrorHelper getInstance() {
        if (instance == null) {
            synchronized (MMKVErrorHelper.class) {
                if (instance == null) {
                    instance = new MMKVErrorHelper();
                }
            }
        }

        return instance;
    }

    private void registerBroadcast() {
        ThreadPoolManager.getInstance().postWorkTask(ThreadBiz.BS, "RemoteConfig#asyncRegisterBroadcast",
                new Runnable() {
                    @Override
                    public void run() {
                        IntentFilter intentFilter = new IntentFilter();
                        // The action is the package name plus a fixed suffix, matching what
                        // sendErrorBroadcast sends.
                        String broadcastAction = PddActivityThread.currentPackageName() + ".mmkv_error_update";
                        intentFilter.addAction(broadcastAction);
                        // Registration is posted to a work thread so the constructor does not wait
                        // on it.
                        BroadcastUtils.registerReceiver(new BroadcastReceiver() {

                            @Override
                            public void onReceive(Context context, Intent intent) {
                                String receivedPName = intent.getStringExtra("send_broadcast_process_name");
                                // sendErrorBroadcast attaches the sender's process name; a
                                // broadcast from this same process is skipped because its set
                                // already holds the change.
                                if (TextUtils.equals(receivedPName, PddActivityThread.currentProcessName())) {
                                    Logger2.warn("RemoteConfig.MMKVFileErrorHelper", "registerBroadcast processName equal");
                                    return;
                                }

                                Logger2.info("RemoteConfig.MMKVFileErrorHelper", "receive mmkv error update");
                                loadErrorInfo();
                            }
                        }, intentFilter);
                    }
                });
    }

    private void loadErrorInfo() {
        readErrorInfo();
    }

    private void readErrorInfo() {
        try {
            lockRead();
            // A missing file is only logged and leaves the current set unchanged; IOExceptions are
            // logged too, and the read lock is released in every case.
            if (errorInfoFile.exists()) {
                parseErrorInfo();
            } else {
                Logger2.warn("RemoteConfig.MMKVFileErrorHelper", "readErrorInfo mErrorInfoFile is not exist");
            }
        } catch (IOException e) {
            Logger2.warn("RemoteConfig.MMKVFileErrorHelper", "readErrorInfo exception: ", e);
        } finally {
            unlockRead();
        }
    }

    private void parseErrorInfo() throws IOException {
        byte[] errorInfoBytes = ConfigUtils.readFile(errorInfoFile);
        // Decodes with the platform default charset, matching getBytes() in writeErrorInfo.
        String errorInfoStr = new String(errorInfoBytes);
        Logger2.info("RemoteConfig.MMKVFileErrorHelper", "readErrorInfo errorInfoStr: " + errorInfoStr);
        List<String> errorList = GsonUtil.fromJson(errorInfoStr, new TypeToken<List<String>>() {
        }.getType());
        // A null parse result leaves the set untouched; otherwise the set is replaced wholesale,
        // so ids removed by another process disappear here as well.
        if (errorList != null) {
            synchronized (errorModules) {
                errorModules.clear();
                errorModules.addAll(errorList);
            }
        }
    }

    public void removeErrorInfo(String moduleId) {
        if (!enabled) return;
        // Unlocked fast path for the common case where the id is not marked; the check is repeated
        // under the lock before removing.
        if (!errorModules.contains(moduleId)) {
            return;
        }

        synchronized (errorModules) {
            if (errorModules.contains(moduleId)) {
                Logger2.info("RemoteConfig.MMKVFileErrorHelper", "removeErrorInfo: " + moduleId);
                errorModules.remove(moduleId);
                persistErrorInfo(moduleId);
            }
        }
    }

    /**
     * The write happens later on a pool thread and serializes whatever the set holds at that
     * moment, so several quick changes may all end in writes of the same final set.
     */
    private void persistErrorInfo(String moduleId) {
        scheduleWriteErrorInfo(moduleId);
    }

    private void sendErrorBroadcast() {
        String broadcastAction = PddActivityThread.currentPackageName() + ".mmkv_error_update";
        Intent intent = new Intent();
        intent.putExtra("send_broadcast_process_name", PddActivityThread.currentProcessName());
        BroadcastUtils.sendBroadcast(intent.setAction(broadcastAction).setPackage(
                PddActivityThread.currentPackageName()));
    }

    public void updateErrorInfo(final String moduleId, int errorType) {
        // errorType is used only for logging; an id already in the set returns at once, so each id
        // is written and broadcast once until it is removed.
        if (!enabled) return;
        if (errorModules.contains(moduleId)) {
            return;
        }

        Logger2.info("RemoteConfig.MMKVFileErrorHelper", "updateErrorInfo moduleId: " + moduleId + " errorType: " + errorType);
        synchronized (errorModules) {
            if (errorModules.contains(moduleId)) {
                return;
            }

            errorModules.add(moduleId);
            persistErrorInfo(moduleId);
        }
    }

    private void scheduleWriteErrorInfo(final String moduleId) {
        ThreadPoolManager.getInstance().postGroupTask(ThreadBiz.BS, "RemoteConfig#updateErrorInfo",
                new Runnable() {
                    @Override
                    public void run() {
                        // The in-process write lock is taken before the errorWriter lock and
                        // released after it in finally, which keeps reads in this process out
                        // while the file is written.
                        lockWrite();
                        errorWriter.createProcessLock();
                        try {
                            writeErrorInfo(moduleId, null);
                        } catch (IOException e) {
                            Logger2.warn("RemoteConfig.MMKVFileErrorHelper", "writeErrorInfo exception: ", e);
                        } finally {
                            errorWriter.releaseLock();
                            unlockWrite();
                        }
                    }
                });
    }

    /**
     * The lock helpers log instead of throwing; unlocking a lock this thread does not hold raises
     * IllegalMonitorStateException, which lands in the catch.
     */
    private void unlockRead() {
        try {
            readLock.unlock();
        } catch (Exception e) {
            Logger2.warn("RemoteConfig.MMKVFileErrorHelper", "unReadLock exception: ", e);
        }
    }

    private void unlockWrite() {
        try {
            writeLock.unlock();
        } catch (Exception e) {
            Logger2.warn("RemoteConfig.MMKVFileErrorHelper", "unWriteLock exception: ", e);
        }
    }

    private void lockRead() {
        try {
            readLock.lock();
        } catch (Exception e) {
            Logger2.warn("RemoteConfig.MMKVFileErrorHelper", "readLock exception: ", e);
        }
    }

    private void lockWrite() {
        try {
            writeLock.lock();
        } catch (Exception e) {
            Logger2.warn("RemoteConfig.MMKVFileErrorHelper", "writeLock exception: ", e);
        }
    }

    private void writeErrorInfo(String moduleId, Pair<FileChannel, FileLock> lockPair) throws IOException {
        String errorModuleInfoStr;
        synchronized (errorModules) {
            // Serialized under the set's lock so the JSON reflects one consistent state.
            errorModuleInfoStr = GsonUtil.toJson(errorModules);
        }
        Logger2.info("RemoteConfig.MMKVFileErrorHelper", "writeErrorInfo errorModuleInfoStr: " + errorModuleInfoStr);
        // Without JSON or a files directory, the method returns without writing or broadcasting.
        if (errorModuleInfoStr == null) {
            Logger2.warn("RemoteConfig.MMKVFileErrorHelper", "writeErrorInfo is null");
            errorWriter.releaseLock();
            return;
        }
        if (filesDir == null) {
            Logger2.warn("RemoteConfig.MMKVFileErrorHelper", "writeErrorInfo file dir is null");
            errorWriter.releaseLock();
            return;
        }

        // Written under filesDir with the name of errorInfoFile; the other processes of the
        // package are then told to reload it.
        ConfigUtils.safelyWriteToFile(errorModuleInfoStr.getBytes(), filesDir.getAbsolutePath(), errorInfoFile.getName());
        Logger2.info("RemoteConfig.MMKVFileErrorHelper", "sendBroadcast update error info, moduleId: " + moduleId);
        sendErrorBroadcast();
    }

    public boolean hasErrorInfo(final String moduleId) {
        if (!enabled) return false;
        // Reads the set without taking its lock.
        return errorModules.contains(moduleId);
    }
}
