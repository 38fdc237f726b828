/*
 * Drives a periodic config sync. scheduleInit waits 10 s plus a random delay, then initTimeTask
 * builds checkTask and posts it on the BS group handler. While the app is in the foreground, each
 * run calls syncConfig, reports a check event and reschedules itself through startTimeCheck at a
 * random delay between the local and gateway intervals. maybeRunTimeCheck can restart the chain
 * early, throttled by the local interval. The intervals and the on/off switch come from the
 * config.gateway_update_time_check JSON and are cached in static fields.
 */
package com.valdanor.pinduoduo.arch.config.internal.util;

import com.valdanor.logger.Logger2;
import com.valdanor.pinduoduo.arch.config.RemoteConfig;
import com.valdanor.pinduoduo.arch.config.internal.ConfigInitializer;
import com.valdanor.pinduoduo.arch.config.mango.gray.ConfigUtils;
import com.valdanor.pinduoduo.arch.foundation.Foundation;
import com.valdanor.pinduoduo.executor.SafeHandler;
import com.valdanor.pinduoduo.executor.ThreadBiz;
import com.valdanor.pinduoduo.executor.ThreadPoolManager;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

public class TimeTask {

  private static long initialRandomDelay;
  private static SafeHandler handler;
  private static Runnable checkTask;
  /**
   * Wall-clock time of the last restart by maybeRunTimeCheck, compared against the local interval.
   */
  private static long lastCheckTime;
  /**
   * 0 means not yet read; once set, the value stays cached.
   */
  private static int localCheckIntervalMs;
  private static boolean openTimeCheck;
  /**
   * The config JSON that isOpenTimeCheck last parsed. It decides when openTimeCheck can be reused
   * and when gatewayIntervalMs is parsed again.
   */
  private static String lastConfigJson;
  private static long gatewayIntervalMs;
  /**
   * While true, startTimeCheck and maybeRunTimeCheck return early and a pending checkTask removes
   * itself.
   */
  private static boolean activityDuration = false;
  private static AtomicBoolean initialized = new AtomicBoolean(false);
  private static Object lock = new Object();

  public void scheduleInit() {
    // delay 10s plus a random [0, 5min)
    initialRandomDelay = (long) (300000L *Math.random());
    ThreadPoolManager.getInstance().scheduleGroupRunnable(ThreadBiz.BS, "RemoteConfig#initConfigAsync", new Runnable() {
      @Override
      public void run() {
        initTimeTask();
      }
    }, 10000 + initialRandomDelay, TimeUnit.MILLISECONDS);
    Logger2.info("RemoteConfig.TimeTask", "initAsync startRandomTime : " + initialRandomDelay);
  }

  private void initTimeTask() {
    try {
      // With the switch off, the stored flag is cleared, so maybeRunTimeCheck returns early.
      if(!isOpenTimeCheck()) {
        Logger2.warn("RemoteConfig.TimeTask" , "init switch not open");
        ConfigInitializer.getProvider().putBoolean("time_task_has_init", false);
        return;
      }
      // Because the default is true, this write happens only when a stored false exists.
      if (!ConfigInitializer.getProvider().getBoolean("time_task_has_init", true)) {
        ConfigInitializer.getProvider().putBoolean("time_task_has_init", true);
      }
      handler = ThreadPoolManager.getInstance().getGroupHandler(ThreadBiz.BS);
      checkTask = new Runnable() {
        @Override
        public void run() {
          // A run in the background neither syncs nor reschedules, so the chain pauses until
          // maybeRunTimeCheck restarts it.
          if(!activityDuration && Foundation.instance().appTools().isForeground()) {
            Logger2.info("RemoteConfig.TimeTask", "init start check");
            RemoteConfig.getInstance().syncConfig();
            Map<String, String> stringsMap = new HashMap<>();
            stringsMap.put("type", "config_check_update");
            Map<String, String> stringsValue = new HashMap<>();
            stringsValue.put("type", "queryCvvRequest");
            RemoteConfig.getProvider().reportCmt(10880L, stringsValue, stringsMap, null);
            startTimeCheck();
          } else if (activityDuration) {
            Logger2.info("RemoteConfig.TimeTask", "remove task");
            removeTask();
          }
        }
      };
      // initialized is set only after the first post, so maybeRunTimeCheck cannot restart the
      // chain before checkTask exists.
      startTimeCheck();
      initialized.compareAndSet(false, true);
    } catch (Exception e) {
      Logger2.warn("RemoteConfig.TimeTask", "init exception", e);
    }
  }

  private static void removeTask() {
    handler.removeTask(checkTask);
  }

  private static boolean isHandlerNull() {
    return (handler == null);
  }

