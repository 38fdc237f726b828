/*
 * Keeps locally stored A/B experiment data in step with a remote experiment service by queueing
 * NewABTask objects in an ExclusiveHolder. Tasks come from loadAbConfig, from gateway version
 * heartbeats in onRemoteVersion and from login changes in onLoggingChanged. Heartbeat tasks and
 * load tasks that carry a version may first sleep a randomized delay, and a newer or immediate
 * task can cancel a pending one through canYieldTo. A running task sends a request, checks the
 * response, resolves digest values from a remote-config table and writes the keys to the key
 * store; only then is the version saved to data store B and broadcast. A failed apply is retried
 * once, and failed requests freeze their version for a growing window through FreezeVersion.
 */
package com.valdanor.pinduoduo.arch.config.internal.abexp;

import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Pair;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.valdanor.logger.Logger2;
import com.valdanor.pinduoduo.arch.config.RemoteConfig;
import com.valdanor.pinduoduo.arch.config.TripleCallback;
import com.valdanor.pinduoduo.arch.config.internal.ConfigDelegate;
import com.valdanor.pinduoduo.arch.config.internal.ConfigInitializer;
import com.valdanor.pinduoduo.arch.config.internal.StartupUtil;
import com.valdanor.pinduoduo.arch.config.internal.UpdateManager;
import com.valdanor.pinduoduo.arch.config.internal.dispatch.ExpAbKeyConsumer;
import com.valdanor.pinduoduo.arch.config.internal.dispatch.GlobalVersionConsumer;
import com.valdanor.pinduoduo.arch.config.internal.holder.LongValue;
import com.valdanor.pinduoduo.arch.config.internal.report.UpdateReporter;
import com.valdanor.pinduoduo.arch.config.internal.store.ExpCommonDataStore;
import com.valdanor.pinduoduo.arch.config.internal.util.ConfigValueSuppliers;
import com.valdanor.pinduoduo.arch.config.internal.util.ControlCenterHelper;
import com.valdanor.pinduoduo.arch.config.internal.util.ExclusiveHolder;
import com.valdanor.pinduoduo.arch.config.internal.util.FileLockHelper;
import com.valdanor.pinduoduo.arch.config.internal.util.GsonUtil;
import com.valdanor.pinduoduo.arch.config.internal.util.HttpHelper;
import com.valdanor.pinduoduo.arch.config.internal.util.ReportUtils;
import com.valdanor.pinduoduo.arch.config.internal.util.UpdateToDate;
import com.valdanor.pinduoduo.arch.config.mango.ConfigErrorReporter;
import com.valdanor.pinduoduo.arch.config.mango.error.ConfigErrorCode;
import com.valdanor.pinduoduo.arch.config.mango.gray.ConfigUtils;
import com.valdanor.pinduoduo.arch.quickcall.HttpQuickResponse;
import com.valdanor.pinduoduo.arch.quickcall.QuickCall;
import com.valdanor.pinduoduo.arch.foundation.Foundation;
import com.valdanor.pinduoduo.arch.foundation.function.Supplier;
import com.valdanor.pinduoduo.arch.foundation.util.Functions;
import com.valdanor.pinduoduo.arch.foundation.util.Objects;
import com.valdanor.pinduoduo.executor.ThreadBiz;
import com.valdanor.pinduoduo.executor.ThreadPoolManager;

import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

public class UidProvider {

    private static final String LOG_TAG = "RemoteConfig.ABExpWorker";
    private static final String MONICA_VERSION = "key_monica_version";
    private static final String MONICA_DATA_STORE_A_B_TEST = "ab_exp_worker_data_uid";
    private static final String EXP_AB_DIGEST = "exp_ab_digest";
    private static final String EXP_AB_UPDATE_FLAG = "ab_exp_update_flag";
    private static final String KEY_NEWAB_PROTOCOL_VERSION = "newab_protocol_version";
    private static final String EVENT_AB_CHANGE_KEY = "exp_ab_change_key";
    private static final String EXP_VALUE_DIGEST_CONFIG = "ab_center.exp_value_digest_config";
    private static final String SWITCH_KEY_TITAN_UPDATE_EXP = "titan_update_exp_switch_5580";
    private static final String MONICA_MONITOR_KEY = ".monica_monitor_upgrade_test_monica_key";
    private static final String CONFIG_KEY_EXP_AB_UPDATE_DELAY_TIME = "config.exp_ab_update_delay_time";
    /**
     * Used when the config key is absent; it parses to main 900, sub-process random 1200 and
     * sub-process fixed 900 seconds, so DEFAULT_SUB_PROCESS_RANDOM_DELAY_TIME (1800) applies only
     * when a supplied map lacks that key or holds a value of zero or less.
     */
    private static final String CONFIG_KEY_EXP_AB_UPDATE_DELAY_TIME_DEFAULT =
            "{\"mainProcessDelayTime\":900,\"subProcessRandomDelayTime\":1200,\"subProcessFixedDelayTime\":900}";
    private static final String KEY_MAIN_PROCESS_DELAY_TIME = "mainProcessDelayTime";
    private static final String KEY_SUB_PROCESS_RANDOM_DELAY_TIME = "subProcessRandomDelayTime";
    private static final String KEY_SUB_PROCESS_FIXED_DELAY_TIME = "subProcessFixedDelayTime";
    private static final long DEFAULT_MAIN_PROCESS_DELAY_TIME = 900L;
    private static final long DEFAULT_SUB_PROCESS_RANDOM_DELAY_TIME = 1800L;
    private static final long DEFAULT_SUB_PROCESS_FIXED_DELAY_TIME = 900L;

    private final Supplier<String> uidSupplier;

