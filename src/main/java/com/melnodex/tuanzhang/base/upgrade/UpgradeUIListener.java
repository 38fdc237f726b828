/*
 * Upgrade-check filter that logs each upgrade info it receives. For event 1 with non-empty custom
 * properties, it turns on UpgradeHelper, and it returns false for every event.
 */
package com.melnodex.tuanzhang.base.upgrade;

import android.text.TextUtils;

import com.valdanor.app_upgrade.UpgradeFilter;
import com.valdanor.app_upgrade.model.AppUpgradeInfo;
import com.valdanor.logger.Logger2;

import java.util.Map;

public class UpgradeUIListener implements UpgradeFilter {
    @Override
    public boolean onUpgradeCheck(int event, AppUpgradeInfo info, Map<String, String> customInfo) {
        if (info != null) {
            Logger2.info("Upgrade.VolantisUIListener", info.toString());
        }
        // Only event 1 is acted on, and only when info is present with non-empty customProperties;
        // every other event is just logged.
        if (event == 1) {
            if (info != null && !TextUtils.isEmpty(info.customProperties)) {
                UpgradeHelper.INSTANCE.setEnabled(true);
            }
        }
        return false;
    }
}
