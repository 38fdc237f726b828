/*
 * Upgrades stored local component metadata once for each meta-info version. checkUpdate is gated
 * by a config switch and the foreground state; it compares the version saved in MMKV with
 * LocalComponentInfo.COMP_META_INFO_VERSION and, if lower, schedules update after delayMillis.
 * update asks VitaClient for the latest remote info of every local component and converts each
 * answer into a LocalComponentInfo. It writes these through LocalCompInfoManager and then records
 * the new version, so the work is not repeated.
 */
package com.valdanor.pinduoduo.arch.vita.module;

import android.text.TextUtils;

import com.valdanor.logger.Logger2;
import com.valdanor.pinduoduo.arch.vita.IConfigCenter;
import com.valdanor.pinduoduo.arch.vita.IForeground;
import com.valdanor.pinduoduo.arch.vita.IVitaFileManager;
import com.valdanor.pinduoduo.arch.vita.client.FetchReq;
import com.valdanor.pinduoduo.arch.vita.client.RemoteComponentInfo;
import com.valdanor.pinduoduo.arch.vita.client.UpdateComp;
import com.valdanor.pinduoduo.arch.vita.client.VitaClient;
import com.valdanor.pinduoduo.arch.vita.fs.local.LocalCompInfoManager;
import com.valdanor.pinduoduo.arch.vita.model.LocalComponentInfo;
import com.valdanor.pinduoduo.arch.vita.so.VirtualVersions;
import com.valdanor.pinduoduo.basekit.util.JsonFormatUtils;
import com.valdanor.pinduoduo.executor.ThreadBiz;
import com.valdanor.pinduoduo.executor.ThreadPoolManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class CompMetaInfoUpdater {

    private static final String TAG = "Vita.CompMetaInfoUpdater";

    /**
     * MMKV key holding the last meta-info version applied. A missing key reads as 0, which is
     * below the current version 1, so the upgrade runs.
     */
    private static final String CURRENT_COMP_META_INFO_VERSION = "vita_current_comp_meta_info_version";

    private final LocalCompInfoManager localCompInfoManager;
    private final VirtualVersions virtualVersions;
    private final IVitaFileManager vitaFileManager;
    private final IForeground foreground;
    private final IConfigCenter configCenter;
    private final VitaClient vitaClient;

    /**
     * Delay before update runs once checkUpdate schedules it; it is 5000 ms when the six-argument
     * constructor is used.
     */
    private final long delayMillis;

    public CompMetaInfoUpdater(LocalCompInfoManager localCompInfoManager,
                               VirtualVersions virtualVersions,
                               IVitaFileManager vitaFileManager,
                               IForeground foreground,
                               IConfigCenter configCenter,
                               VitaClient vitaClient) {
        this(localCompInfoManager, virtualVersions, vitaFileManager, foreground, configCenter, vitaClient, 5000L);
    }

    public CompMetaInfoUpdater(LocalCompInfoManager localCompInfoManager,
                               VirtualVersions virtualVersions,
                               IVitaFileManager vitaFileManager,
                               IForeground foreground,
                               IConfigCenter configCenter,
                               VitaClient vitaClient,
                               long delayMillis) {
        this.localCompInfoManager = localCompInfoManager;
        this.virtualVersions = virtualVersions;
        this.vitaFileManager = vitaFileManager;
        this.foreground = foreground;
        this.configCenter = configCenter;
        this.vitaClient = vitaClient;
        this.delayMillis = delayMillis;
    }

    /**
     * The version is saved only when update finishes, so every call that passes the checks before
     * then schedules its own run.
     */
    public void checkUpdate() {
        String enable = configCenter.getExpValue("vita_switch_check_comp_meta_info_update", "false");
        // Only the exact string "true" enables the check; the default "false" or any other value
        // returns.
        if (!TextUtils.equals("true", enable)) {
            return;
        }
        // In the background nothing is scheduled and no retry is queued, so a later call is
        // needed.
        if (foreground.isBackground()) {
            return;
        }
        Logger2.info(TAG, "checkUpdate, start");
        int currentVersion = vitaFileManager.getMmkv().getInt(CURRENT_COMP_META_INFO_VERSION, 0);
        // With a stored 0 and a target of 1, 0 < 1 schedules update; once 1 is stored, later calls
        // stop here.
        if (currentVersion < LocalComponentInfo.COMP_META_INFO_VERSION) {
            Logger2.info(TAG, "checkUpdate, ready to update, currentVersion: %s, targetVersion: %s", currentVersion, LocalComponentInfo.COMP_META_INFO_VERSION);
            ThreadPoolManager.getInstance().scheduleGroupTask(ThreadBiz.BS, "CompMetaInfoUpdater#checkUpdate", this::update, delayMillis);
        }
    }

    /**
     * Runs on the BS thread group. The fetch result arrives in a callback, so this method returns
     * before any local record changes.
     */
    private void update() {
        Logger2.info(TAG, "update, start");
        Collection<LocalComponentInfo> localComps = localCompInfoManager.getAllLocalComps();
        // With no local components there is nothing to refresh, so the version is still saved to
        // stop further checks.
        if (localComps.isEmpty()) {
            Logger2.warn(TAG, "update, local component is empty!");
            vitaFileManager.getMmkv().putInt(CURRENT_COMP_META_INFO_VERSION, LocalComponentInfo.COMP_META_INFO_VERSION).commit();
            return;
        }

        FetchReq fetchReq = new FetchReq();
        for (LocalComponentInfo localComp : localComps) {
            // Only names are requested, with no versions, asking for each component's latest info.
            fetchReq.getComponents().add(UpdateComp.fromOnlyName(localComp.uniqueName));
        }
        // Virtual versions are looked up for the keys of the components just added, so this must
        // come after the loop.
        fetchReq.setVirtualVersions(virtualVersions.getLocalVirtualVersions(fetchReq.getComponentKeys()));

        Logger2.info(TAG, "update, start fetch, fetchReq: %s", fetchReq);
        vitaClient.fetch(fetchReq, (code, fetchResp) -> {
            // Only code 0 with a response counts as success. Any failure leaves the version
            // unsaved, so the next checkUpdate tries again.
            if (code == 0 && fetchResp != null) {
                Logger2.info(TAG, "update, fetch success, fetchResp: %s", fetchResp);
                List<LocalComponentInfo> toUpdateComps = new ArrayList<>();
                for (RemoteComponentInfo info : fetchResp.getLatestComponents()) {
                    // Null entries and entries without a name are dropped, because local records
                    // are keyed by uniqueName.
                    if (info == null || TextUtils.isEmpty(info.uniqueName)) {
                        continue;
                    }
                    toUpdateComps.add(RemoteComponentInfo.toLocalComponentInfo(info));
                }
                if (!toUpdateComps.isEmpty()) {
                    Logger2.info(TAG, "update, update local comps, toUpdateComps: %s", JsonFormatUtils.toJson(toUpdateComps));
                    localCompInfoManager.updateLocalComps(toUpdateComps);
                }
                // Saved even when no entry was usable, so an empty successful answer still ends
                // the upgrade.
                vitaFileManager.getMmkv().putInt(CURRENT_COMP_META_INFO_VERSION, LocalComponentInfo.COMP_META_INFO_VERSION).commit();
            } else {
                Logger2.warn(TAG, "update, vita client fetch result code: %s", code);
            }
        });

    }
}