    private final Supplier<UpdateManager> configSupplier;
    /**
     * Every NewABTask is handed to this holder by acquire and gives its slot back in releaseLock;
     * NewABTask implements its Claimant callbacks canYieldTo and onAcquired.
     */
    private final ExclusiveHolder taskQueue = new ExclusiveHolder();
    /**
     * Static, so each constructor call overwrites it, and currentVersion, refreshConfig and every
     * task use the components of the most recently constructed provider.
     */
    private static ConfigDelegate.ComponentProvider context;
    /**
     * Starts as a constant 300 and is replaced on a BS-pool thread by a supplier reading
     * ab_center.rate_limit_time; applyDelayTime uses it as the random window only when no delay
     * map can be parsed.
     */
    private Supplier<Long> ttlSupplier;
    private Supplier<Boolean> monicaMonitorSwitch;
    // 延迟拉取时间配置
    private Map<String, Long> delayTimeMap;
    /**
     * Guards getDelayTimeMap's one-time listener registration and its re-parse of the delay map.
     */
    private final Object lock = new Object();
    private boolean delayTimeLoaded = false;
    /**
     * Process-level lock named exp_ab_update: run() creates it only when the titan switch is on,
     * while releaseLock asks it to release on every call.
     */
    private FileLockHelper expAbUpdateTimer = new FileLockHelper("exp_ab_update");
    /**
     * Shared by all instances; once updateVersionCache flags it as changed, readVersion returns
     * its value instead of reading data store B.
     */
    private static LongValue versionCache = LongValue.getDefault();

    /**
     * Constant defaults are installed synchronously so that tasks built before the background load
     * still work, with a 300 s rate limit and the monitor switch off. The posted task then swaps
     * in suppliers that read remote config and also runs ConfigUtils.cleanup.
     */
    public UidProvider(ConfigDelegate.ComponentProvider context, Supplier<UpdateManager> updateManagerSupplier) {
        UidProvider.context = context;
        uidSupplier = ConfigValueSuppliers.primaryValue;
        configSupplier = updateManagerSupplier;
        // init config
        ttlSupplier = Functions.cache(new Supplier<Long>() {
            @Override
            public Long get() {
                return 300L;
            }
        });
        monicaMonitorSwitch = Functions.cache(new Supplier<Boolean>() {
            @Override
            public Boolean get() {
                return false;
            }
        });
        Runnable loadConfigTask = new Runnable() {
            @Override
            public void run() {
                ttlSupplier = Functions.cache(new Supplier<Long>() {
                    @Override
                    public Long get() {
                        return StartupUtil.parseNumber(RemoteConfig.getInstance().getStringOrDefault("ab_center.rate_limit_time", String.valueOf(300)));
                    }
                });
                monicaMonitorSwitch = Functions.cache(new Supplier<Boolean>() {
                    @Override
                    public Boolean get() {
                        return RemoteConfig.getInstance().getBoolean("ab_monica_monitor_upgrade_5060", false);
                    }
                });
                ConfigUtils.cleanup();
            }
        };
        ThreadPoolManager.getInstance().postGroupTask(ThreadBiz.BS, "ABExpWorker", loadConfigTask);
    }

    /**
     * Clears the value store; handleEntity does the same when the protocol version changes.
     */
    public void refreshConfig() {
        context.getValueStore().clear();
    }

    /**
     * Rejected, with an error report, when ConfigUtils.needMigrateOldData() is false. A non-null
     * version makes a delayed task whose delay follows applyDelayTime and whose run() stops early
     * if the stored version has already reached it. A null version gives an immediate task that
     * always sends a request. keys are passed through as changedKeys to the request builder.
     */
    public void loadAbConfig(final List<String> keys, final Long version, final String source) {
        if (!ConfigUtils.needMigrateOldData()) {
            Logger2.warn(LOG_TAG, "load should not update");
            ConfigErrorReporter.report(ConfigErrorCode.UpdateExceptionError.errorCode, "ab load not update");
            return;
        }
        //上报关键版本号
        UpdateReporter.reportPerceiveVersion(false, source);
        taskQueue.acquire(new NewABTask(version, keys, version != null, getProvideUid(), source));
    }

    /**
     * remoteConfig提供的uid
     */
    private String getProvideUid() {
        return RemoteConfig.getProvider().getUid();
    }

    /**
     * monica版本心跳
     * 如果有更新, 则更新, 所有key
     * 否则, 不处理
     */
    public void onRemoteVersion(long version) {
        if (version > currentVersion()) {
            UpdateReporter.reportPerceiveVersion(false, "gateway");
            final boolean isFrozen = freezeVersion.isFrozen(version);
            if (isFrozen) {
                Logger2.info(LOG_TAG, "monica version %d is Frozen due to fail too many times.", version);
                return;
            }
            Logger2.info(LOG_TAG, "Receive new monica version %s from gateway. submit NewABTask.", version);
            taskQueue.acquire(new NewABTask(version, null, true, getProvideUid(), "gateway"));
        } else {
            UpdateToDate.forType("exp").setUpToDate(true);
        }
    }

    /**
     * Builds an immediate task with no version, so run() never skips it on version grounds. An
     * empty uid is reported as onLogout and anything else as onLogin; the method is synchronized
     * on this provider.
     */
    public synchronized void onLoggingChanged(String uid) {
        Logger2.info(LOG_TAG, "onLoggingChanged uid: " + uid + " provideUid:" + RemoteConfig.getProvider().getUid());
        String source = TextUtils.isEmpty(uid) ? "onLogout" : "onLogin";
        UpdateReporter.reportPerceiveVersion(false, source);
        taskQueue.acquire(new NewABTask(uid, source));
    }

    /**
     * Returns 0 when nothing was ever saved. After updateVersionCache has found a saved version
     * that did not read back, the cached value is used instead of data store B for as long as the
     * cache stays flagged.
     */
    public static long readVersion(ConfigDelegate.ComponentProvider context) {
        if (versionCache.isChanged()) {
            long cacheVersion = versionCache.getValue();
            Logger2.info(LOG_TAG, "exp use cache version: %s", cacheVersion);
            return cacheVersion;
        }

        ExpCommonDataStore dataStore = context.getDataStoreB();
        return dataStore.getLong(MONICA_VERSION, 0L);
    }

