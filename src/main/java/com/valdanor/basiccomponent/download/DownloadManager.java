/*
 * Tracks download callers by task id. A static map holds the callers live in memory, TaskStore
 * holds the persisted TaskConfig rows, and every lookup tries the map before the store. Reads and
 * removals that touch both are posted to the SharedHandler worker thread, and the calling thread
 * blocks on a latch for up to five seconds, so these operations run one after another on that
 * thread. Removal cancels a task only when no other caller shares it, and deletes the downloaded
 * file only when no other row or live caller uses the same cache filename. A cleanup sweep drops
 * expired rows and orphan files, and static helpers answer network questions through a lazily
 * created NetDelegate.
 */
package com.valdanor.basiccomponent.download;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.reflect.TypeToken;
import com.valdanor.basiccomponent.downloadcaller.MultiDownloadCaller;
import com.valdanor.basiccomponent.downloadcaller.OkDownloadCaller;
import com.valdanor.basiccomponent.net.DnsResolver;
import com.valdanor.basiccomponent.net.NetDelegate;
import com.valdanor.basiccomponent.storage.TaskConfig;
import com.valdanor.basiccomponent.storage.TaskStore;
import com.valdanor.basiccomponent.irisinterface.downloader.AbstractDownloadCaller;
import com.valdanor.basiccomponent.irisinterface.downloader.DownloadBatch;
import com.valdanor.basiccomponent.irisinterface.downloader.DownloadCallback;
import com.valdanor.basiccomponent.irisinterface.downloader.DownloadCaller;
import com.valdanor.basiccomponent.irisinterface.downloader.DownloadCallerManager;
import com.valdanor.basiccomponent.irisinterface.downloader.DownloadRequest;
import com.valdanor.basiccomponent.irisinterface.downloader.DownloadResponse;
import com.valdanor.basiccomponent.irisinterface.downloader.DownloadInfo;
import com.valdanor.core.ab.AbTestManager;
import com.valdanor.config.ConfigChangeListener;
import com.valdanor.config.ConfigManager;
import com.valdanor.logger.Logger2;

import downloader.DownloadTask;
import downloader.IrisManager;
import downloader.core.IrisLog;

import xmg.mobilebase.privacy.SensitiveApiGuard;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;

public class DownloadManager implements DownloadCallerManager<DownloadRequest, DownloadResponse> {
    /**
     * Callers live in memory, keyed by task id. The map is static, so every DownloadManager
     * instance shares it. Writes go through the synchronized putCaller/removeCaller, while readers
     * iterate without the lock and see the weakly consistent view ConcurrentHashMap gives.
     */
    private static final ConcurrentHashMap<String, OkDownloadCaller> callerMap = new ConcurrentHashMap<>();
    /**
     * Set by setNetDelegate, or created from strategyClass on first use in getStrategy.
     */
    private static NetDelegate strategy;
    private final Runnable pauseTask = new Runnable() {
        @Override
        public void run() {
            IrisManager.getInstance().getDispatcher().pauseAll();
        }
    };

    private final Runnable resumeTask = new Runnable() {
        @Override
        public void run() {
            IrisManager.getInstance().getDispatcher().resumeAll();
        }
    };

    /**
     * A single shared sweep. Depending on the ab_iris_clean_cache_6460 flag, it is scheduled
     * either once from the constructor or each time removeCaller empties the map.
     */
    private static final Runnable cleanTask = DownloadManager::cleanCacheDir;
    /**
     * Hosts whose downloads skip the ETag check. updateETagBlackList replaces the whole reference
     * rather than editing it, so a reader always sees one complete list.
     */
    private static CopyOnWriteArrayList<String> etagBlackList = new CopyOnWriteArrayList<>();

    /**
     * Used by getStrategy to build the delegate reflectively through Class.newInstance, which
     * needs an accessible no-argument constructor.
     */
    private static Class<? extends NetDelegate> strategyClass;

