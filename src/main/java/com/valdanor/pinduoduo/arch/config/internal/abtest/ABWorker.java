/*
 * Fetches AB-test data from the server and writes it into the config stores. loadAb,
 * onGatewayVersion and onUidChanged each build an AbWorkerTask and pass it to the ExclusiveHolder,
 * where canYieldTo decides between a new task and the one already held. Each task keeps its state
 * in its AtomicReference: its own class object while unscheduled, a ScheduledFuture after
 * onAcquired, a QuickCall once run starts the request, and null once it has yielded. run holds a
 * file lock until the request ends, and applyEntity validates the response, stores items and the
 * header version, and broadcasts consumers. getHeaderVersion reads the static cache once
 * checkVersion has marked it changed, and the stored string otherwise.
 */
package com.valdanor.pinduoduo.arch.config.internal.abtest;

import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Pair;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.valdanor.logger.Logger2;
import com.valdanor.pinduoduo.arch.config.RemoteConfig;
import com.valdanor.pinduoduo.arch.config.internal.ConfigDelegate;
import com.valdanor.pinduoduo.arch.config.internal.ConfigInitializer;
import com.valdanor.pinduoduo.arch.config.internal.holder.StringValue;
import com.valdanor.pinduoduo.arch.config.internal.dispatch.ABConsumer;
import com.valdanor.pinduoduo.arch.config.internal.dispatch.ABKeyChangeConsumer;
import com.valdanor.pinduoduo.arch.config.internal.dispatch.GlobalVersionConsumer;
import com.valdanor.pinduoduo.arch.config.internal.dispatch.LongRangeConsumer;
import com.valdanor.pinduoduo.arch.config.internal.report.UpdateReporter;
import com.valdanor.pinduoduo.arch.config.internal.util.ConfigValueSuppliers;
import com.valdanor.pinduoduo.arch.config.internal.util.ControlCenterHelper;
import com.valdanor.pinduoduo.arch.config.internal.util.ExclusiveHolder;
import com.valdanor.pinduoduo.arch.config.internal.util.FileLockHelper;
import com.valdanor.pinduoduo.arch.config.internal.util.GsonUtil;
import com.valdanor.pinduoduo.arch.config.internal.util.HttpHelper;
import com.valdanor.pinduoduo.arch.config.internal.util.ProcessUtils;
import com.valdanor.pinduoduo.arch.config.internal.util.ReportUtils;
import com.valdanor.pinduoduo.arch.config.internal.util.UpdateToDate;
import com.valdanor.pinduoduo.arch.config.mango.ConfigErrorReporter;
import com.valdanor.pinduoduo.arch.config.mango.error.ConfigErrorCode;
import com.valdanor.pinduoduo.arch.config.mango.gray.ConfigUtils;
import com.valdanor.pinduoduo.arch.foundation.Environment;
import com.valdanor.pinduoduo.arch.foundation.Foundation;
import com.valdanor.pinduoduo.arch.foundation.function.Supplier;
import com.valdanor.pinduoduo.arch.foundation.util.Objects;
import com.valdanor.pinduoduo.arch.quickcall.HttpQuickResponse;
import com.valdanor.pinduoduo.arch.quickcall.QuickCall;
import com.valdanor.pinduoduo.executor.ThreadBiz;
import com.valdanor.pinduoduo.executor.ThreadPoolManager;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

public class ABWorker {
    private static final String TAG = "RemoteConfig.ABWorker";

    /**
     * Holds the current task. Tasks submitted through acquire meet the held one through
     * canYieldTo, and finished tasks call release.
     */
    private final ExclusiveHolder taskQueue = new ExclusiveHolder();

    /**
     * Highest version announced through LongRangeConsumer in this process. It starts at 0, so the
     * first applied entity with a positive version announces a change.
     */
    private volatile long localAbVersion;
    private final ConfigDelegate.ComponentProvider dispatcher;

    private final Environment environment = Foundation.instance().environment();
    private int updateIntervalMillis = 15 * 60 * 1000;