    private long currentVersion() {
        return readVersion(context);
    }

    /**
     * Called only from handleEntity after the keys have been written; updateVersionCache then
     * checks that the value reads back.
     */
    private void saveVersion(final long version) {
        ExpCommonDataStore dataStore = context.getDataStoreB();
        dataStore.putLong(MONICA_VERSION, version);
    }

    /**
     * The AtomicReference value is the task's lifecycle: NewABTask.class once created but not yet
     * scheduled, then the ScheduledFuture from onAcquired, then the QuickCall from run(), and null
     * once canYieldTo has cancelled the task. Compare-and-set on these states lets cancellation
     * and scheduling race without a lock.
     */
    public class NewABTask extends AtomicReference<Object> implements ExclusiveHolder.Claimant, Runnable {
        private static final String TASK = "RemoteConfig#AbExpWorkStart";
        private Long publishVersion;
        private String uid;
        private List<String> changedKeys;
        /**
         * Seconds to wait before run(); stays 0 unless scheduleDelay finds that the version was
         * published recently.
         */
        private long sleepSec;
        /**
         * True for login tasks and for load tasks without a version; canYieldTo uses it to let
         * such tasks push delayed ones out.
         */
        private boolean immediate;
        private String source;
        /**
         * Monotonic creation time, used for the wait-before-request and save timing reports.
         */
        private long createdAtMs;
        //灰度时监控实体
        private ABExpTrackConfigs.ABExpItem monitorEntity;

        NewABTask(String uid, String source) {
            this(null, null, false, uid, source);
        }

        /**
         * isUpdate with a non-null publishVersion is the only path into applyDelayTime, so
         * publishVersion is never null when scheduleDelay unboxes it.
         */
        NewABTask(Long publishVersion, List<String> changedKeys, boolean isUpdate, String uid, String source) {
            super(NewABTask.class);
            this.publishVersion = publishVersion;
            this.uid = uid;
            this.changedKeys = changedKeys;
            this.sleepSec = 0;
            this.source = source;
            this.createdAtMs = SystemClock.elapsedRealtime();
            // 非monica更新（如Load、登录状态变化）立即执行
            this.immediate = !isUpdate;
            if (isUpdate && publishVersion != null) {
                //设置monica延迟更新（灰度厂）
                applyDelayTime();
            }
            if (monicaMonitorSwitch.get()) {
                this.monitorEntity = loadMonitorEntity();
            }
        }

        /**
         * 设置monica延迟更新时间
         */
        private void applyDelayTime() {
            Map<String, Long> delayTimeWayMap = getDelayTimeMap();
            // With no parseable map, the rate-limit value (300 s unless remote config sets
            // another) becomes a random window with no fixed part.
            if (delayTimeWayMap == null) {
                Logger2.warn(LOG_TAG, "setNewUpdateDelayTime delayTimeWayMap is null");
                scheduleDelay(ttlSupplier.get(), 0);
                return;
            }

            // Missing or non-positive values fall back to the defaults; for example, a configured
            // mainProcessDelayTime of -5 gives 900 in the main process.
            Long mainProcessDelayTime = delayTimeWayMap.get(KEY_MAIN_PROCESS_DELAY_TIME);
            if (mainProcessDelayTime == null) {
                mainProcessDelayTime = DEFAULT_MAIN_PROCESS_DELAY_TIME;
            }
            if (mainProcessDelayTime <= 0) {
                mainProcessDelayTime = DEFAULT_MAIN_PROCESS_DELAY_TIME;
            }
            // The main process uses only the main-process value, with no fixed delay.
            if (ConfigUtils.isMainProcess()) {
                scheduleDelay(mainProcessDelayTime, 0);
            } else {
                // Example with the default JSON: random 1200 and fixed 900, so a version published
                // 500 s ago (under 2100) sleeps between 900 and 2100 s.
                Long subProcessRandomDelayTime = delayTimeWayMap.get(KEY_SUB_PROCESS_RANDOM_DELAY_TIME);
                Long subProcessFixedDelayTime = delayTimeWayMap.get(KEY_SUB_PROCESS_FIXED_DELAY_TIME);
                if (subProcessRandomDelayTime == null) {
                    subProcessRandomDelayTime = DEFAULT_SUB_PROCESS_RANDOM_DELAY_TIME;
                }
                if (subProcessFixedDelayTime == null) {
                    subProcessFixedDelayTime = DEFAULT_SUB_PROCESS_FIXED_DELAY_TIME;
                }
                subProcessRandomDelayTime = subProcessRandomDelayTime > 0 ?
                        subProcessRandomDelayTime : DEFAULT_SUB_PROCESS_RANDOM_DELAY_TIME;
                subProcessFixedDelayTime = subProcessFixedDelayTime > 0 ?
                        subProcessFixedDelayTime : DEFAULT_SUB_PROCESS_FIXED_DELAY_TIME;
                scheduleDelay(subProcessRandomDelayTime, subProcessFixedDelayTime);
            }
            Logger2.info(LOG_TAG, "setDelayTime toSleep: " + sleepSec);
        }

        /**
         * publishVersion counts seconds from the offset below, so duration is how long ago the
         * version was published. Only while that is under fixedTime + timeLimit is sleepSec set to
         * fixedTime plus a uniform random share of timeLimit; an older version keeps sleepSec at 0
         * and runs at once. Example in the main process: timeLimit 900 and fixedTime 0 give a
         * sleep in [0, 900) for a version published 100 s ago, and no sleep for one published 1000
         * s ago.
         */
        private void scheduleDelay(long timeLimit, long fixedTime) {
            // 版本号为相对 1577808000 秒的偏移
            long publishSec = publishVersion + 1577808000L;
            long current = System.currentTimeMillis() / 1000;
            long duration = current - publishSec;

            long limitTime = fixedTime + timeLimit;
            if (duration < limitTime) {
                double rate = Math.random();
                sleepSec = (long) (rate * timeLimit) + fixedTime;
                Logger2.info(LOG_TAG, "create delayed NewABTask. toSleepSec: %d. publishSec: %s, limitTime: %s, fixedDelayTime: %s", sleepSec, publishSec, timeLimit, fixedTime);
            }
        }