    public DownloadManager() {
        IrisLog.setLogDelegate(new LogForwarder());
        // With the flag off, the sweep runs once, five seconds after construction. With it on,
        // removeCaller triggers it instead whenever the last caller leaves the map.
        if(!AbTestManager.getInstance().isFlowControl("ab_iris_clean_cache_6460", false)){
            SharedHandler.getInstance().postDelayed(cleanTask,5 * 1000L);
        }
        // Loads the current value first and then listens for changes. An empty value leaves the
        // list as it is, which at startup means an empty blacklist.
        updateETagBlackList(ConfigManager.getInstance().getConfiguration("Iris.etag_check_black_list", ""));
        ConfigManager.getInstance().registerListener("Iris.etag_check_black_list", new ConfigChangeListener() {
            @Override
            public void onConfigChanged(String key, String oldValue, String newValue) {
                if (TextUtils.equals(key, "Iris.etag_check_black_list")) {
                    updateETagBlackList(newValue);
                }
            }
        });
    }

    /**
     * Expects a JSON array of host strings, for example ["h1","h2"]. An empty string, a parse
     * error or a JSON null all keep the current list untouched.
     */
    private void updateETagBlackList(String etagCheckBlackList) {
        if (TextUtils.isEmpty(etagCheckBlackList)) {
            Logger2.info("Iris.DownloadManager", "updateETagBlackList is empty return");
            return;
        }
        Logger2.info("Iris.DownloadManager", "updateETagBlackList:" + etagCheckBlackList);
        try {
            CopyOnWriteArrayList<String> list = IrisUtils.getGson().fromJson(etagCheckBlackList, new TypeToken<CopyOnWriteArrayList<String>>() {
            }.getType());
            if (list != null) {
                etagBlackList = list;
            }
        } catch (Exception e) {
            Logger2.info("Iris.DownloadManager", "updateETagBlackList error:" + e);
        }
    }

    /**
     * Synchronized together with removeCaller and isInnerTaskSingle, so a put can never land
     * between a removal and the emptiness check that follows it.
     */
    public static synchronized void putCaller(String id, OkDownloadCaller caller) {
        ConcurrentHashMap<String, OkDownloadCaller> map = callerMap;

        map.put(id, caller);
    }

    public static synchronized void removeCaller(String id) {
        ConcurrentHashMap<String, OkDownloadCaller> map = callerMap;

        map.remove(id);
        // The emptiness check runs under the same class lock as putCaller, so the sweep is posted
        // only when no caller was present at that moment.
        if (AbTestManager.getInstance().isFlowControl("ab_iris_clean_cache_6460", false) && map.isEmpty()) {
            SharedHandler instance = SharedHandler.getInstance();
            Runnable runnable = cleanTask;

            instance.post(runnable);
        }
    }

    /**
     * Returns true when no other entry in the map (one with a different task id) holds a
     * DownloadTask equal to this caller's task. For example, if callers "a" and "b" both wrap an
     * equal task, checking "a" returns false, so removing "a" must not cancel the shared task.
     */
    public static synchronized boolean isInnerTaskSingle(OkDownloadCaller caller) {
        if (caller == null) {
            IrisLog.info("Iris.DownloadManager", " isInnerTaskSingle: caller is null.");
            return false;
        } else {
            try {
                ConcurrentHashMap<String, OkDownloadCaller> callerMap = DownloadManager.callerMap;

                Iterator<Map.Entry<String, OkDownloadCaller>> iterator = callerMap.entrySet().iterator();

                while (iterator.hasNext()) {
                    Map.Entry<String, OkDownloadCaller> pair = iterator.next();

                    OkDownloadCaller cacheCaller = pair.getValue();
                    // Comparing task ids skips the caller's own entry, so only other callers can
                    // make the task count as shared.
                    if (cacheCaller != null && !TextUtils.equals(cacheCaller.getTaskId(), caller.getTaskId())) {
                        DownloadTask cacheTask = cacheCaller.getTask();

                        if (cacheTask != null && cacheTask.equals(caller.getTask())) {
                            return false;
                        }
                    }
                }

                return true;
            } catch (Exception e) {
                IrisLog.info("Iris.DownloadManager", "check inner Task single error. e:" + e.getMessage());
                CmtReporter.reportToMarmot(3, "check inner Task single error. e:" + e.getMessage());
                // A null caller or a failure during iteration answers false, which makes
                // removeCallerInfo leave the task running instead of cancelling it.
                return false;
            }
        }
    }