    /**
     * Passed to HttpHelper.buildAbTestCall together with the task's own uid.
     */
    private final Supplier<String> uidSupplier;
    /**
     * Taken at the start of run and released on each exit path of run or in the request callbacks,
     * so it spans the whole request and applyEntity.
     */
    private FileLockHelper updateLock = new FileLockHelper("ab_update_lock");
    /**
     * Static, so it is shared by all workers and by the static getHeaderVersion. Once it is marked
     * changed, its value replaces the stored header version.
     */
    private static StringValue cache = StringValue.getDefault();

    public ABWorker(ConfigDelegate.ComponentProvider dispatcher) {
        this.dispatcher = dispatcher;
        uidSupplier = ConfigValueSuppliers.primaryValue;
    }

    public void reset() {

    }

    /**
     * Works only when ConfigUtils.needMigrateOldData() is true; otherwise it logs and reports an
     * error. With hasDelay false the task gets delayed true, a zero delay, and it skips run's
     * version check, so it always fetches.
     */
    public void loadAb(boolean hasDelay, String source) {
        if (!ConfigUtils.needMigrateOldData()) {
            Logger2.warn(TAG, "load should not update");
            ConfigErrorReporter.report(ConfigErrorCode.UpdateExceptionError.errorCode, "ab load not update");
            return;
        }
        taskQueue.acquire(new AbWorkerTask(getHeaderVersion(), getCurrentUid(), hasDelay, false, source));
    }

    /**
     * Example: stored version 100 and gateway version 105 give a task targeting 105. In production
     * hasDelay is true, so computeDelay picks a delay; elsewhere the delay is zero. A version of
     * 100 or lower marks "ab" up to date without fetching.
     */
    public void onGatewayVersion(long version, boolean isFromTitan) {
        if (version > getHeaderVersion()) {
            UpdateReporter.reportPerceiveVersion(true, "gateway");
            taskQueue.acquire(new AbWorkerTask(version, getCurrentUid(), environment.isProd(), isFromTitan, "gateway"));
        } else {
            UpdateToDate.forType("ab").setUpToDate(true);
        }
    }

    /**
     * An empty uid is labelled a logout. hasDelay false makes the task fetch at once for the new
     * uid, with no version check in run.
     */
    public synchronized void onUidChanged(String uid, String prevUid) {
        Logger2.info(TAG, "onLoggingChanged. submit ABTask. uid %s, preUid: %s", uid, prevUid);
        String source = TextUtils.isEmpty(uid) ? "onLogout" : "onLogin";
        UpdateReporter.reportPerceiveVersion(true, source);
        taskQueue.acquire(new AbWorkerTask(getHeaderVersion(), uid, false, false, source));
    }

    /**
     * Example: a stored "abc" throws inside parseLong, which is caught, so the method returns 0. A
     * cache marked changed with value "0" also returns 0, so any positive gateway version then
     * starts a fetch.
     */
    public static long getHeaderVersion() {
        String caheValue = "";
        String keyValue = "";
        if (cache.isChanged()) {
            caheValue = cache.getValue();
            keyValue = caheValue;
            Logger2.info(TAG, "ab use cache version: %s", caheValue);
        } else {
            keyValue = ConfigInitializer.getProvider().getString("abworker_ab_header_ver", "0");
        }
        try {
            return Long.parseLong(keyValue);
        } catch (Throwable e) {
            Logger2.warn(TAG, "Wrong headerVer: " + keyValue, e);
            return 0;
        }
    }

    private String getCurrentUid() {
        return RemoteConfig.getProvider().getUid();
    }

    /**
     * Uid that applyEntity stored with the last applied data; null if nothing was stored.
     */
    public static String getDataUid() {
        return ConfigInitializer.getProvider().getString("abworker_data_uid", null);
    }


