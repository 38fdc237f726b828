/*
 * Gives typed access, through one lazily created instance, to the upgrade state kept in a single
 * key-value store with one key per value. Getters return null for strings and 0 for numbers while
 * a key is unset. The clear methods remove a key, so its getter goes back to 0.
 */
package com.valdanor.app_upgrade;

import com.valdanor.kv.KvManager;
import com.valdanor.kv.KvProvider;

public class UpgradeConfig {
    private static UpgradeConfig instance;
    /**
     * Opened once for the instance; every getter and setter goes through this editor.
     */
    private KvProvider.KvEditor store = KvManager.getInstance().createKV("pdd_volantis_upgrade_conf", true);

    public static UpgradeConfig getInstance() {
        if (instance == null) {
            synchronized (UpgradeConfig.class) {
                // Checked again under the lock, so a thread that waited for the lock does not
                // create a second instance.
                if (instance == null) {
                    instance = new UpgradeConfig();
                }
            }
        }
        return instance;
    }

    public String getDownloadId() {
        // Written by UpgradeInfoFacade.setTaskId and read back there as the download key.
        return store.getString("app_download_id", null);
    }

    public void setDownloadId(String downloadId) {
        store.putString("app_download_id", downloadId);
    }

    public long getLastAlertTime() {
        return store.getLong("app_upgrade_last_alert_time", 0L);
    }

    public void setLastAlertTime(long ts) {
        store.putLong("app_upgrade_last_alert_time", ts);
    }

    public int getAppVersion() {
        return store.getInt("app_version", 0);
    }

    public void setAppVersion(int version) {
        store.putInt("app_version", version);
    }

    public long getInstallingAppVersion() {
        return store.getLong("installing_app_version", 0L);
    }

    public void setInstallingAppVersion(long value) {
        store.putLong("installing_app_version", value);
    }

    public void clearInstallingAppVersion() {
        store.remove("installing_app_version");
    }

    public long getLastReqInternalNo() {
        return store.getLong("last_req_internal_no", 0L);
    }

    public void setLastReqInternalNo(long value) {
        store.putLong("last_req_internal_no", value);
    }

    public void clearLastReqInternalNo() {
        store.remove("last_req_internal_no");
    }

    public long getUpgradeInternalNo() {
        return store.getLong("upgrade_internal_no", 0L);
    }

    public void setUpgradeInternalNo(long value) {
        store.putLong("upgrade_internal_no", value);
    }

    public String getUpgradeSubType() { return store.getString("upgrade_sub_type", null);}

    public void setUpgradeSubType(String value) { store.putString("upgrade_sub_type", value);}

    /**
     * Set by DownloadPictureManager only after a downloaded picture matches the configured md5.
     */
    public String getPicturePath() { return store.getString("app_upgrade_picture_path", null);}

    public void setPicturePath(String value) { store.putString("app_upgrade_picture_path", value);}
}