    @Override
    public AbstractDownloadCaller newBatchCaller(DownloadBatch batch) {
        return new MultiDownloadCaller(batch);
    }

    @Override
    public DownloadCaller<DownloadResponse> newCaller(DownloadRequest request) {
        return new OkDownloadCaller(request);
    }

    /**
     * Returns the in-memory caller when one exists. Otherwise it builds a new OkDownloadCaller
     * from the stored TaskConfig, so a task persisted earlier can still be resumed. Store errors
     * are logged, and null is returned for an empty id or an unknown task.
     */
    public DownloadCaller<DownloadResponse> getCaller(String id) {
        if (TextUtils.isEmpty(id)) {
            IrisLog.info("Iris.DownloadManager", "id is:" + id + " return null.");
            return null;
        } else {
            ConcurrentHashMap<String, OkDownloadCaller> callerMap = DownloadManager.callerMap;

            DownloadCaller<DownloadResponse> caller = (DownloadCaller) callerMap.get(id);
            if (caller == null) {
                try {
                    TaskStore taskStore = TaskStore.getInstance();

                    TaskConfig taskInfo = taskStore.getTaskInfo(id);
                    if (taskInfo != null) {
                        caller = new OkDownloadCaller(taskInfo);
                    } else {
                        IrisLog.info("Iris.DownloadManager", "id:" + id + " info is null");
                    }
                } catch (Throwable e) {
                    IrisLog.info("Iris.DownloadManager", "getCaller failed. e:" + e.getMessage());
                }
            } else {
                IrisLog.info("Iris.DownloadManager", "task:[" + id + "] found in memory.");
            }

            return (DownloadCaller) caller;
        }
    }

    @Override
    public DownloadInfo getInfo(final String id) {
        try {
            if (TextUtils.isEmpty(id)) {
                IrisLog.info("Iris.DownloadManager", "getDownloadInfo error: id is empty.");
                return null;
            } else {
                boolean getCallerInHandler = AbTestManager.getInstance().isFlowControl("ab_iris_get_caller_in_handler_5810", true);
                if (!getCallerInHandler) {
                    ConcurrentHashMap<String, OkDownloadCaller> callerMap = DownloadManager.callerMap;

                    OkDownloadCaller caller = callerMap.get(id);
                    if (caller != null) {
                        return caller.getDownloadInfo();
                    }
                }
                // The latch and the one-element list carry the answer back from the worker thread.
                // If the runnable throws, nothing is added and the method falls through to null.
                final CountDownLatch latch = new CountDownLatch(1);
                final List<DownloadInfo> result = new ArrayList<>();

                SharedHandler.getInstance().post(new Runnable() {
                    @Override
                    public void run() {
                        DownloadInfo callerInfo = null;
                        try {
                            if (getCallerInHandler) {
                                ConcurrentHashMap<String, OkDownloadCaller> callerMap = DownloadManager.callerMap;

                                OkDownloadCaller caller = callerMap.get(id);
                                if (caller != null) {
                                    result.add(caller.getDownloadInfo());
                                    return;
                                }
                            }
                            final TaskStore taskStore = TaskStore.getInstance();
                            final TaskConfig taskInfo = taskStore.getTaskInfo(id);
                            if (taskInfo != null) {
                                // A row that gets this far had no caller in the map. A status of 1
                                // or 2 is rewritten to 4 before its info is built, and the log
                                // calls this adjusting to pause.
                                if (taskInfo.getStatus() == 2 || taskInfo.getStatus() == 1) {
                                    IrisLog.info("Iris.DownloadManager", "find id:" + id + " status is :" + taskInfo.getStatus() + " adjust to Pause.");
                                    taskInfo.setStatus(4);
                                }
                                if (AbTestManager.getInstance().isFlowControl("ab_iris_remove_if_file_not_exists_5810", true)) {
                                    File completeFile = taskInfo.getCompleteFile();
                                    // The completed file must exist and be non-empty. Otherwise
                                    // the row, and any file it names, is removed through
                                    // removeCallerInfo, and null is added as the result.
                                    if (completeFile != null && completeFile.exists() && completeFile.length() > 0) {
                                        callerInfo = taskInfo.getDownloadInfo();
                                    } else {
                                        IrisLog.info("Iris.DownloadManager", "File not exists or length is null");
                                        DownloadManager.removeCallerInfo(taskInfo.getId());
                                    }
                                }
                            }
                            result.add(callerInfo);
                        } catch (Exception e) {
                            IrisLog.info("Iris.DownloadManager", "id:" + id + " getDownloadInfo error. e:" + e.getMessage());
                        } finally {
                            latch.countDown();
                        }
                    }
                });

                // After a timeout the method still reads the list, which may be empty or may
                // already hold the answer.
                if (!latch.await(5, TimeUnit.SECONDS)) {
                    IrisLog.warn("Iris.DownloadManager", "getDownloadInfo timeout");
                }
                if (!result.isEmpty()) {
                    return result.get(0);
                }
            }
        } catch (Exception e) {
            IrisLog.info("Iris.DownloadManager", "id:" + id + " getDownloadInfo error. e:" + e.getMessage());
        }
        return null;
    }