    /**
     * Called right after applyEntity stores the header version. If the cache is already marked
     * changed, the cache simply takes the new version. Otherwise the stored value is read back. On
     * a mismatch, the cache is marked changed with "0" and the pair is reported, so
     * getHeaderVersion returns 0 until the next checkVersion call.
     */
    private void checkVersion(String version) {
        String caheValue = "";
        if (cache.isChanged()) {
            cache.setValue(version);
        } else {
            caheValue = Long.toString(getHeaderVersion());
            if (caheValue != null && caheValue.equals(version)) {
                return;
            }
            cache.setChanged(true);
            cache.setValue("0");
            ConfigErrorReporter.reportVersionSaveError("abVerError", version, caheValue);
        }
    }

    /**
     * Broadcasts the keys in ABKeyChangeConsumer chunks whose summed key length stays under 102400
     * characters. Empty keys are skipped, and a null or empty list sends nothing. Example: keys of
     * length 60000 and 50000 give 60000 + 50000 = 110000, which is at least 102400, so the first
     * key is sent alone and the second starts a new chunk.
     */
    private void dispatchChangedKeys(List<String> taskChangeKeys) {
        if (taskChangeKeys != null && !taskChangeKeys.isEmpty()) {
            List<String> chunk = new ArrayList<>();
            StringBuilder chunkLen = new StringBuilder();
            for (String key : taskChangeKeys) {
                if (TextUtils.isEmpty(key)) {
                    continue;
                }

                // keep each dispatched chunk under 100k
                if (chunkLen.length() + key.length() >= 100 * 1024) {
                    ABKeyChangeConsumer abKeyChangeConsumer = new ABKeyChangeConsumer(chunk);
                    dispatcher.getDispatcher().sendConsumerBroadcast(abKeyChangeConsumer);
                    chunk.clear();
                    chunkLen.delete(0, chunkLen.length());
                }
                // Appended after any flush, so the key that caused the flush opens the next chunk.
                chunkLen.append(key);
                chunk.add(key);
            }

            // Sends the last partial chunk, which the loop never flushes.
            if (!chunk.isEmpty()) {
                ABKeyChangeConsumer abKeyChangeConsumer = new ABKeyChangeConsumer(chunk);
                dispatcher.getDispatcher().sendConsumerBroadcast(abKeyChangeConsumer);
            }
        }
    }

    /**
     * dataSize is the summed length of the changed keys, as computed by the caller.
     */
    private void reportChangedKeys(int keyChangedNum, long localVer, long newVer, long dataSize, boolean isSwitchOpen) {
        Map<String, String> tags = new HashMap<>();
        tags.put("type", "ab_change_key");
        tags.put("is_switch_open", isSwitchOpen + "");
        Map<String, Long> value = new HashMap<>();
        value.put("ab_change_key_size", (long) keyChangedNum);
        value.put("ab_old_version", localVer);
        value.put("ab_new_version", newVer);
        value.put("key_data_size", dataSize);
        ReportUtils.reportImmediately(10675L, tags, null, value);
    }

    /**
     * ab key是否更新
     */
    private boolean isItemChanged(ABItem abItem) {
        // A missing preset map or an empty uid rule key set counts every item as changed. Example:
        // an item with value true whose preset value is false is changed; so is a type 2 item
        // whose key is absent from the rule key set.
        Map<String, Boolean> local = dispatcher.getRuleStore().getPresetAbMap();
        Set<String> ruleAbKeySet = dispatcher.getRuleStore().getUidAbKeys();
        if (local == null || ruleAbKeySet.isEmpty()) {
            return true;
        }
        Boolean val = local.get(abItem.key);
        boolean oldValue = val == null ? false : val.booleanValue();
        boolean containNataKey = ruleAbKeySet.contains(abItem.key);
        boolean isNataRule = abItem.type == 2;
        boolean valueChanged = abItem.value != oldValue;
        boolean ruleKeyChanged = (isNataRule && containNataKey) || (!isNataRule && !containNataKey);
        // unchanged only if the value is the same and the rule membership matches the item type
        return valueChanged || !ruleKeyChanged;
    }