        /**
         * Reads the entity stored under the app uid plus MONICA_MONITOR_KEY; returns null when the
         * supplier or its value is missing.
         */
        private ABExpTrackConfigs.ABExpItem loadMonitorEntity() {
            Supplier<ABExpTrackConfigs.AbExpEntity> entity = context.getKeyStore().getValueSupplier(RemoteConfig.getProvider().getAppInfo().uid + MONICA_MONITOR_KEY);
            if (entity != null && entity.get() != null) {
                return entity.get().item;
            }
            return null;
        }

        /**
         * 如果有新任务, 取消pre中的延时任务
         */
        @Override
        public boolean canYieldTo(ExclusiveHolder.Claimant preTask) {
            // Decides from the argument task whether this task stops. With gray enabled it yields
            // when the argument is null or immediate. Otherwise it yields when the argument is
            // null, or is immediate while this task is delayed, so two immediate tasks never
            // displace each other by this rule. Failing both, a larger positive version in the
            // argument also forces a yield, for example 120 against this task's 100. The null case
            // always yields, so the version branch never dereferences a null argument.
            boolean yield = false;
            NewABTask newABTask = (NewABTask) preTask;
            if (ControlCenterHelper.getControlCenter().isGrayEnabled()) {
                if (newABTask == null || newABTask.immediate) {
                    yield = true;
                }
            } else {
                if (newABTask == null || (newABTask.immediate && !immediate)) {
                    yield = true;
                }
            }
            if (yield) {
                Logger2.info(LOG_TAG, "cancel pre delay NewABTask due to nextTask is immediate");
            } else {
                // 版本号更大的任务入队后，取消现有的延时任务
                if (newABTask.publishVersion != null && this.publishVersion != null) {
                    if (newABTask.publishVersion > 0 && this.publishVersion > 0 && newABTask.publishVersion > this.publishVersion) {
                        yield = true;
                        Logger2.info(LOG_TAG, "cancel pre delay NewABTask due to nextTask has larger version %s, preVer: %s", newABTask.publishVersion, this.publishVersion);
                    }
                }
            }
            // Yielding swaps the state to null, which makes any later compare-and-set in
            // onAcquired or run() fail; a scheduled run is cancelled without interrupting it, and
            // an in-flight request is cancelled.
            if (yield) {
                Object lastTask = getAndSet(null);
                if (lastTask instanceof ScheduledFuture) {
                    ((ScheduledFuture) lastTask).cancel(false);
                } else if (lastTask instanceof QuickCall) {
                    ((QuickCall) lastTask).cancel();
                }
            }
            return yield;
        }

        @Override
        public void onAcquired(ExclusiveHolder holder) {
            // Schedules only while the task is still in the created state. The compare-and-set
            // from NewABTask.class to the future fails if canYieldTo nulled the state in between,
            // and the run just scheduled is then cancelled.
            if (get() == NewABTask.class) {
                Logger2.info(LOG_TAG, "enqueue Monica task. sleepSec: %d", sleepSec);
                Class klass = NewABTask.class;
                ScheduledFuture schedule = ThreadPoolManager.getInstance().scheduleGroupRunnable(ThreadBiz.BS,
                        TASK, this, sleepSec, TimeUnit.SECONDS);
                if (!compareAndSet(klass, schedule)) {
                    schedule.cancel(false);
                }
            }
        }

        @Override
        public void run() {
            // Busy-waits while the state is still NewABTask.class, which covers a run that fires
            // (for example with sleepSec 0) before onAcquired has stored the future; a null state
            // means the task was cancelled, and it exits.
            Object current;
            while ((current = get()) == NewABTask.class) ;
            if (current == null) return;

            //开启titan联合抽样后，添加进程锁
            boolean titanUpdateExpEnable = ControlCenterHelper.getControlCenter().isSwitchOn(SWITCH_KEY_TITAN_UPDATE_EXP);
            if (titanUpdateExpEnable) {
                expAbUpdateTimer.createProcessLock();
            }
            long curVer = currentVersion();
            // A versioned task whose version is already stored releases its slot without sending a
            // request; tasks without a version always continue.
            if (publishVersion != null && curVer >= publishVersion) {
                Logger2.warn(LOG_TAG, "update ab curVer: " + curVer + " newVer: " + publishVersion);
                releaseLock(titanUpdateExpEnable, null);
                return;
            }

            //上报 EXP 更新 event
            ReportUtils.reportExpTitanUpdate(curVer, publishVersion == null ? 0 : publishVersion);

            // The digest table's expVersion (0 when the table is missing or cannot be parsed) goes
            // into the request alongside curVer.
            AbExpSnapshot expValueDigestConfigInfo = getDigestConfig();
            long configVer = expValueDigestConfigInfo == null ? 0 : expValueDigestConfigInfo.expVersion;
            // Request from monica directly.
            QuickCall monicaCall = HttpHelper.buildExperimentCall(
                    uidSupplier, changedKeys, curVer, false, configVer, context);
            // Replacing the future with the call fails if the task was cancelled meanwhile, and
            // the slot is then released without a request. priorTimeMs, the wait from construction
            // to now, is passed in enqueueRequest's createdAtMs parameter.
            if (compareAndSet(current, monicaCall)) {
                Logger2.info(LOG_TAG, "start update Monica from remote");
                long requestNetworkTimeMs = SystemClock.elapsedRealtime();
                long priorTimeMs = requestNetworkTimeMs - createdAtMs;
                Logger2.info(LOG_TAG, "request network shouldExpConfigCheck is true");
                enqueueRequest(monicaCall, curVer, priorTimeMs, requestNetworkTimeMs, null, titanUpdateExpEnable, false, "");
            } else {
                releaseLock(titanUpdateExpEnable, null);
            }
        }

