/*
 * Connects the app to a crash-monitoring core and its crash plugin. init stores the context and
 * identity parameters, starts the core with this object, then registers this object as the
 * plugin's exception listener. For that reason init must run before any getter that reads context
 * or the stored fields. The getters supply report URLs, app and device identity and extra headers.
 * onCrash hands each crash to WebViewCrashHelper, and reportMetrics forwards metric groups to two
 * tracking sinks, either on the caller's thread or on a pool.
 */
package com.valdanor.report.crash;

import android.app.Application;
import android.content.Context;

import com.melnodex.tuanzhang.app.PddApp;
import com.valdanor.config.ConfigManager;
import com.valdanor.logger.Logger2;
import com.valdanor.pinduoduo.apm.callback.ExceptionCallback;
import com.valdanor.pinduoduo.apm.common.PapmCore;
import com.valdanor.pinduoduo.apm.common.base.PlatformInfo;
import com.valdanor.pinduoduo.apm.common.params.TrackerWrapper;
import com.valdanor.pinduoduo.apm.common.task.ApmThreadPool;
import com.valdanor.pinduoduo.apm.common.utils.JsonUtils;
import com.valdanor.pinduoduo.apm.crash.core.CrashPlugin;
import com.valdanor.pinduoduo.apm.crash.data.ExceptionBean;
import com.valdanor.pinduoduo.basekit.util.DeviceInfo;
import com.valdanor.tracker.TrackerManager;
import com.valdanor.tracker.api.report.params.CustomReportParams;

import java.util.HashMap;
import java.util.Map;

public class PapmCrashHandler implements CrashReporter, ExceptionCallback, PlatformInfo {
  /**
   * Package-private shared instance that CrashReporterFacade returns.
   */
  static final PapmCrashHandler INSTANCE = new PapmCrashHandler();

  private final String tag = "PapmCrashHandler";
  private Context context;
  private String appId;
  private String appVersion;
  private String platformId;
  private String channel;

  public PapmCrashHandler() {
  }

  @Override
  public void init(Context context, Map<String, String> crashParams) {
    // context must be the Application, because the cast below throws ClassCastException for an
    // Activity or any other Context.
    this.context = context;
    this.saveParams(crashParams);
    PapmCore.getInstance().initWithDefaultProcess((Application) context, this);
    CrashPlugin.getInstance().initWithDefaults();
    CrashPlugin.getInstance().addExceptionListener(this);
  }

  @Override
  public void reportException(Throwable throwable) {
    CrashPlugin.getInstance().reportAopHandled(throwable);
  }

  @Override
  public String getReportUrl(boolean isRelease) {
    // Reads a JSON string from the config key APM_PMM.url_config and maps it onto UrlConfig. When
    // parsing gives null, or no release URL is present, the built-in URLs are used instead.
    UrlConfig urlConfig = JsonUtils.fromJson(ConfigManager.getInstance().getConfiguration("APM_PMM.url_config", null), UrlConfig.class);

    if (urlConfig == null || urlConfig.releaseUrl == null) {
      // Example: with no config, isRelease true gives the https release address and false gives
      // the http test address.
      return isRelease ? "https://apm.release.example/cmt/j.webp"
          : "http://apm.test.example/cmt/j.webp";
    }

    Logger2.info(tag, "releaseDemetonUrl = " + urlConfig.releaseUrl + ", nonReleaseDemetonUrl = " + urlConfig.nonReleaseUrl);
    return isRelease ? urlConfig.releaseUrl : urlConfig.nonReleaseUrl;
  }

  /**
   * A null map leaves all four fields null, so getAppId, getAppVersion, getPlatformId and
   * getChannelName then return null. The pdd_id entry is what feeds platformId.
   */
  private void saveParams(Map<String, String> crashParams) {
    if (crashParams == null) {
      return;
    }
    appId = crashParams.get("app_id");
    appVersion = crashParams.get("app_version");
    platformId = crashParams.get("pdd_id");
    channel = crashParams.get("channel");
  }