    /**
     * A missing supplier counts as version 0. Example: preset version 120 against header version
     * 100 returns true; equal versions return false.
     */
    private boolean hasNewerRemoteVersion() {
        long hearVer = getHeaderVersion();
        Supplier<Long> rsoukSup = dispatcher.getRuleStore().getPresetVersion();
        Long rsVer = rsoukSup == null ? 0L : rsoukSup.get();
        return rsVer > hearVer;
    }

    private void reportVersionError(long localVer, long newVer, String errorStr) {
        Map<String, String> tags2 = new HashMap<>();
        tags2.put("ab_old_version", "" + localVer);
        tags2.put("ab_new_version", "" + newVer);
        ConfigErrorReporter.report(ConfigErrorCode.UpdateExceptionError.errorCode, errorStr, tags2);
    }

    /**
     * The consumer carries the old and new versions so listeners can handle the range between
     * them.
     */
    private void notifyVersionChange(long localVer, long newVer) {
        dispatcher.getDispatcher().sendConsumerBroadcast(new LongRangeConsumer(localVer, newVer));
        Logger2.info(TAG, "version change ab cur: %d; new ab ver %d", localVer, newVer);
    }

    /**
     * Gson model of the fetch response, which applyEntity validates before storing anything.
     */
    public static class ABEntity {
        @Override
        public String toString() {
            return "ABEntity{" +
                    "items=" + items +
                    ", abVer=" + abVer +
                    ", type=" + type +
                    ", digest='" + digest + '\'' +
                    '}';
        }

        @SerializedName("items")
        public List<ABItem> items;

        @SerializedName("ab_ver")
        public long abVer;
        /**
         * Defaults to -1, so a response without "type" fails applyEntity's check for 0 or 1.
         */
        @SerializedName("type")
        public int type = -1;
        /**
         * An empty digest makes applyEntity reject the whole response.
         */
        @SerializedName("digest")
        public String digest;
    }

    class AbWorkerTask extends AtomicReference<Object> implements ExclusiveHolder.Claimant, Runnable {
        private final String uid;
        /**
         * Holds the inverse of the constructor's hasDelay. When true, delayMillis is 0 and run
         * skips its version check; mergeFrom can also set it to true.
         */
        private boolean delayed;
        private final long startTime;
        private long delayMillis;
        private long targetVersion;
        private boolean fromTitan;
        private String source;

        AbWorkerTask(long targetVersion, String uid, boolean hasDelay, boolean isFromTitan, String source) {
            // The class object serves as the sentinel that onAcquired and run compare against,
            // meaning not yet scheduled.
            super(AbWorkerTask.class);
            this.uid = uid;
            this.delayed = !hasDelay;
            this.startTime = SystemClock.elapsedRealtime();
            this.targetVersion = targetVersion;
            this.fromTitan = isFromTitan;
            this.source = source;
            if (!delayed) {
                computeDelay();
            } else {
                delayMillis = 0L;
            }

        }


