/*
 * Declares the upgrade entry points: hook setters, request parameters, automatic and manual update
 * checks, showing a deferred prompt, and the install-result callback.
 */
package com.valdanor.app_upgrade;

import android.app.Activity;

import java.util.Map;

public interface PDDAppUpgrade {
  void clear();

  void setCallback(UpgradeFilter callback);

  void setPopupListener(BuildRange popupListener);

  void setInstallListener(InstallLauncher installListener);

  void checkAppUpgradeManual(final ActivityHolder holder, final Map<String, String> extraParams);

  void setCustomParams(Map<String, Object> customParams);

  void checkAppUpgrade(boolean isManuallyTrigger);

  /**
   * Returns true when a deferred upgrade prompt was shown on the given Activity.
   */
  boolean tryShowPending(Activity activity, Map<String, String> extraParams);
  void onInstallResult(boolean success);

}
