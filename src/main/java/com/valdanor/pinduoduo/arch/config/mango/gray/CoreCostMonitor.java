/*
 * Collects startup timing samples in the main process, gated by a remote boolean flag that is read
 * once and cached. recordReadConfig turns each of the first ten config reads into a DiffMaps
 * record in a shared list, adding a one-time SDK init record on the first read. After the tenth
 * read it queues one delayed task that reports every collected record and clears the list.
 * recordGatewayCost skips that buffer and reports at once, but only for one call in every hundred.
 */
package com.valdanor.pinduoduo.arch.config.mango.gray;

import android.os.SystemClock;
import android.text.TextUtils;

import com.valdanor.logger.Logger2;
import com.valdanor.pinduoduo.arch.config.RemoteConfig;
import com.valdanor.pinduoduo.arch.config.mango.model.DiffMaps;
import com.valdanor.pinduoduo.executor.ThreadBiz;
import com.valdanor.pinduoduo.executor.ThreadPoolManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class CoreCostMonitor {
    private static final String TAG = "RemoteConfig.CoreCostMonitor";

    private static int initType = -1;
    /**
     * Fixed when the class loads: outside the main process the monitor records nothing.
     */
    private static final boolean enabled = ConfigUtils.isMainProcess();
    /**
     * Pending records; addCostRecord fills the list and the scheduled report task empties it.
     */
    private static List<DiffMaps> diffMaps = new ArrayList<>();
    private static volatile CoreCostMonitor instance = null;
    /**
     * Stays -1 until setSdkInitCost is called, and reportSdkInitCost adds a record only when the
     * value is positive.
     */
    private static long sdkInitCost = -1;

    /**
     * Null until the first isMonitorDisabled call reads the remote flag; after that the cached
     * value is reused, so later flag changes do not reach this instance.
     */
    private Boolean abCache = null;
    /**
     * Starts at 1, so the readCount passed along is the 1-based index of the read, and only reads
     * 1 to 10 are recorded.
     */
    private final AtomicInteger readCounter = new AtomicInteger(1);
    private final AtomicBoolean sdkInitReported = new AtomicBoolean(false);
    private final AtomicInteger gatewayCounter = new AtomicInteger(0);


    public static CoreCostMonitor getInstance() {
        if (instance == null) {
            synchronized (CoreCostMonitor.class) {
                if (instance == null) {
                    instance = new CoreCostMonitor();
                }
            }
        }
        return instance;
    }

    public static void setSdkInitCost(long cost) {
        sdkInitCost = cost;
    }

    /**
     * Trace: the first call sees count 1, records SDK init and read 1, and the counter becomes 2.
     * The tenth call records read 10, the counter becomes 11 and the batch is scheduled. Every
     * later call returns at the count check.
     */
    public synchronized void recordReadConfig(long startTime, long startThreadCpuTime, boolean isUseMango, String firstReadKey) {
        if (isMonitorDisabled()) {
            return;
        }

        int curCount = readCounter.get();
        if (curCount > 10) {
            return;
        }

        reportSdkInitCost();
        reportReadFirstConfig(isUseMango, SystemClock.elapsedRealtime() - startTime,
                SystemClock.currentThreadTimeMillis() - startThreadCpuTime, firstReadKey, readCounter.get());

        // The counter moves from 10 to 11 only once, and the early return blocks every later call,
        // so the batch is scheduled a single time.
        if (readCounter.incrementAndGet() > 10) {
            reportBatch();
        }
    }

    private void reportBatch() {
        scheduleReportTask();
    }

    private void scheduleReportTask() {
        // Runs after 10000 ms; each non-null record is sent under event id 10177 with its tag,
        // extra and cost maps.
        ThreadPoolManager.getInstance().scheduleGroupRunnable(ThreadBiz.BS, "RemoteConfig#CoreCostReport", new Runnable() {
            @Override
            public void run() {
                for (DiffMaps dm : diffMaps) {
                    if (dm == null) {
                        continue;
                    }
                    Logger2.debug(TAG, "report tagMap: " + dm.getLocalMap() + " extraMap: " + dm.getNewMap()
                     + " costTimeMap: " + dm.getSizes());
                    RemoteConfig.getProvider().report(10177L, dm.getLocalMap(), dm.getNewMap(),
                            dm.getSizes());
                }
                diffMaps.clear();
            }
        }, 10000, TimeUnit.MILLISECONDS);
    }

    private void reportSdkInitCost() {
        // A get-then-set guard; it is only reached under the instance lock of recordReadConfig, so
        // the init record is built at most once.
        if (sdkInitReported.get()) {
            return;
        }
        sdkInitReported.set(true);

        Map<String, Long> costTimeMap = new HashMap<>(1);
        Map<String, String> extraMap = new HashMap<>(4);
        if (sdkInitCost > 0) {
            costTimeMap.put("cost_sdk_init", sdkInitCost);
            extraMap.put("type_cost", "sdk_init");
            extraMap.put("performance_improvement_version", "1");
            if(initType > -1){
                extraMap.put("data_init", String.valueOf(initType));
            }
            Map<String,String> tagMap = new HashMap<>();
            tagMap.put("is_process_start_by_user", "" + RemoteConfig.isGatewayEnabled());
            addCostRecord(tagMap, extraMap, costTimeMap);
        }
    }


    private void reportReadFirstConfig(boolean isUseMango, long costTime,long threadCpuCostTime, String firstConfigKey, int readCount) {
        Map<String, Long> costTimeMap = new HashMap<>(1);
        Map<String, String> extraMap = new HashMap<>(7);
        // A negative elapsed time, such as a startTime later than now, adds no record but is still
        // logged below.
        if (costTime >= 0) {
            costTimeMap.put("cost_read_first_config", costTime);
            costTimeMap.put("threadCpuCostTime", threadCpuCostTime);
            if (!TextUtils.isEmpty(firstConfigKey)) {
                extraMap.put("first_config_key", firstConfigKey);
            }
            if(initType > -1){
                extraMap.put("data_init", String.valueOf(initType));
            }
            extraMap.put("type_cost", "read_first_config");
            extraMap.put("first_config_num", String.valueOf(readCount));
            extraMap.put("use_mango", isUseMango ? "1" : "0");
            extraMap.put("performance_improvement_version", "1");
            Map<String,String> tagMap = new HashMap<>();
            if(readCount >= 0){
                tagMap.put("count", String.valueOf(readCount));
            }
            tagMap.put("is_process_start_by_user", "" + RemoteConfig.isGatewayEnabled());
            addCostRecord(tagMap, extraMap, costTimeMap);

        }
        Logger2.debug(TAG,
                "reportReadConfig. useMango: %s; initType: %s; sdkInitCost: %sms; readFirstConfigCost: %sms; firstConfigNum: %s, firstConfigKey: %s, threadCpuCost: %d. ",
                        isUseMango, initType, sdkInitCost, costTime, readCount, firstConfigKey, threadCpuCostTime);
    }

    /**
     * Carries the tag, extra and cost maps in the local, new and sizes slots of a DiffMaps, which
     * the report task passes to report in that order.
     */
    private static void addCostRecord(Map<String,String> tagMap, Map<String,String> extraMap, Map<String, Long> costTimeMap){
        DiffMaps diffMap = new DiffMaps();
        // 维度
        diffMap.setLocalMap(tagMap);
        // 属性
        diffMap.setNewMap(extraMap);
        // 数值
        diffMap.setSizes(costTimeMap);
        diffMaps.add(diffMap);
    }

    public synchronized void recordGatewayCost(long startTime) {
        if (isMonitorDisabled()) {
            return;
        }

        // Wrap-around sampling: once the counter reaches 100 it resets to 0, so increments run 1
        // to 100 again and only 1 passes. Calls 1, 101, 201 and so on are reported.
        int num = gatewayCounter.get();
        if (num >= 100) {
            gatewayCounter.set(0);
        }
        int curNum = gatewayCounter.incrementAndGet();
        if (curNum % 100 != 1) {
            return;
        }
        Logger2.debug(TAG, "reportGatewayCost: %sms", gatewayCounter.get());
        reportGatewayCost(startTime);
    }

    private void reportGatewayCost(long startTime) {
        Map<String, Long> costTimeMap = new HashMap<>(1);
        costTimeMap.put("cost_gateway", SystemClock.elapsedRealtime() - startTime);
        Map<String, String> extraMap = new HashMap<>(2);
        extraMap.put("type_cost", "gateway");
        extraMap.put("performance_improvement_version", "1");
        // Unlike read records, gateway cost is sent at once and with no tag map.
        RemoteConfig.getProvider().report(10177L, null, extraMap, costTimeMap);
    }

    private synchronized boolean isMonitorDisabled() {

        if (!enabled) {
            return true;
        }

        if (abCache == null) {
            abCache = RemoteConfig.getInstance().getBoolean("ab_report_mango_core_cost_5510", false);
        }

        return !abCache;
    }
}