        /**
         * Outside the main process, an unexpired delay window stored by an earlier task is reused
         * first. A new window is then computed from the control-center config.
         */
        private void computeDelay() {
            // Outside the main process, an unexpired stored window is reused; otherwise a new
            // delay comes from the control-center config.
            long now = System.currentTimeMillis();
            boolean mainProcess = ConfigUtils.isMainProcess();
            if (!mainProcess) {
                long lastDelayTime = getStoredLong("ab_last_delay_time");
                long lastSetTimeMillis = getStoredLong("ab_last_set_time_millis");
                Logger2.info(TAG, "lastDelayTime is " + lastDelayTime + ", lastSetTimeMillis is " + lastSetTimeMillis);

                long timeInterval = now - lastSetTimeMillis;
                // A stored time in the future, for example after the clock moved back, gives no
                // delay at all.
                if (timeInterval < 0) {
                    Logger2.info(TAG, "timeInterval is negative");
                    delayMillis = 0L;
                    return;
                }
                // Example: a stored delay of 900000 ms set 300000 ms ago leaves 900000 - 300000 =
                // 600000 ms to wait.
                if (timeInterval < lastDelayTime) {
                    delayMillis = (lastDelayTime - timeInterval);
                    Logger2.info(TAG, "setDelayTime toSleep: " + delayMillis);
                    return;
                }
            }

            // With the default config outside the main process, the delay is 600000 ms plus a
            // random 0 to 1800000 ms, i.e. 10 to 40 minutes.
            String delayWayConfig = ControlCenterHelper.getControlCenter().getConfig(
                    "config.gateway_update_ab_delay_max_time",
                    "{\"mainProcessDelayTime\":300000,\"subProcessRandomDelayTime\":1800000,\"subProcessFixedDelayTime\":600000}");
            // An empty config falls back to a random delay of 0 to 30 minutes in any process.
            if (TextUtils.isEmpty(delayWayConfig)) {
                Logger2.warn(TAG, "setDelayTime delayWayConfig is empty");
                delayMillis = (long) (Math.random() * 1800000); //0 - 30min
                Logger2.info(TAG, "setDelayTime toSleep: " + delayMillis + " process: " + ProcessUtils.getProcessName());
                return;
            }
            Type mapType = new TypeToken<Map<String, Long>>() {
            }.getType();
            Map<String, Long> delayTimeWayMap = GsonUtil.fromJson(
                    delayWayConfig, mapType);
            Logger2.info(TAG, "setDelayTime  delayTimeWayMap: " + delayTimeWayMap);
            // Unparseable JSON gives null here and uses the same 0 to 30 minute fallback.
            if (delayTimeWayMap == null) {
                Logger2.warn(TAG, "setDelayTime delayTimeWayMap is null");
                delayMillis = (long) (Math.random() * 1800000); //0 - 30min
                Logger2.info(TAG, "setDelayTime toSleep: " + delayMillis + " process: " + ProcessUtils.getProcessName());
                return;
            }

            // In the main process the delay is random in [0, mainProcessDelayTime). Missing or
            // non-positive values fall back to 30 minutes.
            if (mainProcess) {
                Long mainProcessDelayTimeMills = delayTimeWayMap.get("mainProcessDelayTime");
                if (mainProcessDelayTimeMills == null) {
                    mainProcessDelayTimeMills = 30 * 60 * 1000L;
                }
                mainProcessDelayTimeMills = mainProcessDelayTimeMills > 0 ? mainProcessDelayTimeMills : (30 * 60 * 1000L); //ensure > 0;
                delayMillis = (long) (Math.random() * mainProcessDelayTimeMills); //0 - mainProcessDelayTimeMills
            } else {
                Long subProcessRandomDelayTimeMills = delayTimeWayMap.get("subProcessRandomDelayTime");
                Long subProcessFixedDelayTimeMills = delayTimeWayMap.get("subProcessFixedDelayTime");
                if (subProcessRandomDelayTimeMills == null) {
                    subProcessRandomDelayTimeMills = 30 * 60 * 1000L;
                }
                if (subProcessFixedDelayTimeMills == null) {
                    subProcessFixedDelayTimeMills = 10 * 60 * 1000L;
                }
                subProcessRandomDelayTimeMills = subProcessRandomDelayTimeMills > 0 ? subProcessRandomDelayTimeMills : (30 * 60 * 1000L); //ensure > 0;
                subProcessFixedDelayTimeMills = subProcessFixedDelayTimeMills > 0 ? subProcessFixedDelayTimeMills : (10 * 60 * 1000L); //ensure > 0;
                delayMillis = (long) (Math.random() * subProcessRandomDelayTimeMills) + subProcessFixedDelayTimeMills; //subProcessFixedDelayTimeMills - subProcessRandomDelayTimeMills + subProcessFixedDelayTimeMills;
                // Only this branch saves the window, so a later task outside the main process
                // waits out what remains of it.
                saveDelayState(delayMillis, now);
            }
            Logger2.info(TAG, "setDelayTime toSleep: " + delayMillis + " process: " + ProcessUtils.getProcessName());
        }