  /**
   * Synchronized, and each call removes the pending checkTask before posting, so concurrent
   * callers leave one queued copy.
   */
  private synchronized static void startTimeCheck() {
    long start = System.currentTimeMillis();
    if(isHandlerNull()) {
      Logger2.warn("RemoteConfig.TimeTask", "startTime mHandler is null");
      return;
    }
    removeTask();
    if (activityDuration) {
      Logger2.warn("RemoteConfig.TimeTask", "startTime sIsActivityDuration is on");
      return;
    }
    try {
      if(!isOpenTimeCheck()) {
        Logger2.warn("RemoteConfig.TimeTask", "startTime isOpenTimeCheck is closed");
        return;
      }
      String conf = RemoteConfig.getInstance().getStringOrDefault("config.gateway_update_time_check",
          "{\"gatewayUpdateCheckInterval\":300000,\"localTaskCheckInterval\":5000,\"openTimeCheck\":true}");
      // The gateway interval is parsed again only on first use or when the config text differs
      // from the one isOpenTimeCheck last cached.
      if (gatewayIntervalMs == 0 || !lastConfigJson.equals(conf)) {
        JSONObject object = new JSONObject(conf);
        gatewayIntervalMs = object.optInt("gatewayUpdateCheckInterval", 300000);
      }
      int localIntervalMs = getLocalCheckInterval();
      // The delay is uniform in [local, gateway). With the defaults 5000 and 300000, a random 0.5
      // gives 5000 + 0.5 × 295000 = 152500 ms.
      long randomTime = (long) (Math.random() * (gatewayIntervalMs - localIntervalMs) + localIntervalMs);
      postDelay(randomTime);

      Logger2.info("RemoteConfig.TimeTask", "startTime delayTime: " + gatewayIntervalMs + " random time: " + randomTime + " cost time: "
          + (System.currentTimeMillis() - start));
    } catch (Exception e) {
      Logger2.warn("RemoteConfig.TimeTask", "getUpdateTaskInterval exception", e);
    }

  }

  private static void postDelay(long delayMs) {
    handler.postTaskDelayed("RemoteConfig#postDelay", checkTask, delayMs);
  }

  
  /**
   * Throttled to once per local check interval. It runs only in the main process and after
   * initTimeTask has completed.
   */
  public static void maybeRunTimeCheck() {
    long timepassed = System.currentTimeMillis();
    // A stored false or the stop flag blocks restarts. The default true lets a call proceed when
    // nothing was ever stored.
    if (activityDuration || !ConfigInitializer.getProvider().getBoolean("time_task_has_init", true)) {
      return;
    }
    if (!initialized.get()) {
      return;
    }
    // With the default 5000 ms interval, a call 3000 ms after the last restart does nothing, while
    // one 6000 ms after it restarts the check.
    if (timepassed - lastCheckTime > getLocalCheckInterval() && ConfigUtils.isMainProcess()) {
      synchronized (lock) {
        lastCheckTime = timepassed;
      }
      startTimeCheck();
    }
  }

  private static int getLocalCheckInterval() {
    // Parsed only once, so later config changes do not affect it. A missing key or bad JSON gives
    // 5000.
    if (localCheckIntervalMs == 0) {
      String conf = RemoteConfig.getInstance().getStringOrDefault("config.gateway_update_time_check",
          "{\"gatewayUpdateCheckInterval\":300000,\"localTaskCheckInterval\":5000,\"openTimeCheck\":true}");
      try {
        JSONObject object = new JSONObject(conf);
        localCheckIntervalMs = object.optInt("localTaskCheckInterval", 5000);
      } catch (JSONException e) {
        Logger2.warn("RemoteConfig.TimeTask", "getUpdateTaskInterval exception", e);
        localCheckIntervalMs = 5000;
      }
    }
    return localCheckIntervalMs;
  }

  public static boolean isOpenTimeCheck() {
    String conf = RemoteConfig.getInstance().getStringOrDefault("config.gateway_update_time_check",
        "{\"gatewayUpdateCheckInterval\":300000,\"localTaskCheckInterval\":5000,\"openTimeCheck\":true}");
    // If the text matches the last parse, the cached switch is returned without parsing.
    if(lastConfigJson != null && lastConfigJson.equals(conf)){
      return openTimeCheck;
    }
    try {
      JSONObject object = new JSONObject(conf);
      // A missing openTimeCheck key counts as off here, although the built-in default JSON sets it
      // to true.
      openTimeCheck = object.optBoolean("openTimeCheck", false);
      Logger2.info("RemoteConfig.TimeTask", "isOpenTimeCheck openTimeCheck: " + openTimeCheck);
      if (!openTimeCheck) {
        ConfigInitializer.getProvider().putBoolean("time_task_has_init", false);
      }
      // Cached only after a successful parse, so bad JSON is parsed again and returns false on
      // every call.
      lastConfigJson = conf;
      return openTimeCheck;
    } catch (JSONException e) {
      Logger2.warn("RemoteConfig.TimeTask", "isOpenTimeCheck exception", e);
    }
    return false;
  }

}