    @Override
    public boolean updatePriority(String id, final int newAppPriority) {
        return updateIrisPriority(id, newAppPriority, false);
    }

    /**
     * Returns false unless the ab_iris_update_priority_enabled flag is on, the id is non-empty,
     * the priority is one of 0, 2, 4 or 8, and a caller for the id is in memory. Any other value,
     * such as 3, is rejected before the map is touched. Otherwise the result is whatever the
     * caller's own updatePriority reports.
     */
    public boolean updateIrisPriority(String id, final int newIrisPriority, boolean normalPriority) {
        if (!AbTestManager.getInstance().isFlowControl("ab_iris_update_priority_enabled", false)) {
            IrisLog.info("Iris.DownloadManager", "update iris Priority not hit ab. return");
            return false;
        }
        if (TextUtils.isEmpty(id)) {
            IrisLog.info("Iris.DownloadManager", "updateIrisPriority: id is empty, return.");
            return false;
        }
        if (newIrisPriority != 0 && newIrisPriority != 2 && newIrisPriority != 4 && newIrisPriority != 8) {
            IrisLog.info("Iris.DownloadManager", "updateIrisPriority: newIrisPriority is illegal. newIrisPriority:" + newIrisPriority + ", return");
            return false;
        }
        ConcurrentHashMap<String, OkDownloadCaller> callerMap = DownloadManager.callerMap;

        OkDownloadCaller caller = callerMap.get(id);
        boolean result = false;
        if (caller != null) {
            result = caller.updatePriority(newIrisPriority, normalPriority);
            IrisLog.info("Iris.DownloadManager", "updateIrisPriority: the caller with id:" + id + " update new IrisPriority:" + newIrisPriority + " result:" + result);
        }

        return result;
    }

    @Override
    public boolean resume(String id, final DownloadCallback<DownloadResponse> callback) {
        try {
            final DownloadCaller<DownloadResponse> caller = getCaller(id);

            if (caller != null) {
                caller.start(callback);
                return true;
            }
            return false;
        } catch (Exception e) {
            IrisLog.info("Iris.DownloadManager", "resume id:" + id + " error. e:" + e.getMessage());
            return false;
        }
    }