        /**
         * Null or negative versions are not recorded, so login tasks and load tasks without a
         * version never freeze anything.
         */
        private void recordFailure() {
            if (publishVersion == null || publishVersion < 0) {
                return;
            }
            freezeVersion.recordFailure(publishVersion);
        }

        /**
         * Returns (true, reason) when nothing more is to be done, including a stale version or an
         * empty digest, and (false, reason) when the entity could not be applied, which makes
         * enqueueRequest retry once. The version is saved only after every key has resolved and
         * saveToMmkv has returned; the protocol-version update above the loop is the only write
         * that can happen before a failure.
         */
        private Pair<Boolean, String> handleEntity(final MonicaEntity entity,
                                                   long priorTimeMs,
                                                   long createdAtMs,
                                                   long updateTimeMs,
                                                   long requestNetworkTimeMs,
                                                   boolean isRetry) {
            long curVer = currentVersion();
            long now = SystemClock.elapsedRealtime();


            // A version older than the stored one is reported as done, not as a failure, so no
            // retry follows.
            if (entity.version < currentVersion()) {
                return new Pair<>(true, "entity.version < curVer()");
            }
            Logger2.info(LOG_TAG, "digest: " + entity.digest);

            // An empty digest also counts as done but leaves the stored version and keys
            // untouched.
            if (TextUtils.isEmpty(entity.digest)) {
                return new Pair<>(true, "");
            }

            final ExpCommonDataStore dataStore = context.getDataStoreB();
            // A changed protocol marker is stored and the value store cleared before any keys are
            // written.
            if (entity.protocolVersion != null &&
                    !entity.protocolVersion.equals(dataStore.getString(KEY_NEWAB_PROTOCOL_VERSION, ""))) {
                dataStore.putString(KEY_NEWAB_PROTOCOL_VERSION, entity.protocolVersion);
                context.getValueStore().clear();
            }

            if (entity.keys == null) {
                entity.keys = new HashMap<>(0);
            }

            if (entity.params == null) {
                entity.params = new HashMap<>(0);
            }
            List<String> changedKeyAll = new ArrayList<>();
            try {
                /**
                 * 存储非删除以及param
                 */
                Map<String, String> nonDeleteMap = new HashMap<>(entity.keys.size() + entity.params.size());
                /**
                 * 存储删除上
                 */
                Set<String> deleteKeys = new HashSet<>();
                /**
                 * 埋点
                 */
                Map<String, String> keyAndItemMap = new HashMap<>();

                new TypeToken<ABExpTrackConfigs.AbExpEntity>() {
                }.getType();
                AbExpSnapshot expValueDigestInfo = null;
                // The digest table is fetched only when cfg_tag is set; without it, any item
                // carrying a valueDigest fails the whole entity with "config info is null".
                if (hasCfgTag(entity)) {
                    expValueDigestInfo = getDigestConfig();
                }

                // Entries with an empty key are skipped, and each other entry goes into deleteKeys
                // or nonDeleteMap; a null item throws inside the try, and the entity then ends as
                // "save keys exception".
                for (Map.Entry entry : entity.keys.entrySet()) {
                    if (entry == null || TextUtils.isEmpty((String) entry.getKey())) {
                        Logger2.warn(LOG_TAG, "setResult entry is null");
                        continue;
                    }
                    String key = (String) entry.getKey();
                    ABExpTrackConfigs.ABExpItem abExpItem = (ABExpTrackConfigs.ABExpItem) entry.getValue();
                    if (abExpItem.delete) {
                        keyAndItemMap.put(key, abExpItem.toString());
                        deleteKeys.add(key);
                        continue;
                    }
                    // Digest items carry no value of their own. exposeType 1 looks in encryptedKvs
                    // and any other type in kvs, first by key and then by valueDigest, and the
                    // table's expVersion must equal entity.version. For example, key k with
                    // valueDigest d and exposeType 0 takes kvs[k][d], and a missing kvs[k] fails
                    // the entity.
                    if (!TextUtils.isEmpty(abExpItem.valueDigest)) {
                        if (expValueDigestInfo == null) {
                            Logger2.warn(LOG_TAG, "setResult expValueDigestConfigInfo is expValueDigestConfigInfo" + expValueDigestInfo);
                            return new Pair<>(false, "config info is null");
                        }
                        if (abExpItem.exposeType != 1 && expValueDigestInfo.kvs == null) {
                            return new Pair<>(false, "digestInfoMap info is null");
                        }
                        // 如果加密 encryptedDigestInfoMap为空
                        if (abExpItem.exposeType == 1 && expValueDigestInfo.encryptedKvs == null) {
                            return new Pair<>(false, "encryptedDigestInfoMap info is null");
                        }

                        if (expValueDigestInfo.expVersion != entity.version) {
                            return new Pair<>(false, "configVersion not equal");
                        }
                        // 根据valueDigest在配置表中获取到value
                        Map<String, String> digestInfo = null;
                        if (abExpItem.exposeType == 1) {
                            digestInfo = expValueDigestInfo.encryptedKvs.get(key);
                        } else {
                            digestInfo = expValueDigestInfo.kvs.get(key);
                        }
                        if (digestInfo == null) {
                            Logger2.warn(LOG_TAG, "setResult digestInfo is null");
                            return new Pair<>(false, "digestInfo is null");
                        }
                        // If the key's table has no entry for valueDigest, the item's value is set
                        // to null.
                        abExpItem.value = digestInfo.get(abExpItem.valueDigest);
                        keyAndItemMap.put(key, abExpItem.toString());
                        nonDeleteMap.put(key, GsonUtil.toJson(ABExpTrackConfigs.AbExpEntity.of(abExpItem)));
                    } else {
                        keyAndItemMap.put(key, abExpItem.toString());
                        nonDeleteMap.put(key, GsonUtil.toJson(ABExpTrackConfigs.AbExpEntity.of(abExpItem)));
                    }
                }
                // Applies inserts and deletes in one call and fills changedKeyAll with the keys
                // the store reports as changed.
                saveToMmkv(nonDeleteMap, deleteKeys, entity, changedKeyAll);

                // Track
                ConfigUtils.printUpdatedConfigs(LOG_TAG, keyAndItemMap, String.valueOf(entity.version));
            } catch (Exception e) {
                Logger2.warn(LOG_TAG, "setResult save keys exception: " + e.getMessage(), e);
                return new Pair<>(false, "save keys exception");
            }
            // Execution reaches here only after a completed save, so the version advances only
            // then.
            Logger2.info(LOG_TAG, "Monica version upgrade to %s", entity.version);
            // updateVersionCache reads the version back right after this write, before the uid,
            // the digest and the broadcasts are handled.
            saveVersion(entity.version);

            updateVersionCache(entity.version);

            Logger2.info(LOG_TAG, "onLoggingChanged uid: " + uid + " provideUid1111111:" + RemoteConfig.getProvider().getUid());

            // The uid stored here is what getStoredUid returns; the digest is kept under
            // EXP_AB_DIGEST.
            ConfigInitializer.getProvider().putString(MONICA_DATA_STORE_A_B_TEST, uid);
            ConfigInitializer.getProvider().putString(EXP_AB_DIGEST, entity.digest);
            UpdateToDate.forType("exp").setUpToDate(true);

            context.getDispatcher().sendConsumerBroadcast(new GlobalVersionConsumer("" + entity.version, 3));

            reportKeyChange(changedKeyAll, curVer, entity);

            configSupplier.get().updateAllLocalProperties(UpdateManager.ResourceType.MONICA);

            ConfigInitializer.getProvider().putBoolean(EXP_AB_UPDATE_FLAG, false);

            // 成功
            UpdateReporter.reportSaveSuccess(false, priorTimeMs, requestNetworkTimeMs, createdAtMs, updateTimeMs, now,
                    curVer, entity.version, entity.diffTag, source, isRetry);
            reportMonitorChange();
            Logger2.info(LOG_TAG, "onLoggingChanged uid: " + uid + " provideUid:" + RemoteConfig.getProvider().getUid());
            return new Pair<>(true, "success");
        }

