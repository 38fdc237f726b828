/*
 * Keeps component meta-information for push and pull updates in a persistent key-value store and
 * mirrors it in an in-memory MetaInfoModel, with a file-based lock around each access. The
 * constructor rebuilds the model from storage under the read lock. It clears everything instead
 * when a write was left unfinished or no sequence number was ever stored. pullUpdate merges a full
 * server snapshot and stamps the pull time. pushUpdate applies one incremental change set, but
 * only when its sequence number is exactly one above the current one. Both writers go through
 * tryLockWrite and unlockWrite, which raise and lower the is_updating flag around the write.
 */
package com.valdanor.pinduoduo.arch.vita.client.pushpull;

import com.valdanor.logger.Logger2;
import com.valdanor.pinduoduo.arch.vita.client.pushpull.report.PushCompReporter;
import com.valdanor.pinduoduo.arch.vita.client.pushpull.report.PushResultReporter;
import com.valdanor.pinduoduo.arch.vita.client.pushpull.report.V3CompUpdateReport;
import com.valdanor.pinduoduo.arch.vita.context.VitaContext;
import com.valdanor.pinduoduo.arch.vita.fs.lock.VLock;
import com.valdanor.pinduoduo.arch.vita.storage.IVitaMMKV;
import com.valdanor.pinduoduo.basekit.util.JsonFormatUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CompMetaInfoData {

    private static final String TAG = "Vita.PullPush.CompMetaInfoData";

    private static final String PUSH_PULL_COMP_META_MMKV = "push_pull_comp_meta_mmkv";

    private static final String KEY_UPDATING = "is_updating";
    private static final String KEY_USER_SEQ = "user_seq";
    private static final String KEY_LAST_PULL_TIME = "last_pull_time";
    private static final String KEY_ABANDON_LIST = "abandon_list";
    private static final String KEY_COMP_LIST = "comp_info_list";

    /**
     * Each component's serialized V3RespCompInfo is stored under its own compId key, next to the
     * fixed KEY_* entries. This is why the constructor can clear the whole store in one call.
     */
    protected IVitaMMKV mmkv = VitaContext.getVitaProvider().provideMmkv(PUSH_PULL_COMP_META_MMKV,true, null);

    private MetaInfoModel currentMetaInfoModel;
    /**
     * Readers (the constructor) and writers (pullUpdate, pushUpdate) share this single lock file,
     * so a rebuild never sees a half-written set of keys.
     */
    private final VLock metaInfoLock = VLock.get(new File(VitaContext.getLockFileDir(), "comp_meta_info_v3.vlock"));
    private final long TIME_OUT_MS = 5 * 1000L;

    private static final int IGNORE = 2;
    private static final int TOO_NEW = 1;
    private static final int VALID = 0;

    public CompMetaInfoData() {

        // If the read lock cannot be taken within the timeout, the constructor returns with
        // currentMetaInfoModel left null. Callers then see no model and fall back to pulling.
        if (!metaInfoLock.tryLockRead("create", TIME_OUT_MS)) {
            VitaContext.getErrorReporter().onUnexpected("v3ReadLockFailed");
            return;
        }
        // The default is true, so a store that never finished a write, or was never written at
        // all, is treated as interrupted and wiped.
        boolean isUpdating = mmkv.getBoolean(KEY_UPDATING, true);
        long user_seq = mmkv.getLong(KEY_USER_SEQ, 0);

        if (isUpdating || user_seq == 0) {
            mmkv.clear();
        } else {
            // A missing pull time reads as -1, which makes the model look expired to any age check
            // based on the current time.
            long lastPullTime = mmkv.getLong(KEY_LAST_PULL_TIME, -1);
            List<String> abandonList = JsonFormatUtils.fromJsonList(mmkv.getString(KEY_ABANDON_LIST), String.class);
            List<String> compIdArray = JsonFormatUtils.fromJsonList(mmkv.getString(KEY_COMP_LIST), String.class);

            Map<String, V3RespCompInfo> compIdCompInfoMap = new HashMap<>();
            // Entries whose JSON no longer parses are skipped, so the map may hold fewer
            // components than the stored id list.
            for (String compId : compIdArray) {
                V3RespCompInfo compInfo = JsonFormatUtils.fromJson(mmkv.getString(compId), V3RespCompInfo.class);
                if (compInfo != null) {
                    compIdCompInfoMap.put(compId, compInfo);
                }
            }

            currentMetaInfoModel = new MetaInfoModel(abandonList, compIdCompInfoMap, lastPullTime, user_seq);
        }

        metaInfoLock.unlockRead("create");
    }


    /**
     * 更新方式 频率 触发时机
     * 1. PUSH 实时 服务端下发
     * 2. PULL 每天1次 query/fetch接口拉取信息后开始更新
     */


    public void pullUpdate(PullResp pullResp) {
        // The gray and release entries are built before the lock is taken. They are used only for
        // the report sent after the lock is released.
        Logger2.info(TAG, "execute pull update, user_seq : %s", pullResp.getUserSeq());
        List<PushRemoteComponentInfo> receiveNewCompList = new ArrayList<>();
        for (V3RespCompInfo compInfo : pullResp.getLatest()) {
            PushRemoteComponentInfo grayCompInfo = compInfo.buildGrayCompInfo();
            PushRemoteComponentInfo releaseCompInfo = compInfo.buildReleaseCompInfo();
            if (grayCompInfo != null) {
                receiveNewCompList.add(grayCompInfo);
            }
            if (releaseCompInfo != null) {
                receiveNewCompList.add(releaseCompInfo);
            }
        }

        if (!tryLockWrite("rebuild", TIME_OUT_MS)) {
            return;
        }

        long target_user_seq = pullResp.getUserSeq();

        // The existing model's map is reused and mutated, so a pull adds or overwrites components
        // but never drops ones already held. Absent components reach callers only through the
        // abandon list.
        Map<String, V3RespCompInfo> compIdCompInfoMap = currentMetaInfoModel == null ? new HashMap<>() : currentMetaInfoModel.getCompIdCompInfoMap();

        for (V3RespCompInfo compInfo : pullResp.getLatest()) {
            compIdCompInfoMap.put(compInfo.compId, compInfo);
            mmkv.putString(compInfo.compId, JsonFormatUtils.toJson(compInfo));
        }

        List<String> abandonCompIdList = pullResp.getAbandonList();

        long currentTime = System.currentTimeMillis();

        // The id list, sequence and abandon list are written after every component entry. The
        // updating flag stays true until unlockWrite, so a crash in between makes the next
        // constructor discard the partial data.
        mmkv.putString(KEY_COMP_LIST, Arrays.toString(compIdCompInfoMap.keySet().toArray()));
        mmkv.putLong(KEY_USER_SEQ, target_user_seq);
        mmkv.putString(KEY_ABANDON_LIST, Arrays.toString(pullResp.getAbandonList().toArray()));
        mmkv.putLong(KEY_LAST_PULL_TIME, currentTime);

        // Unlike a push, a pull resets lastPullTime to now, which restarts the validity window
        // checked by the data center.
        currentMetaInfoModel = new MetaInfoModel(abandonCompIdList, compIdCompInfoMap, currentTime, target_user_seq);


        unlockWrite("rebuild");

        // Reporting happens after unlocking, so a slow reporter does not hold the write lock.
        V3CompUpdateReport.reportReceivedNewComp(receiveNewCompList);
    }


    public void pushUpdate(PushResp pushResp) {
        if (currentMetaInfoModel == null) {
            Logger2.info(TAG, "has no local metaInfoModel");
            //丢弃
            return;
        }

        if (!tryLockWrite("update", TIME_OUT_MS)) {
            return;
        }

        Logger2.info(TAG, "execute push update, current user_seq : %s, next user_seq : %s", currentMetaInfoModel.getUserSeq(), pushResp.getUserSeq());

        // The sequence is checked again under the write lock because another writer may have
        // advanced it since the caller's check. For example, with local 5, only a push carrying 6
        // is applied; anything else just unlocks.
        if (currentMetaInfoModel.getUserSeq() + 1 == pushResp.getUserSeq()) {

            long userSeq = pushResp.getUserSeq();

            Map<String, V3RespCompInfo> compIdCompInfoMap = currentMetaInfoModel.getCompIdCompInfoMap();
            List<String> abandonCompList = currentMetaInfoModel.getAbandonList();

            for (PushRemoteComponentInfo remoteCompInfo : pushResp.getLatest()) {
                V3RespCompInfo oldCompInfo = compIdCompInfoMap.get(remoteCompInfo.uniqueName);

                // Operation 1 either creates a new entry from the push data or updates the
                // existing object in place, then persists the result under the component's unique
                // name.
                if (remoteCompInfo.operation == 1) { //新增或更新
                    V3RespCompInfo compInfo;
                    if (oldCompInfo == null) {
                        compInfo = new V3RespCompInfo(remoteCompInfo);
                        compIdCompInfoMap.put(remoteCompInfo.uniqueName, compInfo);
                    } else {
                        compInfo = oldCompInfo;
                        oldCompInfo.updateRemoteInfo(remoteCompInfo);
                    }
                    mmkv.putString(remoteCompInfo.uniqueName, JsonFormatUtils.toJson(compInfo));
                } else if (remoteCompInfo.operation == 2) { //删除
                    if (!abandonCompList.contains(remoteCompInfo.uniqueName)) {
                        abandonCompList.add(remoteCompInfo.uniqueName);
                    }

                    if (oldCompInfo != null) {
                        mmkv.remove(remoteCompInfo.uniqueName);
                        compIdCompInfoMap.remove(remoteCompInfo.uniqueName);
                    }
                }
            }

            mmkv.putString(KEY_COMP_LIST, Arrays.toString(compIdCompInfoMap.keySet().toArray()));
            mmkv.putLong(KEY_USER_SEQ, userSeq);
            mmkv.putString(KEY_ABANDON_LIST, Arrays.toString(abandonCompList.toArray()));

            // lastPullTime is carried over unchanged, so pushes never extend the 24-hour validity
            // that only a pull renews.
            currentMetaInfoModel = new MetaInfoModel(abandonCompList, compIdCompInfoMap, currentMetaInfoModel.getLastPullTime(), userSeq);

            V3CompUpdateReport.reportReceivedNewComp(pushResp.getLatest());
            PushResultReporter.reportPushUpdateSuccess(currentMetaInfoModel.getUserSeq(), pushResp);
            PushCompReporter.report(pushResp.getLatest());
        }

        unlockWrite("update");
    }

    /**
     * When the lock is acquired, the updating flag is set before any data key is touched. Together
     * with unlockWrite, this brackets every write.
     */
    private boolean tryLockWrite(String flag, long timeoutS) {
        boolean lockResult = metaInfoLock.tryLockWrite(flag, timeoutS);
        if (lockResult) {
            mmkv.putBoolean(KEY_UPDATING, true);
        } else {
            VitaContext.getErrorReporter().onUnexpected("v3TryLockFailed");
        }
        return lockResult;
    }

    /**
     * The flag is cleared before the lock is released, so a reader that gets the lock next always
     * sees false after a completed write.
     */
    private void unlockWrite(String flag) {
        mmkv.putBoolean(KEY_UPDATING, false);
        metaInfoLock.unlockWrite(flag);
    }


    /**
     * May return null when storage was empty, inconsistent or locked at construction, and until a
     * pull succeeds.
     */
    public MetaInfoModel getCurrentMetaInfoModel() {
        return currentMetaInfoModel;
    }

}