    @Override
    public void remove(final String id) {
        try {

            final CountDownLatch latch = new CountDownLatch(1);

            SharedHandler.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    DownloadManager.removeCallerInfo(id);
                    latch.countDown();
                }
            });
            if (!latch.await(5, TimeUnit.SECONDS)) {
                IrisLog.warn("Iris.DownloadManager", "remove cost too much time, check this." + id);
            }
        } catch (Exception e) {
            IrisLog.info("Iris.DownloadManager", "remove task:" + id + " error:" + e.getMessage());
        }
    }

    /**
     * Works in a fixed order. It records the task's current status on the caller's config, cancels
     * the task if no other caller shares it, and drops the caller from the map. Then it deletes
     * the stored row and, if no one else uses the file, the file itself. Every failure is logged
     * and swallowed.
     */
    private static void removeCallerInfo(String id) {
        try {
            if (TextUtils.isEmpty(id)) {
                IrisLog.info("Iris.DownloadManager", "remove error: id is empty.");
                return;
            }
            ConcurrentHashMap callerMap = DownloadManager.callerMap;

            if (callerMap.containsKey(id)) {
                OkDownloadCaller caller = (OkDownloadCaller) callerMap.get(id);
                if (caller != null) {
                    DownloadTask task = caller.getTask();

                    if (task != null) {
                        TaskConfig e = caller.getTaskInfo();

                        // The status is copied from the live task before cancel so the config
                        // reflects the state the task was in.
                        e.setStatus(IrisUtils.getTaskStatusCode(task));
                        if (isInnerTaskSingle(caller)) {
                            task.cancel();
                        } else {
                            IrisLog.info("Iris.DownloadManager", "The task of this caller id:" + id + " not single.");
                        }
                    }
                }

                // The caller leaves the map before isFileShared runs, so its own entry does not
                // count as another user of the same cache file.
                DownloadManager.removeCaller(id);
            } else {
                IrisLog.info("Iris.DownloadManager", "The caller id:" + id + " on cache is null.");
            }

            TaskStore taskStore = TaskStore.getInstance();
            TaskConfig taskInfo = taskStore.getTaskInfo(id);


            if (taskInfo != null) {
                // Evaluated before the row is deleted because isFileShared expects to find exactly
                // one row, this one, with the cache filename.
                boolean shareFile = isFileShared(taskInfo);

                // The file is deleted only after its row is deleted successfully and no one else
                // uses the file. Its IrisManager file-cache entry, keyed by the task URL, is
                // removed only when that file deletion succeeds.
                if (TaskStore.getInstance().delete(id) && shareFile) {
                    File completeFile = taskInfo.getCompleteFile();
                    if (completeFile != null && completeFile.exists() && SensitiveApiGuard.deleteFile(completeFile)) { //是否存在已完成的文件
                        IrisManager.getInstance().getFileCache().remove(taskInfo.getUrl());
                        IrisLog.info("Iris.DownloadManager", "id:" + id + " delete file.");
                    } else {
                        IrisLog.info("Iris.DownloadManager", "id" + id + " file not exist or file delete failed.");
                    }
                }

                IrisLog.info("Iris.DownloadManager", "Remove DownloadInfo. id:" + id);
            } else {
                IrisLog.info("Iris.DownloadManager", "Don't find DownloadInfo. id:" + id);
            }
        } catch (Exception e) {
            IrisLog.info("Iris.DownloadManager", "RemoveCallerInfo error. e:" + e.getMessage());
        }

    }

    /**
     * Returns true when the task's row is the only one in the store with this cache filename and
     * no caller in memory uses that filename. For example, two rows naming file f give a count of
     * 2, so the result is false and f is kept on disk.
     */
    private static boolean isFileShared(TaskConfig taskInfo) {
        TaskStore store = TaskStore.getInstance();
        boolean shareStatus = false;
        int shareFileInDb = store.count("cache_filename", taskInfo.getCacheFilename());
        boolean shareFilesInDb = shareFileInDb == 1;

        ConcurrentHashMap<String, OkDownloadCaller> callerMap = DownloadManager.callerMap;

        boolean shareFilesInCache = true;
        Iterator<Map.Entry<String, OkDownloadCaller>> iterator = callerMap.entrySet().iterator();

        while (iterator.hasNext()) {
            Map.Entry<String, OkDownloadCaller> pair = iterator.next();

            OkDownloadCaller caller = pair.getValue();
            if (caller != null && TextUtils.equals(caller.getTaskInfo().getCacheFilename(), taskInfo.getCacheFilename())) {
                shareFilesInCache = false;
                break;
            }
        }

        if (shareFilesInDb && shareFilesInCache) {
            shareStatus = true;
        }

        return shareStatus;
    }

    /**
     * Synchronized, so overlapping triggers run one after another. Expired rows with no live
     * caller are removed first. Then files in the default save directory that no row names are
     * deleted, and the remaining size is reported if it exceeds the limit.
     */
    private static synchronized void cleanCacheDir() {
        IrisLog.info("Iris.DownloadManager", "start cleanCacheDir");
        long startTime = System.currentTimeMillis();
        // The cutoff is now minus the configured expiry time. For example, now = 100000 with an
        // expiry of 60000 gives 40000, which is passed to getExpiredTasks.
        long secondAgo = startTime - DownloadConfig.getTaskExpiredTime();

        TaskStore store = TaskStore.getInstance();
        List<TaskConfig> tasks = store.getExpiredTasks(secondAgo);
        Iterator<TaskConfig> taskIterator = tasks.iterator();

        TaskConfig taskConfig;
        while (taskIterator.hasNext()) {
            taskConfig = taskIterator.next();
            // Tasks still held in the map are skipped, so a running download is never swept.
            if (taskConfig != null && !callerMap.containsKey(taskConfig.getId())) {
                CmtReporter.reportTimeoutTask("task_expired", taskConfig);
                removeCallerInfo(taskConfig.getId());
            }
        }

        int deletedSize = 0;
        if (AbTestManager.getInstance().isFlowControl("ab_iris_clean_file_6390", true)) {
            // Scans only the top level of the save directory; subdirectories are ignored.
            File[] files = new File(IrisUtils.getDefaultSavePath()).listFiles();
            if (files != null && files.length > 0) {
                StringBuilder builder = new StringBuilder();
                long totalSize = 0L;
                int deletedCount = 0;
                for (File file : files) {
                    String absolutePath = file.getAbsolutePath();
                    if (!file.isDirectory()) {
                        // a file that no stored task refers to is left over and gets deleted
                        if (store.count("cache_filename", file.getName()) == 0
                                && SensitiveApiGuard.deleteFile(file)) {
                            IrisLog.info("Iris.DownloadManager", "clean file:" + absolutePath);
                            deletedCount++;
                            CmtReporter.reportToMarmot(13, "found a useless file:" + file.getAbsolutePath());
                        } else {
                            // Files that are still referenced, or that failed to delete, are
                            // counted toward the total size and listed as name|size in the log
                            // text.
                            totalSize += file.length();
                            builder.append(file.getName());
                            builder.append("|");
                            builder.append(file.length());
                        }
                    }
                }
                // An oversized cache is only logged and reported; nothing more is deleted here.
                if (totalSize > DownloadConfig.getMaxCacheSize()) {
                    IrisLog.info("Iris.DownloadManager", "current cache files size:" + totalSize + " files:" + builder.toString());
                    CmtReporter.reportToMarmot(15, "cache size is too large;" + totalSize);
                }
                deletedSize = deletedCount;
            }
        }

        IrisLog.info("Iris.DownloadManager", "clean cache end, cost:" + (System.currentTimeMillis() - startTime) + " remove count:" + tasks.size() + " deleted files size:" + deletedSize);
    }

    /**
     * A delegate set here takes precedence, because getStrategy then never reaches the reflective
     * path.
     */
    public static void setNetDelegate(NetDelegate strategy) {
        DownloadManager.strategy = strategy;
    }

    /**
     * Lazily creates the delegate from strategyClass with double-checked locking on
     * OkDownloadCaller.class. If strategyClass is null or instantiation fails, the result stays
     * null and later calls try again.
     */
    private static NetDelegate getStrategy() {
        if (strategy == null) {
            if (strategyClass != null) {
                synchronized (OkDownloadCaller.class) {
                    if (null == strategy) {
                        try {
                            NetDelegate exemplar = strategyClass.newInstance();
                            DownloadManager.strategy = exemplar;
                        } catch (Exception e) {
                            IrisLog.info("Iris.DownloadManager", "reflect strategy error:" + e.getMessage());
                        }
                    }
                }
            } else {
                IrisLog.warn("Iris.DownloadManager", "strategyClass is null!");
            }
        }
        return strategy;
    }

    /**
     * Each static accessor from here on asks the delegate. Without one, it logs and returns a
     * fixed default: null for the context, resolver and CDN settings, false for the host checks,
     * and true for network availability.
     */
    public static Context getContext() {
        NetDelegate strategy = DownloadManager.getStrategy();

        if (strategy != null) {
            return strategy.getContext();
        }
        return null;
    }

    public static boolean isAllowedUseTopPriority(String host) {

        NetDelegate strategy = DownloadManager.getStrategy();

        if (strategy != null) {
            return strategy.isHostAllowed(host);
        }
        IrisLog.info("Iris.DownloadManager", "isAllowedUseTopPriority: Strategy is null.");
        return false;
    }

    public static boolean isAllowedDownloadAfterPauseAll(String host) {

        NetDelegate strategy = DownloadManager.getStrategy();

        if (strategy != null) {
            return strategy.isHostExcluded(host);
        }
        IrisLog.info("Iris.DownloadManager", "isAllowedDownloadAfterPauseAll: Strategy is null.");
        return false;

    }

    /**
     * Unlike the host checks, this defaults to true, so a missing delegate does not block
     * downloads.
     */
    public static boolean isNetworkAvailable() {
        NetDelegate strategy = DownloadManager.getStrategy();


        if (strategy != null) {
            return strategy.isEnabled();
        }
        IrisLog.info("Iris.DownloadManager", "isNetworkAvailable: Strategy is null.");
        return true;

    }

    public static boolean isHostSupportCDN(String host) {
        NetDelegate strategy = DownloadManager.getStrategy();


        if (strategy != null) {
            return strategy.isHostCached(host);
        }
        IrisLog.info("Iris.DownloadManager", "isHostSupportCDN: Strategy is null.");
        return false;

    }

    public static DnsResolver getDnsResolver() {
        NetDelegate strategy = DownloadManager.getStrategy();


        if (strategy != null) {
            return strategy.getResolver();
        }
        IrisLog.info("Iris.DownloadManager", "getDNS: Strategy is null.");
        return null;
    }

    public static DownloadConfig.Settings getCdnConfig() {
        NetDelegate strategy = DownloadManager.getStrategy();
        if (strategy != null) {
            return strategy.getReporter();
        }
        IrisLog.info("Iris.DownloadManager", "getDNS: Strategy is null.");
        return null;
    }

    /**
     * Returns true unless the URL's host is in etagBlackList. For example, with the list ["h1"], a
     * URL on host h1 gives false and any other host gives true.
     */
    public static boolean needCheckETag(String url) {
        boolean needCheckETag = true;
        try {
            // HttpUrl.parse returns null for a malformed URL. The resulting exception is caught,
            // and the answer stays true.
            String host = HttpUrl.parse(url).host();
            if (!TextUtils.isEmpty(host)) {
                needCheckETag = !etagBlackList.contains(host);
                Logger2.info("Iris.DownloadManager", "needCheckETag: host:%s needCheck:%s", host, needCheckETag);
            }
        } catch (Exception e) {
            Logger2.info("Iris.DownloadManager", "needCheckETag url:%s, error:%s", url, e);
        }
        return needCheckETag;

    }


}