        /**
         * If the cache is already flagged, it just takes the new version. Otherwise the stored
         * version is read back: a match leaves the cache off, while a mismatch flags it with value
         * 0 and reports the error, so readVersion returns 0 until the next successful save sets
         * the cache. Example: saving 120 but reading 100 back makes later tasks see 0.
         */
        private void updateVersionCache(long monicaVersion) {
            if (versionCache.isChanged()) {
                versionCache.setValue(monicaVersion);
                return;
            }
            long curVer = currentVersion();
            if (curVer == monicaVersion) {
                return;
            }
            versionCache.setChanged(true);
            versionCache.setValue(0L);
            ConfigErrorReporter.reportVersionSaveError("expVerError", String.valueOf(monicaVersion), String.valueOf(curVer));
        }

        /**
         * changedKeys is the list that saveToMmkv filled; is_switch_open is always reported as
         * true because switchOpen is a constant here.
         */
        private void reportKeyChange(List<String> changedKeys, long curVer, MonicaEntity entity) {
            boolean switchOpen = true;
            Logger2.info(LOG_TAG, "exp ab Key size: " + changedKeys.size());
            long keyLength = ConfigUtils.sumStringLengths(changedKeys);
            reportChangeEvent(changedKeys.size(), curVer, entity.version, keyLength, switchOpen);
            context.getDispatcher().sendConsumerBroadcast(new ExpAbKeyConsumer(changedKeys));
        }

        /**
         * The tags and counts are sent straight away as event 10675.
         */
        private void reportChangeEvent(int size, long curVer, long newVer, long keyLength, boolean isUpdate) {
            Map<String, String> eventTags = new HashMap<>();
            eventTags.put("type", EVENT_AB_CHANGE_KEY);
            eventTags.put("is_switch_open", String.valueOf(isUpdate));
            Map<String, Long> extraParams = new HashMap<>();
            extraParams.put("ab_change_key_size", (long) size);
            extraParams.put("exp_ab_old_version", curVer);
            extraParams.put("exp_ab_new_version", newVer);
            extraParams.put("key_data_size", keyLength);
            ReportUtils.reportImmediately(10675L, eventTags, null, extraParams);
        }

        /**
         * The single retry after handleEntity returned false: the call is built with its boolean
         * flag set and a digest version of 0, and enqueueRequest runs with isRetry true, so this
         * response ends the chain whatever its result. pairFirst carries handleEntity's failure
         * reason.
         */
        private void requestWithLock(long curVer, long createdAtMs, long requestNetworkTimeMs,
                                     Pair<FileChannel, FileLock> fileLockPair, final boolean titanUpdateExpEnable, String pairFirst) {
            // Request from monica directly.
            QuickCall monicaCall = HttpHelper.buildExperimentCall(
                    uidSupplier, changedKeys, curVer, true, 0, context);
            enqueueRequest(monicaCall, curVer, createdAtMs, requestNetworkTimeMs, fileLockPair, titanUpdateExpEnable, true, pairFirst);
        }