        private void saveDelayState(long toSleep, long timeMillis) {
            ConfigInitializer.getProvider().putLong("ab_last_delay_time", toSleep);
            ConfigInitializer.getProvider().putLong("ab_last_set_time_millis", timeMillis);
        }

        private long getStoredLong(String key) {
            return ConfigInitializer.getProvider().getLong(key, 0L);
        }

        @Override
        public boolean canYieldTo(ExclusiveHolder.Claimant claimant) {
            // A null claimant skips the uid check and the merge, but this task still clears its
            // state and yields.
            AbWorkerTask oldTask = (AbWorkerTask) claimant;

            // same uid: only yield when the other task is delayed and this one is not
            if (oldTask != null && Objects.equals(oldTask.uid, uid)) {
                // Example: both tasks share a uid, the other has delayed true and this one false,
                // so this one yields. Any other same-uid combination returns false and keeps this
                // task. A different uid always yields.
                if (oldTask.delayed && !delayed) {
                    // fall through and hand over to the other task
                } else {
                    return false;
                }
            }

            // cancel whatever this task has pending
            Object current = getAndSet(null);
            if (current instanceof ScheduledFuture) {
                ((ScheduledFuture) current).cancel(false);
            } else if (current instanceof QuickCall) {
                QuickCall quickCall = (QuickCall) current;
                quickCall.cancel();
            }

            // hand the remaining delay over to the other task
            if (oldTask != null) {
                oldTask.mergeFrom(this);
            }
            return true;
        }

        /**
         * Example: the other task had 600000 ms and started 100000 ms before this one, so 600000 -
         * 100000 = 500000 ms remain. If either task is delayed, the delay is 0 and run will skip
         * its version check. If more time has passed than the other delay, the result is clamped
         * to 0.
         */
        void mergeFrom(AbWorkerTask other) {
            // reset delayTime, and merge if possible.
            delayed |= other.delayed;
            delayMillis = delayed ? 0L : (other.delayMillis - (startTime - other.startTime));
            if (delayMillis < 0) {
                delayMillis = 0;
            }
        }

        @Override
        public void onAcquired(ExclusiveHolder holder) {
            Class<AbWorkerTask> sentinel = AbWorkerTask.class;
            // The state is no longer the sentinel when canYieldTo has already cleared it, and then
            // nothing is scheduled.
            if (get() != sentinel) {
                return;
            }
            ScheduledFuture<?> scheduledFuture = ThreadPoolManager.getInstance().scheduleGroupRunnable(ThreadBiz.BS,
                    "RemoteConfig#AbWorkerStart", this, delayMillis, TimeUnit.MILLISECONDS);
            // Fails when the state was cleared between the check above and scheduling, so the new
            // future is cancelled.
            if (!compareAndSet(sentinel, scheduledFuture)) {
                scheduledFuture.cancel(false);
            }
        }

