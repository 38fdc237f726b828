package com.valdanor.app_upgrade;

import com.valdanor.app_upgrade.model.AppUpgradeInfo;

import java.util.Map;

/**
 * Decides, from a level, upgrade info and metadata, whether an upgrade check passes.
 */
public interface UpgradeFilter {

    boolean onUpgradeCheck(int level, AppUpgradeInfo upgradeInfo, Map<String, String> meta);
}