        /**
         * Every exit path ends in releaseLock except the single hand-off to requestWithLock. A bad
         * status or empty body records a failure for FreezeVersion, while a usable body resets
         * FreezeVersion before handleEntity, so a version that parses but fails to apply is not
         * frozen.
         */
        private void enqueueRequest(QuickCall monicaCall, final long curVer,
                                    final long createdAtMs, final long requestNetworkTimeMs,
                                    final Pair<FileChannel, FileLock> fileLockPair, final boolean titanUpdateExpEnable,
                                    final boolean isRetry, final String failLockProcessName) {
            UpdateReporter.reportUpdateStart(false, source, createdAtMs, isRetry, failLockProcessName);
            monicaCall.enqueue(new QuickCall.QuickCallback<MonicaEntity>() {
                @Override
                public void onResponse(HttpQuickResponse<MonicaEntity> response) {
                    long time = SystemClock.elapsedRealtime() - requestNetworkTimeMs;
                    MonicaEntity monicaEntity = response.getBody();
                    if (!response.isSuccessful() || monicaEntity == null) {
                        Logger2.warn(LOG_TAG, "Unexpected response: %s, body: %s, is retry %s", response.getStatus(), response.getBodyText(), isRetry);
                        recordFailure();
                        final String body = response.getBodyText();
                        UpdateReporter.reportUpdateFail(false, source, body, "request_error");
                        releaseLock(titanUpdateExpEnable, fileLockPair);
                        return;
                    }
                    UpdateReporter.reportUpdateSuccess(false, source, time, isRetry);

                    Logger2.info(LOG_TAG, "is retry %s, Get Monica entity: version: %s", isRetry, monicaEntity.version);

                    freezeVersion.reset();
                    // createdAtMs here holds run()'s priorTimeMs and becomes handleEntity's
                    // priorTimeMs; the task's own creation time is passed separately.
                    Pair<Boolean, String> pair = handleEntity(monicaEntity, createdAtMs, NewABTask.this.createdAtMs, time, requestNetworkTimeMs, isRetry);
                    // A retry or a successful apply releases the slot; only a failed apply on the
                    // first attempt goes on to the retry.
                    if (isRetry || pair.first) {
                        releaseLock(titanUpdateExpEnable, fileLockPair);
                        return;
                    }
                    //更新失败时强制重试一次
                    requestWithLock(curVer, createdAtMs, requestNetworkTimeMs, fileLockPair, titanUpdateExpEnable, pair.second);
                }

                @Override
                public void onFailure(IOException e) {
                    Logger2.warn(LOG_TAG, "Get NewAB failed. " + e.getMessage() + " isRetry: " + isRetry, e);
                    recordFailure();
                    releaseLock(titanUpdateExpEnable, fileLockPair);
                }
            });
        }

        /**
         * Gives the taskQueue slot back first and then the expAbUpdateTimer lock, whose release
         * result is only logged.
         */
        private void releaseLock(boolean titanUpdateExpEnable, Pair<FileChannel, FileLock> fileLockPair) {
            taskQueue.release(this);
            Logger2.info(LOG_TAG, "release lock isSuccess: " + expAbUpdateTimer.releaseLock());
        }

        private boolean hasCfgTag(MonicaEntity monicaEntity) {
            return monicaEntity.cfgTag;
        }

        /**
         * Parses the JSON held at ab_center.exp_value_digest_config into an AbExpSnapshot; an
         * empty string or a null parse result yields null.
         */
        private AbExpSnapshot getDigestConfig() {
            String configDigestInfoStr = RemoteConfig.getInstance().getStringOrDefault(EXP_VALUE_DIGEST_CONFIG, "");
            if (TextUtils.isEmpty(configDigestInfoStr)) {
                Logger2.warn(LOG_TAG, "getExpValueByConfig configDigestInfoStr is empty");
                // 如果配置表中没有取到数据
                return null;
            }
            // 从配置中拿到该digest的配置
            AbExpSnapshot expValueDigestConfigInfo = GsonUtil.fromJson(configDigestInfoStr, AbExpSnapshot.class);
            if (expValueDigestConfigInfo == null) {
                Logger2.warn(LOG_TAG, "getExpValueByConfig expValueDigestConfigInfo is null");
                return null;
            }
            return expValueDigestConfigInfo;
        }

        /**
         * handleMigrateResponse returns a raw Pair: its second element is cast to a Collection of
         * changed keys, and its first is only logged.
         */
        private void saveToMmkv(Map<String, String> nonDeleteMap, Set<String> deleteKeys, MonicaEntity monicaEntity, List<String> changedKeyAll) {
            Pair mmkvChange = context.getKeyStore().handleMigrateResponse(false, nonDeleteMap, deleteKeys,
                    monicaEntity.diffTag, true);
            changedKeyAll.addAll((Collection) mmkvChange.second);
            Logger2.warn(LOG_TAG, "exp ab mmkv: " + mmkvChange.first);
        }


        /**
         * 上报ABTrack信息（监控key）
         */
        private void reportMonitorChange() {
            // Compares the monitor item's JSON from construction with its JSON now. An absent item
            // counts as an empty string, so a key appearing or disappearing also counts as a
            // change and is reported as event 10145.
            if (!monicaMonitorSwitch.get()) {
                return;
            }
            final Gson gson = Foundation.instance().resourceSupplier().safeGson().get();
            String oldStr = monitorEntity != null ? gson.toJson(monitorEntity) : "";
            ABExpTrackConfigs.ABExpItem cur = loadMonitorEntity();
            String curStr = cur != null ? gson.toJson(cur) : "";
            if (!Objects.equals(oldStr, curStr)) {
                Logger2.info(LOG_TAG, "Test monica monitor key changes from %s to %s", oldStr, curStr);
                Map<String, String> tags = new HashMap<>(4);
                tags.put("key", RemoteConfig.getProvider().getAppInfo().uid + MONICA_MONITOR_KEY);
                tags.put("value", curStr);
                tags.put("new_sdk", String.valueOf(true));
                tags.put("time", String.valueOf(System.currentTimeMillis()));
                tags.put("resource_type", "monica");
                RemoteConfig.getProvider().reportEvent(10145L, null, tags, null);
            }
        }

    }

    /**
     * Response body read by Gson, with the SerializedName values as the wire names. keys and
     * params may arrive null, and handleEntity replaces each with an empty map.
     */
    private static class MonicaEntity {
        @SerializedName(value = "ks")
        private Map<String, ABExpTrackConfigs.ABExpItem> keys;

        @SerializedName(value = "ps")
        private Map<String, Map<String, List<String>>> params;