        @Override
        public void run() {
            // With a zero delay run can start before onAcquired stores the future, so this spins
            // until the sentinel is replaced.
            Object state;
            do {
                state = get();
            } while (state == AbWorkerTask.class);

            updateLock.createProcessLock();
            // Null means the task yielded. Each return path below releases the lock taken just
            // above.
            if (state == null) {
                updateLock.releaseLock();
                return;
            }

            long localVersion = getHeaderVersion();
            // version check
            if (!delayed && localVersion >= targetVersion) {
                Logger2.info(TAG, "ab has updated, " +
                        "localVersion: " + localVersion + " compareVer: " + targetVersion
                );
                taskQueue.release(this);
                if (localVersion == targetVersion) {
                    ReportUtils.reportAbTitanUpdate(localVersion, targetVersion);
                }
                updateLock.releaseLock();
                return;
            }

            if (fromTitan) {
                Logger2.info(TAG, "isFromTitan: " + Foundation.instance().appTools().processName());
                ReportUtils.reportAbTitanUpdate(localVersion, targetVersion);
            }

            // The header version is read again here, when the request is built.
            final QuickCall quickCall = HttpHelper.buildAbTestCall(uid, uidSupplier, getHeaderVersion(), dispatcher);
            // Fails if canYieldTo cleared the state after run read it. The call is then never
            // enqueued and only the lock is released.
            if (compareAndSet(state, quickCall)) {
                final long start = SystemClock.elapsedRealtime();
                // Time from task creation to request start, including any scheduled delay.
                final long durTime = start - startTime;
                UpdateReporter.reportUpdateStart(true, source, durTime, false, "");
                quickCall.enqueue(new QuickCall.QuickCallback<ABEntity>() {
                    @Override
                    public void onResponse(HttpQuickResponse<ABEntity> response) {
                        long requestTime = SystemClock.elapsedRealtime() - start;
                        ABEntity abEntity = response.getBody();
                        if (response.isSuccessful() && abEntity != null) {
                            UpdateReporter.reportUpdateSuccess(true, source, requestTime, false);
                            Logger2.info(TAG, "Get AB entity: version: %s", abEntity.abVer);
                            applyEntity(abEntity, durTime, startTime, requestTime, start);
                        } else {
                            Map<String, String> map = new HashMap<>();
                            map.put("response_is_success", "" + response.isSuccessful());
                            ConfigErrorReporter.report(ConfigErrorCode.UpdateExceptionError.errorCode, "ab unexpected response", map);
                            Logger2.error(TAG, "Unexpected response: %s, body: %s", response.getRawResponse(), response.getMessage());
                            UpdateReporter.reportUpdateFail(true, source, response.getMessage(), "request_error");
                        }
                        // Released in both outcomes and after applyEntity returns, so the data is
                        // applied while the file lock is still held.
                        taskQueue.release(AbWorkerTask.this);
                        updateLock.releaseLock();
                    }

                    @Override
                    public void onFailure(IOException e) {
                        Logger2.warn(TAG, "Get AB failed. " + e.getMessage(), e);
                        ConfigErrorReporter.report(ConfigErrorCode.UpdateExceptionError.errorCode, "ab request failed");
                        taskQueue.release(AbWorkerTask.this);
                        updateLock.releaseLock();
                        UpdateReporter.reportUpdateFail(true, source, e.getMessage(), "request_error");
                    }
                });
            } else {
                updateLock.releaseLock();
            }
        }

