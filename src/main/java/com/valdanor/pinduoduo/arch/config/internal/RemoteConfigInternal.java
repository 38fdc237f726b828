/*
 * Serves remote config strings, AB booleans and experiment values by layering an optional debugger
 * override, key tracking, cost sampling and get-value reporting over lookups in
 * RemoteConfigManager and the ConfigDelegate's component stores. Experiment reads cache the
 * matched tag in the value store, and joinExpTags later turns cached tags into a comma-separated
 * list for tracking payloads. Reading an experiment item can start a background task that checks
 * the track configs, rate-limits by hour buckets and a per-day persisted cache, and then reports
 * the ab_tag either at once or after a random delay. Report state lives in the persisted
 * expReportCache and in the in-memory firstReported and delayReported maps, keyed by experiment
 * key, by tag or both, and compatibility mode chooses which of the two is consulted. clearCache,
 * syncConfig and startPolling, and stopPolling through clearCache, do nothing unless the delegate
 * is a ContextTrigger.
 */
package com.valdanor.pinduoduo.arch.config.internal;

import android.os.SystemClock;
import android.text.TextUtils;

import com.valdanor.logger.Logger2;
import com.valdanor.pinduoduo.arch.config.ConfigListener;
import com.valdanor.pinduoduo.arch.config.GatewayHeaders;
import com.valdanor.pinduoduo.arch.config.RemoteConfig;
import com.valdanor.pinduoduo.arch.config.TripleCallback;
import com.valdanor.pinduoduo.arch.config.debugger.AbDebugger;
import com.valdanor.pinduoduo.arch.config.debugger.ConfigDebugger;
import com.valdanor.pinduoduo.arch.config.debugger.MonikaDebugger;
import com.valdanor.pinduoduo.arch.config.internal.abtest.ABWorker;
import com.valdanor.pinduoduo.arch.config.internal.abexp.ABExpTrackConfigs;
import com.valdanor.pinduoduo.arch.config.internal.abexp.AbExpTrackConfig;
import com.valdanor.pinduoduo.arch.config.internal.abexp.AbExpTrackModel;
import com.valdanor.pinduoduo.arch.config.internal.abexp.ExpCache;
import com.valdanor.pinduoduo.arch.config.internal.abexp.IndexedName;
import com.valdanor.pinduoduo.arch.config.internal.abexp.UidProvider;
import com.valdanor.pinduoduo.arch.config.internal.report.ConfigGetReporter;
import com.valdanor.pinduoduo.arch.config.internal.trigger.ContextTrigger;
import com.valdanor.pinduoduo.arch.config.internal.util.ControlCenterHelper;
import com.valdanor.pinduoduo.arch.config.internal.util.ReportUtils;
import com.valdanor.pinduoduo.arch.config.internal.util.UpdateToDate;
import com.valdanor.pinduoduo.arch.config.mango.ConfigStore;
import com.valdanor.pinduoduo.arch.config.mango.RemoteConfigManager;
import com.valdanor.pinduoduo.arch.config.mango.gray.ConfigUtils;
import com.valdanor.pinduoduo.arch.config.mango.gray.CoreCostMonitor;
import com.valdanor.pinduoduo.arch.foundation.function.Supplier;
import com.valdanor.pinduoduo.executor.HandlerBuilder;
import com.valdanor.pinduoduo.executor.TaskRunnable;
import com.valdanor.pinduoduo.executor.ThreadBiz;
import com.valdanor.pinduoduo.executor.ThreadPoolManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class RemoteConfigInternal extends RemoteConfig {
    /**
     * Caps cost samples in the main process: five samples are sent, then one flush happens and
     * sampling stops.
     */
    private static final int TRACK_REPORT_MIN_INTERVAL = 5;
    /**
     * Backs per-key listener registration and removal and global listeners for the listener-based
     * boolean calls.
     */
    private final ListenerManager abDelegate;
    /**
     * Last options passed to applyOptions; it stays null until then and keeps its value when null
     * is passed.
     */
    private RemoteConfig.Options configListener;
    /**
     * Source of gateway headers and of the component stores (boolean suppliers, key store, value
     * store, type store, data store) that most lookups go through.
     */
    private final ConfigDelegate configStore;
    /**
     * Counts cost samples taken in getBoolean and also serves as the lock for that sampling block,
     * so the check, the increment and the flush happen together.
     */
    private final AtomicInteger reportCounter = new AtomicInteger(0);
    /**
     * The three debuggers are created only in debug mode; otherwise they stay null and their
     * override checks are skipped.
     */
    private ConfigDebugger configDebugger;
    private AbDebugger abDebugger;
    private MonikaDebugger monikaDebugger;
    private final Map<String, Long> lastReportTimes = new ConcurrentHashMap<>();
    /**
     * Persisted store holding the last report time per experiment key and per tag, plus the
     * exp_tag_report_day and exp_tag_report_uid entries; shouldReportTrack wipes all of it when
     * the day changes.
     */
    private final Supplier<ConfigStore> expReportCache = RemoteConfig.getProvider().createStoreSupplier("exp_tag_report_time", true);
    /**
     * These three maps record the keys read by getStringOrDefault, getBoolean and getStringOr
     * while remote is enabled; they act as sets, because each value is an empty string.
     */
    private final Map<String, String> configTrackValues = new ConcurrentHashMap<>();
    private final Map<String, String> abTrackValues = new ConcurrentHashMap<>();
    private final Map<String, String> monikaTrackValues = new ConcurrentHashMap<>();

    /**
     * Source of the Gaussian draw that spreads delayed reports.
     */
    private final Random random = new Random();
    /**
     * True once a delayed or late report has gone out for a key or tag in the current frequency
     * bucket; shouldReportTrack resets it to false when a new bucket starts.
     */
    private final Map<String, Boolean> delayReported = new ConcurrentHashMap<>();
    /**
     * Set true by shouldReportTrack when no prior report time exists, so expTriggerRandomReport
     * sends that report at once and then sets the flag back to false.
     */
    private final Map<String, Boolean> firstReported = new ConcurrentHashMap<>();

    RemoteConfigInternal(ListenerManager abDelegate, ConfigDelegate configDelegate) {
        this.abDelegate = abDelegate;
        this.configStore = configDelegate;

        // Debugger setup time is measured and reported as debug_init, but only in debug mode.
        long start = System.currentTimeMillis();
        if (RemoteConfig.isDebugMode()) {
            configDebugger = new ConfigDebugger();
            abDebugger = new AbDebugger();
            monikaDebugger = new MonikaDebugger();
            ReportUtils.reportCostTime("debug_init",
                    System.currentTimeMillis() - start);
        }

    }

    @Override
    public void applyOptions(RemoteConfig.Options configuration) {
        // A null options object is rejected and the previous options stay in place.
        if (configuration == null) {
            Logger2.warn("RemoteConfig.RemoteConfigInternal", "configuration not allow null");
            return;
        }

        this.configListener = configuration;
    }

    @Override
    public RemoteConfig.Options getOptions() {
        return this.configListener;
    }

    @Override
    public GatewayHeaders getGatewayHeaders() {
        return this.configStore.getConfig();
    }

    @Override
    public boolean getBooleanWithListener(String key, boolean defaultValue, TripleCallback listener) {
        return abDelegate.registerListener(key, defaultValue, listener);
    }

    @Override
    public boolean fetchBooleanWithListener(String key, TripleCallback listener) {
        // Removes the listener for key through the listener manager and returns the manager's
        // result.
        return abDelegate.unregisterListener(key, listener);
    }

    @Override
    public void registerListener(ConfigListener listener) {
        abDelegate.addGlobalListener(listener);
    }

    @Override
    public boolean hasFlag(int flag) {
        // Flag 2 checks config freshness, 1 checks ab and 3 checks exp; any other value gives
        // false.
        if (flag == 2) {
            return UpdateToDate.forType("config").isUpToDate();
        }
        if (flag == 1) {
            return UpdateToDate.forType("ab").isUpToDate();
        }

        if (flag == 3) {
            return UpdateToDate.forType("exp").isUpToDate();
        }

        return false;
    }

    @Override
    public String getStringOrDefault(String key, String defaultValue) {
        // config debug
        ConfigDebugger debugger = configDebugger;
        if (debugger != null && debugger.isEnabledFor(key)) {
            String value = configDebugger.getConfigValue(key);
            if (!TextUtils.isEmpty(value)) {
                Logger2.info("RemoteConfig.RemoteConfigInternal", "ConfigDebugger Intercept key %s with value: %s", key, value);
                return value;
            }
        }
        // The key is tracked before the lookup, so keys that fall back to the default are recorded
        // too.
        if (configTrackValues != null && this.isRemoteEnabled()) {
            configTrackValues.put(key, "");
        }
        // Elapsed time and thread CPU time are captured before the read, so CoreCostMonitor can
        // record both costs for this key.
        long startTime = SystemClock.elapsedRealtime();
        long startCpuTimeMs = SystemClock.currentThreadTimeMillis();
        String value = RemoteConfigManager.getInstance().getString(key, defaultValue);
        CoreCostMonitor.getInstance().recordReadConfig(startTime, startCpuTimeMs, true, key);
        return value;
    }

    @Override
    public boolean getBoolean(String key, boolean defaultValue) {
        // An empty or null key returns the default without tracking, sampling or reporting.
        if (TextUtils.isEmpty(key)) return defaultValue;

        // ab debug
        if (abDebugger != null && abDebugger.isEnabledFor(key)) {
            Boolean value = abDebugger.getAbValue(key);
            if (value != null) {
                Logger2.info("RemoteConfig.RemoteConfigInternal", "AbDebugger Intercept key %s with value: %s", key, value);
                return value;
            }
        }
        if (abTrackValues!=null && this.isRemoteEnabled()) {
            abTrackValues.put(key,"");
        }
        long start = System.currentTimeMillis();
        long startCpuTimeMs = SystemClock.currentThreadTimeMillis();
        // With no supplier the default passes through unreported. A supplier giving null reports
        // the default with the third argument true, while a non-null value replaces the default
        // and is reported with it false.
        Supplier<Boolean> supplier = configStore.getComponents().getBooleanSupplier(key);
        if (supplier != null) {
            Boolean state = supplier.get();

            if (state != null) {
                defaultValue = state;
                ConfigGetReporter.getLocalInstance().reportGetValue(key, String.valueOf(defaultValue), false,false);
            } else {
                ConfigGetReporter.getLocalInstance().reportGetValue(key, String.valueOf(defaultValue), true,false);
            }
        }
        // Cost sampling happens only in the main process.
        if (ConfigUtils.isMainProcess()) {
            synchronized (reportCounter) {
                // This cast requires the components object to be a ContextTrigger. During a full
                // update every read is sampled under index -2 without touching the counter.
                if (((ContextTrigger)configStore.getComponents()).isFullUpdate()) {
                    ReportUtils.addCostTimeReport("ab-interface-contain-preset", key, System.currentTimeMillis() - start, -2, SystemClock.currentThreadTimeMillis() - startCpuTimeMs);
                }
                else if(reportCounter.get() < TRACK_REPORT_MIN_INTERVAL) {
                    ReportUtils.addCostTimeReport("ab-interface", key, System.currentTimeMillis() - start, reportCounter.incrementAndGet(), SystemClock.currentThreadTimeMillis() - startCpuTimeMs);
                }

                // For example, the fifth read samples with index 5, then in the same call raises
                // the counter to 6 and flushes the buffered samples; after that neither counter
                // check passes again.
                if (reportCounter.get() == TRACK_REPORT_MIN_INTERVAL) {
                    reportCounter.incrementAndGet();
                    ReportUtils.flushCostTimeReports();
                }
            }
        }
        return defaultValue;
    }

    @Override
    public String getString(String key) {
        // A non-empty newab_protocol_version is required; without it the result is null even after
        // the keys are resolved.
        String protocol_version = configStore.getComponents().getDataStoreB().getString("newab_protocol_version","");
        List<String> keys = null;
        Supplier<ABExpTrackConfigs.AbExpEntity> supplier = configStore.getComponents().getKeyStore().getValueSupplier(key);
        if (supplier !=null) {
            ABExpTrackConfigs.AbExpEntity entity = supplier.get();
            if (entity!=null && entity!=null) {
                // Only kind 2 entities supply the list of keys whose tags are joined; other kinds
                // leave keys null, which makes joinExpTags return null.
                if (entity.kind == 2) {
                    keys = entity.keys;
                }
            }
        }
        if (TextUtils.isEmpty(protocol_version)) {
            return null;
        }
        return joinExpTags(keys);
    }

    @Override
    public String getStringOr(String key, String defaultValue) {

        if (TextUtils.isEmpty(key)) {
            Logger2.warn("RemoteConfig.RemoteConfigInternal", "getExpValue is empty");
            return defaultValue;
        }

        // The Monika debugger override applies only when it yields a non-empty value.
        if (monikaDebugger != null && monikaDebugger.isEnabledFor(key)) {
            String value = monikaDebugger.getMonikaValue(key);
            if (!TextUtils.isEmpty(value)) {
                Logger2.info("RemoteConfig.RemoteConfigInternal", "MonikaDebugger Intercept key %s with value: %s", key, value);
                return value;
            }
        }

        if (monikaTrackValues != null && this.isRemoteEnabled()) {
            monikaTrackValues.put(key,"");
        }

        // A missing item is cached with an empty tag and the default is returned and reported; the
        // cached entry stops joinExpTags from falling back to the key store for this key.
        ABExpTrackConfigs.ABExpItem item =  configStore.getComponents().getStore(key);

        if (item == null) {
            configStore.getComponents().getValueStore().put( new ExpCache.CacheEntry(key,"",true));
            ConfigGetReporter.getBuildinInstance().reportGetValue(key,defaultValue,true, false);
            return defaultValue;
        }
        // The matched tag is cached for joinExpTags before the strategy checks run.
        configStore.getComponents().getValueStore().put( new ExpCache.CacheEntry(key,item.tag,false));

        String value = getRealValue(item);

        // Auto tracking is decided before the null check, so for strategies other than 1 a tracked
        // read can still return the default when item.value is null.
        if (shouldTriggerAutoTrack(key, item)) {
            autoTriggerReport(key, item);
        }
        if (value == null) {
            ConfigGetReporter.getBuildinInstance().reportGetValue(key,defaultValue,true, false);
            return defaultValue;
        }

        ConfigGetReporter.getBuildinInstance().reportGetValue(key,value,false, false);
        return value;
    }

    /**
     * Strategy 1 items are tied to a user: the value comes back only when the current uid equals
     * the stored uid, so a null current uid gets null and the caller uses the default. Other
     * strategies return the stored value.
     */
    private String getRealValue(ABExpTrackConfigs.ABExpItem item) {
        String ret;
        if (item.strategy == 1) {
            String cur = RemoteConfig.getProvider().getUid();
            Logger2.info("RemoteConfig.RemoteConfigInternal", "getRealValue cur: " + cur + " dataUid: " + UidProvider.getStoredUid());
            if (cur != null && cur.equals(UidProvider.getStoredUid())) {
                ret = item.value;
            } else {
                ret = null;
            }
        } else {
            ret = item.value;
        }
        return ret;
    }

    /**
     * Strategy 2 suppresses tracking when the provider's shouldTrigger returns true, and strategy
     * 1 suppresses it on a uid mismatch, the same test as in getRealValue; any other strategy
     * tracks.
     */
    private boolean shouldTriggerAutoTrack(String key, ABExpTrackConfigs.ABExpItem match) {
        boolean ret = true;
        if (match.strategy == 2) {
            if (getProvider().shouldTrigger(key, new IndexedName(match.strategy, match.tag))) {
                ret = false;
            }
        } else if (match.strategy == 1) {
            String cur = RemoteConfig.getProvider().getUid();
            Logger2.info("RemoteConfig.RemoteConfigInternal", "shouldTriggerAutoTrack cur: " + cur + " dataUid: " + UidProvider.getStoredUid());
            if (cur == null || !cur.equals(UidProvider.getStoredUid())) {
                ret = false;
            }
        }
        return ret;
    }

    @Override
    public boolean getBooleanOr(String key, boolean defaultValue) {
        if (TextUtils.isEmpty(key)) return defaultValue;

        // 灰度能力关闭,仍然保持原来的逻辑
        if (!getBoolean("ab_get_gray_value", true)) {
            return getBoolean(key, defaultValue);
        }

        // The experiment value is tried first, and an empty or missing tag falls back to the plain
        // AB lookup.
        String tag = getStringOr(key, null);
        if (TextUtils.isEmpty(tag)) {
            return getBoolean(key, defaultValue);
        }

        // Only true or false in any letter case is accepted, so TRUE gives true, while 1 or yes
        // returns the default without falling back to getBoolean.
        if (!tag.equalsIgnoreCase(String.valueOf(Boolean.TRUE))
                && !tag.equalsIgnoreCase(String.valueOf(Boolean.FALSE))) {
            return defaultValue;
        }

        return Boolean.parseBoolean(tag);
    }

    private void autoTriggerReport(final String key, final ABExpTrackConfigs.ABExpItem item) {
        // Nothing is reported for a null key or an empty tag.
        if (key == null) {
            Logger2.warn("RemoteConfig.RemoteConfigInternal", "autoTriggerReport key is null");
            return;
        }

        if (TextUtils.isEmpty(item.tag)) {
            return;
        }

        // The work runs in the background. resetReportUid runs first so a uid change is recorded
        // before reportExpTrack checks frequency, and abTriggerReport runs only when
        // reportExpTrack returns true.
        TaskRunnable runnable = new TaskRunnable() {
            @Override
            public void run() {
                boolean compatibilityMode = ControlCenterHelper.getControlCenter().isCompatibilityMode();
                RemoteConfigInternal.this.resetReportUid(key, item, compatibilityMode);
                if (!RemoteConfigInternal.this.reportExpTrack(key, item.tag, false, compatibilityMode)) return;

                RemoteConfigInternal.this.abTriggerReport(key, item.tag, false);
            }
        };

        // The executor flag only picks the background runner; both runners post under the same
        // task name.
        if (!ControlCenterHelper.getControlCenter().isNewExecutorEnabled()) {
            ThreadPoolManager.getInstance().postWorkTask(ThreadBiz.BS, "RemoteConfig#autoTriggerReport", runnable);
        } else {
            HandlerBuilder.createBackgroundWrapper(ThreadBiz.BS).postTask("RemoteConfig#autoTriggerReport", runnable);
        }
    }

    private void resetReportUid(String key, ABExpTrackConfigs.ABExpItem item, boolean compatibilityMode) {

        // Only strategy 1 items, with exp reporting enabled and a non-empty current uid, touch the
        // stored report uid.
        if (item.strategy != 1) return;
        if (!ControlCenterHelper.getControlCenter().isExpReportEnabled()) return;

        String currentUid = RemoteConfig.getProvider().getUid();

        if (TextUtils.isEmpty(currentUid)) return;

        // On the first run the uid is stored; when the uid differs, the entry for key (or for the
        // tag in compatibility mode) is read and then the new uid is stored.
        String reportUid = this.expReportCache.get().getStringOr("exp_tag_report_uid", "");
        if (TextUtils.isEmpty(reportUid)) {
            Logger2.info("RemoteConfig.RemoteConfigInternal", "last report uid is empty");
            this.expReportCache.get().putString("exp_tag_report_uid", currentUid);
        } else if (!reportUid.equals(currentUid)) {
            Logger2.info("RemoteConfig.RemoteConfigInternal", "current uid is not equal to last report uid");
            if (!compatibilityMode) {
                this.expReportCache.get().getString(key);
            } else {
                this.expReportCache.get().getString(item.tag);
            }
            this.expReportCache.get().putString("exp_tag_report_uid", currentUid);
        }
    }

    /**
     * Sends a track map holding only ab_tag; key and isManual go only to the log.
     */
    private void abTriggerReport(String key, String tag, boolean isManual) {

        Logger2.info("RemoteConfig.RemoteConfigInternal", "abTriggerReport key: " + key + " tag: " + tag + " isManual: " + isManual);
        Map<String, String> reportMap = new HashMap<>();
        reportMap.put("ab_tag", tag);
        getProvider().reportTrack(reportMap);
    }

    /**
     * Decides when to send the ab_tag report for a key that passed shouldReportTrack: at once for
     * the first report of the day, when there is no strategy list, when no strategy matches or its
     * delay is zero, or when the minute is past the delay window; otherwise after a random delay.
     */
    private void expTriggerRandomReport(final String key, final String tag, final boolean isManual, List<AbExpTrackConfig.ReportStrategy> expTriggerRandomReportInfoList, final boolean compatibilityMode) {
        final long currentTime = System.currentTimeMillis();
        Logger2.info("RemoteConfig.RemoteConfigInternal", "currentTime is " + currentTime);

        // Compatibility mode keys the first-report flag and the stored time by tag; otherwise they
        // are keyed by key.
        if (!compatibilityMode) {
            if (Boolean.TRUE.equals(firstReported.get(key))) {
                Logger2.info("RemoteConfig.RemoteConfigInternal", "first report current day, report immediately");
                abTriggerReport(key, tag, isManual);
                expReportCache.get().putLong(key, currentTime);
                firstReported.put(key, false);
                return;
            }
        } else {
            if (Boolean.TRUE.equals(firstReported.get(tag))) {
                Logger2.info("RemoteConfig.RemoteConfigInternal", "first report current day, report immediately");
                abTriggerReport(key, tag, isManual);
                expReportCache.get().putLong(tag, currentTime);
                firstReported.put(tag, false);
                return;
            }
        }

        // Gives the hour of day after shifting the UTC hour count by 8; for example, 10 hours past
        // UTC midnight gives 18.
        int currentHourTime = (int) (((currentTime / (3600 * 1000) + 8) % 24));

        int delayTimeInfo = 0;
        // Without strategies the report goes out now and the time is stored under both key and
        // tag.
        if (expTriggerRandomReportInfoList == null) {
            Logger2.info("RemoteConfig.RemoteConfigInternal", "expTriggerRandomReportInfoList is null");
            abTriggerReport(key, tag, isManual);
            expReportCache.get().putLong(key, currentTime);
            expReportCache.get().putLong(tag, currentTime);
            return;
        }
        Logger2.info("RemoteConfig.RemoteConfigInternal", "reportStrategyList is: " + expTriggerRandomReportInfoList.toString());
        // The first non-null strategy whose vids contain the tag and whose times contain the
        // current hour sets the delay, which is used as minutes below; the tag must parse as an
        // int, otherwise parseInt throws.
        for (AbExpTrackConfig.ReportStrategy reportStrategy : expTriggerRandomReportInfoList) {
            if (reportStrategy == null) continue;
            Logger2.info("RemoteConfig.RemoteConfigInternal", "tag is: " + tag + ", currentHourTime is: " + currentHourTime);
            if (ConfigUtils.containsInt(reportStrategy.getVids(), Integer.parseInt(tag)) &&
                    ConfigUtils.containsInt(reportStrategy.getTimes(), currentHourTime)) {

                delayTimeInfo = reportStrategy.getDelay();
                Logger2.info("RemoteConfig.RemoteConfigInternal", "vid: " + tag + ", currentHourTime: " + currentHourTime + ", delayTime: " + delayTimeInfo);
                break;
            }
        }


        // A zero or negative delay, which includes the case where no strategy matched, reports
        // now.
        if (delayTimeInfo <= 0) {
            Logger2.info("RemoteConfig.RemoteConfigInternal", "report exp tag immediately");
            abTriggerReport(key, tag, isManual);
            expReportCache.get().putLong(key, currentTime);
            expReportCache.get().putLong(tag, currentTime);
            return;
        }

        // Skips the rest if this bucket's delayed or late report has already gone out.
        if (hasDelayReport(key, tag, compatibilityMode)) return;

        // A half-normal draw divided by 3, so it is usually below 1.
        final double rawDelayTime = Math.abs(random.nextGaussian()) / 3.0D;
        // Minute within the hour, counted from 1 to 60.
        int currentMinuteTime = ((int) ((currentTime / 60000) % 60)) + 1;

        // The delay in seconds shrinks as the minute grows and is capped at the full window. For
        // example, with delay 10, minute 4 (so currentMinuteTime is 5) and a draw of 0.3, the
        // result is 0.3/5*10*60 = 36 seconds, below the 600 cap.
        int actualDelaySecTime = (int) Math.min((rawDelayTime / currentMinuteTime) * delayTimeInfo * 60, delayTimeInfo * 60);

        // Once past the window, for example at minute 15 with delay 10, the report goes out now
        // and is marked as sent for both key and tag.
        if (currentMinuteTime > delayTimeInfo) {
            Logger2.info("RemoteConfig.RemoteConfigInternal", "currentMinuteTime larger than delayTime, report tag immediately");
            abTriggerReport(key, tag, isManual);
            delayReported.put(key, true);
            delayReported.put(tag, true);
            expReportCache.get().putLong(key, currentTime);
            expReportCache.get().putLong(tag, currentTime);
            return;
        }

        Logger2.info("RemoteConfig.RemoteConfigInternal", "delay report exp tag, actualDelaySecTime is: " + actualDelaySecTime);

        // The scheduled task checks the flag again inside a lock on delayReported, so among tasks
        // scheduled for the same key or tag in one bucket, only the first to run reports.
        ThreadPoolManager.getInstance().scheduleGroupRunnable(ThreadBiz.BS, "RemoteConfig#autoTriggerRandomReport",
                new Runnable() {
                    @Override
                    public void run() {

                        if (RemoteConfigInternal.this.hasDelayReport(key,tag,compatibilityMode)) return;

                        synchronized (delayReported) {

                            if (RemoteConfigInternal.this.hasDelayReport(key,tag,compatibilityMode)) return;
                            delayReported.put(key, true);
                            delayReported.put(tag, true);
                        }

                        abTriggerReport(key, tag, isManual);
                        expReportCache.get().putLong(key, System.currentTimeMillis());
                        expReportCache.get().putLong(tag, System.currentTimeMillis());
                    }
                }, actualDelaySecTime, TimeUnit.SECONDS);
    }

    /**
     * Compatibility mode checks the flag stored under tag; otherwise it checks the one stored
     * under key.
     */
    private boolean hasDelayReport(String key, String tag, boolean compatibilityMode) {
        if (!compatibilityMode) {
            if (Boolean.TRUE.equals(delayReported.get(key))) {
                Logger2.info("RemoteConfig.RemoteConfigInternal", "has delay report");
                return true;
            }
        } else {
            if (Boolean.TRUE.equals(delayReported.get(tag))) {
                Logger2.info("RemoteConfig.RemoteConfigInternal", "has delay report");
                return true;
            }
        }
        return false;
    }

    /**
     * Scans the track configs for the first entry whose key matches and which passes the frequency
     * gate, then hands its strategies to expTriggerRandomReport; a null config list ends the scan.
     */
    public boolean reportExpTrack(String sctKey, String vid, boolean isManual, boolean compatibilityMode) {
        List<AbExpTrackConfig> abExpTrackConfigs = configStore.getComponents().getTypeStore().getTrackConfigs();
        if (abExpTrackConfigs == null) return false;

        for (AbExpTrackConfig abExpTrackConfigModel : abExpTrackConfigs) {
            if (abExpTrackConfigModel == null) continue;

            if (TextUtils.equals(sctKey, abExpTrackConfigModel.getKey())) {
                // Automatic calls need trackType 1 and manual calls need manualTrack 1; entries
                // failing that are skipped.
                if ((isManual || abExpTrackConfigModel.getTrackType() != 1)
                        && (!isManual || abExpTrackConfigModel.getManualTrack() != 1))
                    continue;

                if (shouldReportTrack(sctKey, abExpTrackConfigModel, vid, compatibilityMode)) {
                    Logger2.info("RemoteConfig.RemoteConfigInternal", "abExpTrackConfigModel is: " + abExpTrackConfigModel.toString());
                    expTriggerRandomReport(sctKey, vid, isManual, abExpTrackConfigModel.getReportStrategies(), compatibilityMode);
                    Logger2.info("RemoteConfig.RemoteConfigInternal", "finish report tag");
                    break;
                }
            }
        }
        return false;
    }

    /**
     * Frequency is a count of hours: 0 allows every read, and otherwise reports go out at most
     * once per bucket of that many hours.
     */
    private boolean shouldReportTrack(String key, AbExpTrackConfig abExpTrackConfigModel, String tag, boolean compatibilityMode) {
        int frequency = abExpTrackConfigModel.getFrequency();
        if (frequency == 0) return true;

        long currentTimeMs = System.currentTimeMillis();
        String savedReportDay = this.expReportCache.get().getStringOr("exp_tag_report_day", "");
        Logger2.info("RemoteConfig.RemoteConfigInternal", "dayOfReportTime is " + savedReportDay);

        String currentDay = this.getCurrentDay();

        Logger2.info("RemoteConfig.RemoteConfigInternal", "currentDay is " + currentDay);

        // A change of day, including the first call when no day was stored, clears every entry in
        // the report cache (report times and the stored uid included) and then records today.
        if (savedReportDay != null && !savedReportDay.equals(currentDay)) {
            // 跨天后清空上报记录
            this.expReportCache.get().clear();
            this.expReportCache.get().putString("exp_tag_report_day", currentDay);
        }

        long lastReportTime;
        if (!compatibilityMode) {
            lastReportTime = this.expReportCache.get().getLong(key, 0L);
        } else {
            lastReportTime = this.expReportCache.get().getLong(tag, 0L);
        }
        Logger2.info("RemoteConfig.RemoteConfigInternal", "lastReportTime is " + lastReportTime);

        // No stored time means this is the first report of the day, so both flags are set and
        // expTriggerRandomReport sends it at once.
        if (lastReportTime == 0) {
            Logger2.warn("RemoteConfig.RemoteConfigInternal", "shouldTrack last report time is null");
            firstReported.put(key, true);
            firstReported.put(tag, true);
            return true;
        }
        // Compares hour buckets shifted by 8. For example, with frequency 24, a last report at
        // shifted hour 470 and now at 482, 470/24 = 19 and 482/24 = 20 differ, so it reports and
        // clears the delay flags for key and tag.
        boolean b = (lastReportTime / (3600 * 1000) + 8) / frequency != (currentTimeMs / (3600 * 1000)+8) / frequency;
        if (b) {
            Logger2.info("RemoteConfig.RemoteConfigInternal", "report key: " + key);
            delayReported.put(key, false);
            delayReported.put(tag, false);
        }
        return b;
    }

    /**
     * Returns year_month_day with a 1-based month and no padding, the form stored as
     * exp_tag_report_day.
     */
    private String getCurrentDay() {
        Calendar calendar = Calendar.getInstance();
        if (calendar == null) return "";
        return calendar.get(Calendar.YEAR) + "_" + (calendar.get(Calendar.MONTH) + 1) + "_" + calendar.get(Calendar.DAY_OF_MONTH);
    }


    /**
     * For each key, a cached entry whose enabled flag is false and whose group is non-empty
     * contributes its group; a key with no cached entry falls back to the key store item's tag;
     * any other cached entry adds nothing. Tags are joined with commas, so a and b give a,b, and
     * no tags give null.
     */
    public String joinExpTags(List<String> keys) {
        StringBuilder tags = new StringBuilder();
        if (keys != null && keys.size() > 0) {
            for (String key : keys) {
                ExpCache.CacheEntry cache = configStore.getComponents().getValueStore().get(key);
                ABExpTrackConfigs.ABExpItem item = null;
                Supplier<ABExpTrackConfigs.AbExpEntity> supplier = configStore.getComponents().getKeyStore().getValueSupplier(key);
                if (supplier!=null && supplier.get()!=null){
                    item = supplier.get().item;
                }
                if (cache != null && !cache.enabled && !TextUtils.isEmpty(cache.group)) {
                    tags.append(cache.group).append(",");
                } else if( cache==null && item!=null && !TextUtils.isEmpty(item.tag)) {
                    tags.append(item.tag).append(",");
                }
            }
        }

        // Drops the trailing comma.
        if (tags.length() > 0) {
            return tags.toString().substring(0, tags.length() - 1);
        }
        return null;
    }

    @Override
    public String getStringFromParams(Map<String, String> abExpTrackData) {
        if (abExpTrackData == null) {
            Logger2.warn("RemoteConfig.RemoteConfigInternal", "getExpTagForTrack abExpTrackData is null");
            return "";
        }
        try {
            List<String> tagKeys = matchTrackTags(abExpTrackData);
            if (tagKeys == null) return "";

            String tags = joinExpTags(tagKeys);
            Logger2.info("RemoteConfig.RemoteConfigInternal", "getExpTagForTrack tags :" + tags + " abExpTrackModel: " + abExpTrackData.toString());
            return tags;
        } catch (Exception e) {
            Logger2.warn("RemoteConfig.RemoteConfigInternal", "getExpTagForTrack exception", e);
            return "";
        }

    }

    /**
     * Collects the key of each config that has at least one match log whose page_el_sn, page_sn,
     * op and sub_op all pass matchesIgnoreNull against the data; the break adds each config's key
     * at most once.
     */
    private List<String> matchTrackTags(Map<String,String> data) {
        List<AbExpTrackConfig> abExpTrackConfigs = configStore.getComponents().getTypeStore().getTrackConfigs();
        if (abExpTrackConfigs == null || abExpTrackConfigs.isEmpty()) {
            Logger2.warn("RemoteConfig.RemoteConfigInternal", "getExpTagForTrack abExpTrackConfigModels is empty");
            return null;
        }
        List<String> tagKeys = new ArrayList<>();
        for (AbExpTrackConfig abExpTrackConfigModel : abExpTrackConfigs) {
            if (abExpTrackConfigModel == null) continue;
            List<AbExpTrackModel> abExpTrackModels = abExpTrackConfigModel.getMatchLogList();
            if (abExpTrackModels == null || abExpTrackModels.isEmpty()) {
                continue;
            }
            for (AbExpTrackModel abExpTrackModel : abExpTrackModels) {
                if (abExpTrackModel == null) continue;
                if (ConfigUtils.matchesIgnoreNull(data.get("page_el_sn"), abExpTrackModel.getPageElSn())
                        && ConfigUtils.matchesIgnoreNull(data.get("page_sn"), abExpTrackModel.getPageSn())
                        && ConfigUtils.matchesIgnoreNull(data.get("op"), abExpTrackModel.getOp())
                        && ConfigUtils.matchesIgnoreNull(data.get("sub_op"), abExpTrackModel.getSubOp())) {
                    tagKeys.add(abExpTrackConfigModel.getKey());
                    break;
                }
            }
        }
        return tagKeys;
    }

    @Override
    public void clearKey(String key) {
        // Hands the key to the config delegate's putString.
        this.configStore.putString(key);
    }

    @Override
    public void clearCache() {
        if (this.configStore instanceof ContextTrigger) {
            ((ContextTrigger)this.configStore).updateAbManual();
        }
    }

    @Override
    public void syncConfig() {
        if (this.configStore instanceof ContextTrigger) {
            ((ContextTrigger)this.configStore).updateExpManual(null, null, "other");
        }
    }

    @Override
    public void startPolling() {
        // Starting polling runs one manual config update tagged checkTimerQuery.
        if (this.configStore instanceof ContextTrigger) {
            ((ContextTrigger)this.configStore).updateConfigManual("checkTimerQuery");
        }
    }

    @Override
    public void stopPolling() {
        // Stopping polling runs the same manual ab update as clearCache.
        this.clearCache();
    }

    @Override
    public String getVersion() {
        return RemoteConfigManager.getInstance().getVersion();
    }

    @Override
    public long getUpdateInterval() {
        return ABWorker.getHeaderVersion();
    }

    @Override
    public long getLastSyncTime() {
        // Read from key_monica_version in data store B, with 0 when absent.
        return configStore.getComponents().getDataStoreB().getLong("key_monica_version", 0L);
    }

}