        @SerializedName(value = "exp_ver")
        private long version;
        @SerializedName(value = "diff_tag")
        private boolean diffTag;
        // config digest
        @SerializedName(value = "digest")
        private String digest;
        // Config digest field
        @SerializedName(value = "cfg_tag")
        private boolean cfgTag;

        // protocol version
        @SerializedName(value = "p")
        private String protocolVersion;

    }

    /**
     * 更新失败的版本按失败次数冻结一段时间
     */
    private final FreezeVersion freezeVersion = new FreezeVersion();

    /**
     * Tracks one failing version at a time; a failure on a different version starts the count
     * again at 1.
     */
    private static class FreezeVersion {

        /**
         * Indexed by the failure count, capped at the last entry. Since the first failure sets the
         * count to 1, the windows run 25, 125, 625 and 1800 s, then 3125 s from the fifth failure
         * on.
         */
        private static final int[] FREEZE_SECONDS = {5, 25, 125, 625, 1800, 3125};

        long frozenVersion;
        long frozenTime;
        final AtomicInteger failCount = new AtomicInteger(0);

        /**
         * With adjust_exp_failed_retry_time_switch on (its default), only the recorded version can
         * be frozen, for the table window measured from the last failure; the local frozenTime is
         * in seconds, while this.frozenTime is a millisecond timestamp. With the switch off, the
         * version freezes only after 3 failures, for 900,000 ms (15 minutes), and the state is
         * reset once that has passed.
         */
        boolean isFrozen(long version) {
            // 新的节流策略
            boolean isValid = RemoteConfig.getInstance().getBoolean("adjust_exp_failed_retry_time_switch", true);
            if (isValid) {
                if (version != frozenVersion) {
                    return false;
                }
                int frozenIndex = Math.min(failCount.get(), FREEZE_SECONDS.length - 1);
                int frozenTime = FREEZE_SECONDS[frozenIndex];
                if (System.currentTimeMillis() - this.frozenTime < frozenTime * 1000L) {
                    Logger2.debug(LOG_TAG, "isFrozen frozenTime: " + frozenTime);
                    return true;
                }
                Logger2.info(LOG_TAG, "isFrozen false");
                return false;
            } else {
                if (version == frozenVersion && failCount.get() >= 3) {
                    if (System.currentTimeMillis() - this.frozenTime < 900_000) {
                        // Still frozen within 15 minutes of the last failure.
                        return true;
                    }
                    reset();
                }
                return false;

            }
        }

        void reset() {
            frozenVersion = 0;
            frozenTime = 0;
            failCount.set(0);
        }

        /**
         * If the last failure is more than 3,600,000 ms (one hour) old, the state is reset and
         * this failure is not counted, so the next one starts a fresh count. Otherwise the same
         * version increments the count and a new version replaces it with a count of 1; the
         * timestamp is renewed in both cases.
         */
        void recordFailure(long version) {
            if (version < 0) {
                return;
            }
            if (frozenTime > 0 && System.currentTimeMillis() - frozenTime > 3600_000L) {
                Logger2.info(LOG_TAG, "Reset Monica FreezeVer up to half hour. " + this.toString());
                reset();
                return;
            }
            if (frozenVersion == version) {
                failCount.incrementAndGet();
            } else {
                frozenVersion = version;
                failCount.set(1);
            }
            frozenTime = System.currentTimeMillis();
            Logger2.debug(LOG_TAG, "Freeze Monica version due to upgrade fail. " + this.toString());
        }

        @Override
        public String toString() {
            return "FreezeVer{" +
                    "version='" + frozenVersion + '\'' +
                    ", count=" + failCount +
                    ", time=" + frozenTime +
                    '}';
        }
    }


    /**
     * Returns the uid that handleEntity stored after its last successful save, or null if none was
     * stored.
     */
    public static String getStoredUid() {
        return ConfigInitializer.getProvider().getString(MONICA_DATA_STORE_A_B_TEST, null);
    }


    /**
     * The fast path returns an already parsed map without locking. Under the lock, the config
     * listener is registered once, guarded by delayTimeLoaded, and the map is parsed again from
     * the current config; the listener's callback parses it again too. If parsing gives null, each
     * later call takes the lock and parses again without registering again.
     */
    private Map<String, Long> getDelayTimeMap() {
        if (delayTimeMap != null) {
            return delayTimeMap;
        }
        synchronized (lock) {
            if (!delayTimeLoaded) {
                RemoteConfig.fetchBoolean(CONFIG_KEY_EXP_AB_UPDATE_DELAY_TIME, false, new TripleCallback() {
                    @Override
                    public void onResult(String key, String prev, String cur) {
                        Logger2.info(LOG_TAG, "getDelayTimeMap update key: " + key + " cur: " + cur);
                        delayTimeMap = parseDelayTimeMap();
                    }
                });

                delayTimeLoaded = true;
            }
            // Load value.
            delayTimeMap = parseDelayTimeMap();

            Logger2.info(LOG_TAG, "getDelayTimeMap  updateDelayTimeMap: " + delayTimeMap);

        }
        return delayTimeMap;
    }

    /**
     * An absent key yields the default JSON, while an empty string gives null, which
     * applyDelayTime meets by falling back to the rate limit. Gson reads the values as Long, keyed
     * by the KEY_* names.
     */
    private Map<String, Long> parseDelayTimeMap() {
        String delayWayConfig = ControlCenterHelper.getControlCenter().getStringOr(CONFIG_KEY_EXP_AB_UPDATE_DELAY_TIME, CONFIG_KEY_EXP_AB_UPDATE_DELAY_TIME_DEFAULT);
        if (TextUtils.isEmpty(delayWayConfig)) {
            Logger2.warn(LOG_TAG, "setNewUpdateDelayTime delayWayConfig is empty");
            return null;
        }
        return GsonUtil.fromJson(delayWayConfig, new TypeToken<Map<String, Long>>() {
        }.getType());
    }
}