        /**
         * Returns without storing anything for an older version, null items, an empty digest or a
         * type other than 0 or 1. Otherwise it writes the items, stores the uid, version and
         * digest, and then broadcasts.
         */
        private void applyEntity(ABEntity abEntity, final long durTime, long startTime, long requestTime, long newStartTime) {
            long localVer = getHeaderVersion();
            long newFinTime = SystemClock.elapsedRealtime();
            // version check
            if (abEntity.abVer < localVer) {
                Logger2.warn(TAG, "setResult local version is larger");
                reportVersionError(localVer, abEntity.abVer, "local version is larger");
                return;
            }
            Set<String> taskChangeKeys = new HashSet<>();
            if (abEntity.items == null) {
                Logger2.info(TAG, "setResult entity items is null");
                return;
            }

            try {
                Gson gson = Foundation.instance().resourceSupplier().safeGson().get();
                Map<String, String> copy = new HashMap<>(abEntity.items.size());
                Map<String, String> result = new HashMap<>();
                Set<String> backupKeys = new HashSet<>();
                Type type = new TypeToken<ABItem>() {
                }.getType();
                Logger2.warn(TAG, "digest: " + abEntity.digest);
                if (TextUtils.isEmpty(abEntity.digest)) {
                    Logger2.warn(TAG, "setResult invalid digest");
                    reportVersionError(localVer, abEntity.abVer, "setResult invalid digest");
                    return;
                }
                // The type_invalid flag is stored on each validated response, set to true here and
                // cleared to false below.
                if (abEntity.type != 0 && abEntity.type != 1) { //0 is old 1 is new
                    ConfigInitializer.getProvider().putBoolean("type_invalid", true);
                    Logger2.warn(TAG, "setResult invalid type");
                    reportVersionError(localVer, abEntity.abVer, "setResult invalid type");
                    return;
                }
                ConfigInitializer.getProvider().putBoolean("type_invalid", false);

                // Read once, before the items are written, so every item is compared against the
                // same preset version.
                boolean isNewer = hasNewerRemoteVersion();
                for (ABItem abItem : abEntity.items) {
                    if (abItem != null && !TextUtils.isEmpty(abItem.key)) {
                        result.put(abItem.key, abItem.toString());
                        // In type 1 responses, items with updateFlag 1 are passed as key names
                        // only; all other items are passed as serialized JSON.
                        if (abEntity.type == 1 && abItem.updateFlag == 1) {
                            backupKeys.add(abItem.key);
                        } else {
                            copy.put(abItem.key, gson.toJson(abItem, type));
                        }
                        // When the preset is newer, changed keys are derived here: every key for
                        // type 1, and only items that isItemChanged reports otherwise.
                        if (isNewer && (abEntity.type == 1 || isItemChanged(abItem))) {
                            taskChangeKeys.add(abItem.key);
                        }
                    }
                }
                Pair<?, Set<String>> ret = dispatcher.getDataStore()
                        .handleMigrateResponse(true, copy, backupKeys, abEntity.type == 1, isNewer);
                // When the preset is not newer, the data store's own result decides which keys
                // changed.
                if (!isNewer) {
                    taskChangeKeys = (Set) ret.second;
                }
                ConfigUtils.printUpdatedConfigs(TAG, result, String.valueOf(abEntity.abVer));
                Logger2.warn(TAG, "mmkv: " + ret.first);
            } catch (Exception e) {
                // An exception skips the rest of the block, but the version, uid and digest below
                // are still stored and broadcast.
                Logger2.warn(TAG, "setResult exception", e);
            }

            // getHeaderVersion still returns the previously stored version here, because the new
            // one is written below.
            if (abEntity.abVer > localAbVersion) {
                localAbVersion = abEntity.abVer;
                notifyVersionChange(getHeaderVersion(), abEntity.abVer);
            }

            ConfigInitializer.getProvider().putString("abworker_data_uid", uid);
            ConfigInitializer.getProvider().putString("abworker_ab_header_ver", Long.toString(abEntity.abVer));
            // Reads the just-written version back to detect a failed save.
            checkVersion(Long.toString(abEntity.abVer));
            ConfigInitializer.getProvider().putString("ab_digest", abEntity.digest);
            dispatcher.getDataStoreB().putString(ConfigUtils.getUpgradedKey(), String.valueOf(Boolean.TRUE));

            UpdateToDate.forType("ab").setUpToDate(true);
            dispatcher.getDispatcher().sendConsumerBroadcast(new GlobalVersionConsumer(String.valueOf(abEntity.abVer), 1));
            dispatcher.getDispatcher().sendConsumerBroadcast(new ABConsumer());
            // update key change
            Logger2.info(TAG, "ab key size：" + taskChangeKeys.size());
            List<String> taskChangeKeyList = new ArrayList<>(taskChangeKeys);
            // Reported before dispatch, with the old and new versions and the summed key length.
            reportChangedKeys(taskChangeKeys.size(), localVer, abEntity.abVer, ConfigUtils.sumStringLengths(taskChangeKeyList), true);
            dispatchChangedKeys(taskChangeKeyList);
            // Cleared only after a successful apply; every early return leaves it unchanged.
            ConfigInitializer.getProvider().putBoolean("ab_update_flag", false);

            UpdateReporter.reportSaveSuccess(true, durTime, newStartTime, startTime, requestTime, newFinTime, localVer, abEntity.abVer, abEntity.type == 1, source, false);
            Logger2.info(TAG, "AB Updated. dataUid: %s; curUid: %s; abVer: %s",
                    ConfigInitializer.getProvider().getString("abworker_data_uid", "null"),
                    getCurrentUid(), ConfigInitializer.getProvider().getString("abworker_ab_header_ver", "null"));
        }

    }
}