  @Override
  public String getAppId() {
    return appId;
  }

  @Override
  public String getAppVersion() {
    return appVersion;
  }

  public String getSdkVersion() {
    return PddApp.getInstance().getSdkVersion() + "";
  }

  @Override
  public String getAppName() {
    // Uses the context saved by init; before init, context is null and this throws
    // NullPointerException.
    return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
  }

  @Override
  public String getPlatformId() {
    return platformId;
  }

  @Override
  public String getChannelName() {
    return channel;
  }

  @Override
  public String getUserAgent() {
    return PddApp.getInstance().getUserAgent();
  }

  @Override
  public String getDeviceModel() {
    return DeviceInfo.getMarketModel();
  }

  @Override
  public Map<String, String> getExtraHeaders() {
    // The empty map is only a fallback for when getCustomData throws; otherwise whatever
    // getCustomData returns is passed on as is.
    Map<String, String> customDataMap =  new HashMap<>();
    try {
      customDataMap = PddApp.getInstance().getCustomData();
    } catch (Throwable throwable) {
      Logger2.info("customDataMap", throwable);
    }
    return customDataMap;
  }

  @Override
  public String getCompactAppId() {
    // Returns the numeric version code as text, for example 1234 becomes "1234".
    return String.valueOf(PddApp.getInstance().getAppVersionCode());
  }

  public Map<String, String> getDefaultCustomData() {
    return null;
  }

  public String getDefaultUserId() {
    return "";
  }

  @Override
  public void onCrash(ExceptionBean exceptionInfo) {
    // Each crash reported by the plugin goes to WebViewCrashHelper, which acts only on one narrow
    // WebView case and ignores the rest.
    WebViewCrashHelper.handleCrash(context, exceptionInfo);
  }

  @Override
  public void logInfo(String tag, String msg) {
    Logger2.info(tag, msg);
  }

  @Override
  public void logInfo(String tag, String msg, Throwable throwable) {
    Logger2.debug(tag, msg, throwable);
  }

  @Override
  public void logWarn(String tag, String msg) {
    Logger2.warn(tag, msg);
  }

  @Override
  public void logWarn(String tag, String msg, Throwable throwable) {
    Logger2.info(tag, msg, throwable);
  }

  @Override
  public void logError(String tag, String msg) {
    Logger2.error(tag, msg);
  }

  @Override
  public void logError(String tag, String msg, Throwable throwable) {
    Logger2.warn(tag, msg, throwable);
  }

  @Override
  public void reportMetrics(long groupId, Map<String, String> tags, Map<String, String> extraInfos, Map<String, Float> floatFieldsMap, boolean isSync) {
    // When isSync is true, the upload runs on the caller's thread before this returns; otherwise
    // it is queued on ApmThreadPool and this returns at once. The catch here covers failures in
    // submitting the task, while errors inside the upload are caught in doReport.
    try {
      Runnable task = () -> doReport(groupId, tags, extraInfos, floatFieldsMap);
      if (isSync) {
        task.run();
      } else {
        ApmThreadPool.getInstance().execute(task);
      }
    } catch (Throwable t) {
      Logger2.info(tag, "report error", t);
    }
  }

  /**
   * Sends the same group id, tags, extras and float fields to two sinks in turn: TrackerWrapper
   * first, then a CustomReportParams record through TrackerManager. If the first throws, the
   * second is skipped, and any throwable is logged rather than rethrown.
   */
  private void doReport(long groupId, Map tags, Map extraInfos, Map floatFieldsMap) {
    try {
      TrackerWrapper.uploadThunderData(groupId, tags, extraInfos, floatFieldsMap);
      CustomReportParams reportParams = new CustomReportParams.CustomReportParamsBuilder()
          .setId(groupId)
          .setTags(tags)
          .setExtras(extraInfos)
          .setFloatFields(floatFieldsMap)
          .build();
      TrackerManager.createSink().recordCustom(reportParams);
    } catch (Throwable t) {
      Logger2.info(tag, "report error", t);
    }
  }
}
