/*
 * Hands a config system to native code through onInit. init is synchronized and keeps retrying on
 * later calls until onInit returns true. A throw is only logged, so it leaves initDone false.
 */
package com.valdanor.almighty.ai.config;

import com.valdanor.almighty.config.AlmightyConfigSystem;
import com.valdanor.logger.Logger2;

public class AlmightyConfigJni {
  private static final String TAG = "Almighty.AlmightyConfigJni";

  private static boolean initDone = false;

  public static synchronized void init(AlmightyConfigSystem configManager) {
    if (!initDone) {
      try {
        initDone = onInit(configManager);
      } catch (Throwable e) {
        Logger2.info(TAG, "init", e);
      }
      Logger2.info(TAG, "inject %b", initDone);
    }
  }

  private static native boolean onInit(AlmightyConfigSystem configManager);
}
