/*
 * Crash reporting contract: initialize with context and parameters, then report caught throwables.
 */
package com.valdanor.report.crash;

import android.content.Context;

import java.util.Map;

public interface CrashReporter {
  void init(Context context, Map<String, String> crashParams);

  void reportException(Throwable throwable);
}
