/*
 * Static pass-through to a monitoring service that the router looks up once, when the class loads.
 * Each method forwards its code and metric ID unchanged, so the real behaviour, including any
 * required init order, lies in that service.
 */
package com.melnodex.tuanzhang.base;

import android.content.Context;

import com.melnodex.api.IMonitorService;
import com.valdanor.router.Router;

public class MonitorHelper {
  private static IMonitorService monitorService =
      Router.build("MonitorService").getGlobalService(IMonitorService.class);

  public static void init(Context context) {
    monitorService.init(context);
  }

  public static void monitorInc(long code, long metricId) {
    monitorService.monitorInc(code, metricId);
  }

  public static void dailyMonitorInc(long code, long metricId) {
    monitorService.dailyMonitorInc(code, metricId);
  }

  public static void dailyUserMonitorInc(long code, long metricId) {
    monitorService.dailyUserMonitorInc(code, metricId);
  }
}
