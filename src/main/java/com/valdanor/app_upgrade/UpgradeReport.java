/*
 * Sends upgrade download events to the stats reporter under id 10295, tagged with the target
 * upgrade's build number, internal number and version, plus the event code.
 */
package com.valdanor.app_upgrade;

import com.valdanor.app_upgrade.model.AppUpgradeInfo;
import com.valdanor.app_upgrade.network.ReportEvent;
import com.valdanor.core.ab.AbTestManager;
import com.valdanor.pinduoduo.download.util.StatsReporter;

import java.util.HashMap;
import java.util.Map;

public class UpgradeReport {

  /**
   * Only DownloadBegin, DownloadFail and DownloadOk get names; null and every other event map to
   * an empty string.
   */
  private static String eventName(ReportEvent event) {
    String result = "";
    if (event == null) {
      return result;
    }
    switch (event) {
      case DownloadBegin:
        result = "download_start";
        break;
      case DownloadFail:
        result = "download_fail";
        break;
      case DownloadOk:
        result = "download_succ";
        break;
      default:
        break;
    }
    return result;
  }

  /**
   * Sends nothing unless the A/B flag is on (default off); the flag is checked again on each call.
   */
  public static void report(ReportEvent event, AppUpgradeInfo upgradeInfo) {

    // 没有AB命中，不上报
    boolean isActive = AbTestManager.getInstance().isFlowControl("ab_upgrade_report_app_download_5220", false);
    if (!isActive) {
      return;
    }

    Map<String, String> tags = new HashMap<>();
    tags.put("event", eventName(event));
    tags.put("downloadType", "IrisDownloadApp");
    tags.put("code", String.valueOf(event.code));
    tags.put("to_build_no", String.valueOf(upgradeInfo.buildNo));
    tags.put("to_internal_no", String.valueOf(upgradeInfo.internalNo));
    tags.put("to_version", upgradeInfo.version);
    StatsReporter.report(10295, null, tags, null, null);
  }

  /**
   * Not gated by the A/B flag; it always uses the event name download_begin_api and adds the
   * caller's result tag.
   */
  public static void reportBeginApi(ReportEvent event, AppUpgradeInfo upgradeInfo, String result) {
    Map<String, String> tags = new HashMap<>();
    tags.put("event", "download_begin_api");
    tags.put("code", String.valueOf(event.code));
    tags.put("to_build_no", String.valueOf(upgradeInfo.buildNo));
    tags.put("to_internal_no", String.valueOf(upgradeInfo.internalNo));
    tags.put("to_version", upgradeInfo.version);
    tags.put("result", result);
    StatsReporter.report(10295, null, tags, null, null);
  }
}
