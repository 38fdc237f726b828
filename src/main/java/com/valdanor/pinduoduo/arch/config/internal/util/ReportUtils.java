/*
 * Builds metric maps for remote-config events and passes them to the provider's reportCmt or
 * reportPmm, mostly on the BS thread group. Cost-time entries take two steps: the reportCostTime
 * variants post addCostTimeReport, which buffers DiffMaps in a static list, and
 * flushCostTimeReports later posts a task that sends and clears the buffer. The titan update
 * reports are sent at once on the caller's thread. The two cold-start reports are scheduled once
 * per process run, five seconds after the first main-process call.
 */
package com.valdanor.pinduoduo.arch.config.internal.util;

import android.text.TextUtils;

import com.valdanor.logger.Logger2;
import com.valdanor.pinduoduo.arch.config.RemoteConfig;
import com.valdanor.pinduoduo.arch.config.mango.gray.ConfigUtils;
import com.valdanor.pinduoduo.arch.config.mango.gray.CvParser;
import com.valdanor.pinduoduo.arch.config.mango.model.DiffMaps;
import com.valdanor.pinduoduo.arch.foundation.Foundation;
import com.valdanor.pinduoduo.arch.foundation.util.Objects;
import com.valdanor.pinduoduo.executor.TaskRunnable;
import com.valdanor.pinduoduo.executor.ThreadBiz;
import com.valdanor.pinduoduo.executor.ThreadPoolManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class ReportUtils {
  /**
   * Filled only by addCostTimeReport, and only in the main process. It is emptied only after a
   * flush has sent every entry.
   */
  private static List<DiffMaps> costTimeReports = new ArrayList<>();
  /**
   * There is one flag per cold-start report. The first main-process call sets it and every later
   * call returns early; no code here resets it.
   */
  private static AtomicBoolean coldStartConfigReported = new AtomicBoolean(false);
  private static AtomicBoolean coldStartExpReported = new AtomicBoolean(false);

  /**
   * Passes an empty abKey and -1 for count and CPU time, so the buffered entry holds only the
   * type, the gateway flag and costTime.
   */
  public static void reportCostTime(final String type, final long costTime) {
    Runnable runnable = new Runnable() {
      @Override
      public void run() {
        addCostTimeReport(type, "", costTime, -1, -1L);
      }
    };
    // Recording is handed to the BS group handler, so the calling thread never waits on the class
    // lock that addCostTimeReport takes.
    ThreadPoolManager.getInstance().getGroupHandler(ThreadBiz.BS).postTask(
        "RemoteConfig#costTimeReport", runnable);
  }

  /**
   * Same as reportCostTime but keeps threadCpuCostTime; addCostTimeReport still drops a negative
   * value.
   */
  public static void reportCostTimeWithCpu(final String type, final long costTime, final long threadCpuCostTime) {
    Runnable runnable = new Runnable() {
      @Override
      public void run() {
        addCostTimeReport(type, "", costTime, -1, threadCpuCostTime);
      }
    };
    ThreadPoolManager.getInstance().getGroupHandler(ThreadBiz.BS).postTask(
        "RemoteConfig#costTimeReport", runnable);
  }

  /**
   * Nothing is recorded outside the main process, and nothing is sent until the next flush. An
   * empty abKey, a negative count and a negative CPU time are left out of the report. A count of 0
   * is still sent as "0".
   */
  public static synchronized void addCostTimeReport(String type, String abKey, long costTime, int count, long threadCpuCostTime) {
    if (!ConfigUtils.isMainProcess()) {
      return;
    }
    Logger2.info("RemoteConfig.ReportUtils",
        "cost time report tagType %s, costTime: %d, threadCpuCostTime: %d", type, costTime , threadCpuCostTime);
    // Strings go into the local map and numbers into the sizes map, because the flush passes them
    // as the string and long arguments of reportCmt.
    Map<String, String> stringsMap = new HashMap<>();
    stringsMap.put("type", type);
    if (!TextUtils.isEmpty(abKey)) {
      stringsMap.put("ab_key", abKey);
    }
    if (count >= 0) {
      stringsMap.put("count", String.valueOf(count));
    }

    // The gateway flag is stored as its string form, "true" or "false".
    stringsMap.put("is_process_start_by_user", RemoteConfig.isGatewayEnabled() + "");
    Map<String, Long> longsMap = new HashMap<>();
    longsMap.put("costTime", costTime);
    if (threadCpuCostTime >= 0) {
      longsMap.put("threadCpuCostTime", threadCpuCostTime);
    }

    DiffMaps diffMaps = new DiffMaps();
    diffMaps.setLocalMap(stringsMap);
    diffMaps.setSizes(longsMap);
    costTimeReports.add(diffMaps);
  }

  /**
   * Runs on the caller's thread. Any exception, including one from the provider, is logged and not
   * passed on to the caller.
   */
  public static void reportAbTitanUpdate(long abVersion, long newAbVersion) {
    try {
      Map<String, String> stringsMap = new HashMap<>();
      stringsMap.put("type", "ab_titan_update");
      stringsMap.put("ab_update_process_name", Foundation.instance().appTools().processName());

      // Versions are sent as strings, so 12 and 15 give "12" and "15". The equal marker is added
      // only when both match, so 15 and 15 adds ab_version_equal.
      Map<String, String> dataMap = new HashMap<>();
      dataMap.put("ab_old_version", "" + abVersion);
      dataMap.put("ab_new_version", "" + newAbVersion);
      if (abVersion == newAbVersion) {
        dataMap.put("ab_version_equal", "ab_version_equal");
      }

      RemoteConfig.getProvider().reportCmt(10465L, stringsMap, dataMap, null);
    } catch (Exception e) {
      Logger2.warn("RemoteConfig.ReportUtils", "reportTitanUpdate exception", e);
    }
  }

  /**
   * Unlike the AB report, the versions go in the long-valued last argument, and no equality marker
   * is added.
   */
  public static void reportExpTitanUpdate(long expOldAbVer, long expNewAbVer) {
    try {
      Map<String, String> stringsMap = new HashMap<>();
      stringsMap.put("type", "exp_ab_titan_update");
      stringsMap.put("ab_update_process_name", Foundation.instance().appTools().processName());

      Map<String, Long> longsMap = new HashMap<>();
      longsMap.put("exp_ab_old_version", expOldAbVer);
      longsMap.put("exp_ab_new_version", expNewAbVer);

      RemoteConfig.getProvider().reportCmt(10465L, stringsMap, null, longsMap);
    } catch (Exception e) {
      Logger2.warn("RemoteConfig.ReportUtils", "reportExpTitanUpdate exception", e);
    }
  }

  public static void reportConfigTitanUpdate(String configCv, String newConfigCv) {
    try {
      Map<String, String> stringsMap = new HashMap<>();
      stringsMap.put("type", "config_titan_update");
      stringsMap.put("ab_update_process_name", Foundation.instance().appTools().processName());

      Map<String, String> dataMap = new HashMap<>();
      // Concatenating with "" turns a null cv into the text "null" instead of failing.
      dataMap.put("ab_old_version", configCv + "");
      dataMap.put("ab_new_version", newConfigCv + "");
      // TextUtils.equals treats two nulls as equal, so a missing old and new cv still get the
      // equal marker.
      if (TextUtils.equals(configCv, newConfigCv)) {
        dataMap.put("ab_version_equal", "ab_version_equal");
      }

      RemoteConfig.getProvider().reportCmt(10465L, stringsMap, dataMap, null);
    } catch (Exception e) {
      Logger2.warn("RemoteConfig.ReportUtils", "reportTitanUpdate exception", e);
    }
  }

  /**
   * Synchronizing covers the check-then-set on the flag, so two racing first calls cannot both
   * schedule a report.
   */
  public static synchronized void reportColdStartConfigUpdate(final String configCv, final String newConfigCv, final boolean h5FileSwitch) {
    try {
      if (!ConfigUtils.isMainProcess()) {
        return;
      }
      if (coldStartConfigReported.get()) {
        return;
      }
      coldStartConfigReported.set(true);

      // Delayed 5000 ms. The cv values sent are the ones captured by the first call, not any later
      // value.
      ThreadPoolManager.getInstance().scheduleGroupRunnable(ThreadBiz.BS, "RemoteConfig#reportColdStartConfigUpdate", new Runnable() {
        @Override
        public void run() {

          Map<String, String> stringsMap = new HashMap<>();
          stringsMap.put("type", "config_update_accelerate_effect");
          stringsMap.put("switch", h5FileSwitch + "");
          // needUpdated is the shouldUpdate result as text, for example "true" when the remote cv
          // parses as newer than the local one.
          stringsMap.put("needUpdated", (shouldUpdate(configCv, newConfigCv)) + "");
          Map<String, String> dataMap = new HashMap<>();
          dataMap.put("localCV", configCv + "");
          dataMap.put("remoteCV", newConfigCv + "");

          RemoteConfig.getProvider().reportCmt(10177L, stringsMap, dataMap, null);
          Logger2.info("RemoteConfig.ReportUtils", "reportColdStartConfigUpdate map: " + stringsMap + " dataMap:" + dataMap);
        }
      }, 5000L, TimeUnit.MILLISECONDS);

    } catch (Exception e) {
      Logger2.warn("RemoteConfig.ReportUtils", "reportTitanUpdate exception", e);
    }
  }

  /**
   * Experiment-version counterpart of the config cold-start report. It has its own flag, so each
   * of the two is sent once, independently of the other.
   */
  public static synchronized void reportColdStartExpUpdate(final long oldExpAbVer, final long newExpAbVer, final boolean h5FileSwitch) {
    try {
      if (!ConfigUtils.isMainProcess()) {
        return;
      }
      if (coldStartExpReported.get()) {
        return;
      }
      coldStartExpReported.set(true);

      ThreadPoolManager.getInstance().scheduleGroupRunnable(ThreadBiz.BS, "RemoteConfig#reportColdStartExpUpdate", new Runnable() {
        @Override
        public void run() {

          Map<String, String> stringsMap = new HashMap<>();
          stringsMap.put("type", "exp_update_accelerate_effect");
          stringsMap.put("expSwitch", h5FileSwitch + "");
          // Here the need to update is a plain numeric comparison: old 7 and new 9 give "true",
          // while an equal or lower new version gives "false".
          stringsMap.put("expNeedUpdate", (newExpAbVer > oldExpAbVer) + "");
          Map<String, Long> dataMap = new HashMap<>();
          dataMap.put("oldExpAbVer", oldExpAbVer);
          dataMap.put("newExpAbVer", newExpAbVer);

          RemoteConfig.getProvider().reportCmt(10177L, stringsMap, null, dataMap);
          Logger2.info("RemoteConfig.ReportUtils", "reportColdStartConfigUpdate map: " + stringsMap + " dataMap:" + dataMap);
        }
      }, 5000L, TimeUnit.MILLISECONDS);

    } catch (Exception e) {
      Logger2.warn("RemoteConfig.ReportUtils", "reportTitanUpdate exception", e);
    }
  }

  /**
   * The cheap rejections (null, bad format, equal text) run before any CvParser object is built.
   */
  private static boolean shouldUpdate(String localCv, String newCv) {
    if (newCv == null) {
      return false;
    }
    // A remote cv that fails the format check never counts as newer, whatever the local value is.
    if (!CvParser.checkFormat(newCv)) {
      return false;
    }
    if (Objects.equals(localCv, newCv)) {
      Logger2.debug("RemoteConfig.ReportUtils", "newCv %s equals to localCv %s, won't update", newCv, localCv);
      return false;
    }
    // Both values are parsed only when isValidForApp accepts the local cv, and the answer then
    // comes from isNewerThan.
    if (CvParser.isValidForApp(localCv , true)) {
      final CvParser localVersion = new CvParser(localCv);
      final CvParser newVersion = new CvParser(newCv);
      return newVersion.isNewerThan(localVersion);
    } else {
      // If local config version is invalid, we should update
      return true;
    }
  }

  /**
   * The emptiness check runs on the caller's thread; the sending runs later on the BS group
   * handler.
   */
  public static void flushCostTimeReports() {
    if (costTimeReports.isEmpty()) {
      return;
    }

    Runnable runnable = new Runnable() {
      @Override
      public void run() {
        Logger2.info("RemoteConfig.ReportUtils", "ab cost time start report size %d", costTimeReports.size() );
        // Null entries are logged and skipped. Every other entry becomes one reportCmt call, with
        // its local map as strings and its sizes as longs.
        for (DiffMaps reportBean : costTimeReports) {
          if (reportBean == null) {
            Logger2.info("RemoteConfig.ReportUtils", "reportBean is null");
            continue;
          }
          RemoteConfig.getProvider().reportCmt(10465L, reportBean.getLocalMap(), null, reportBean.getSizes());
        }
        costTimeReports.clear();
      }
    };
    ThreadPoolManager.getInstance().getGroupHandler(ThreadBiz.BS).postTask(
        "RemoteConfig#cmtReport", runnable);
  }

  /**
   * Posts the given maps unchanged to reportCmt on the BS group, with no process check and no
   * buffering. The maps are read when the task runs, not when it is posted.
   */
  public static void reportImmediately(final long id, final Map<String, String> stringsMap,
                                                final Map<String, String> stringValue, final Map<String, Long> longValue) {
    ThreadPoolManager.getInstance().postGroupTask(ThreadBiz.BS, "RemoteConfig#immediatelyReport", new TaskRunnable() {
      @Override
      public void run() {
        RemoteConfig.getProvider().reportCmt(id, stringsMap, stringValue,
            longValue);
      }
    });
  }

  /**
   * Same as reportImmediately but sent through the provider's reportPmm.
   */
  public static void reportImmediatelyPmm(final long id, final Map<String, String> stringsMap,
                                       final Map<String, String> stringValue, final Map<String, Long> longValue) {
    ThreadPoolManager.getInstance().postGroupTask(ThreadBiz.BS, "RemoteConfig#immediatelyReportPmm", new TaskRunnable() {
      @Override
      public void run() {
        RemoteConfig.getProvider().reportPmm(id, stringsMap, stringValue,
            longValue);
      }
    });
  }
}
