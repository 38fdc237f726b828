/*
 * Static entry points that forward init and reportException to the shared PapmCrashHandler
 * instance, so callers need no reference to it.
 */
package com.valdanor.report.crash;

import android.content.Context;

import java.util.Map;

public class CrashReporterFacade {

  private static CrashReporter getReporter() {
    return PapmCrashHandler.INSTANCE;
  }

  public static void init(Context context, Map<String, String> crashParams) {
    getReporter().init(context, crashParams);
  }

  public static void reportException(Throwable throwable) {
    getReporter().reportException(throwable);
  }
}
