/*
 * Enforces two rolling limits on log uploads, an upload count and a byte total, over 24-hour
 * windows kept in a key-value store so they survive restarts. checkUploadLimit runs before an
 * upload: it resets both counters when the window has expired or the clock went backwards, allows
 * the upload only while both are under their limits, and counts an allowed upload at once.
 * recordNetFlow runs after data is sent and adds the bytes to the stored total. Static fields
 * mirror the stored values and stand in for any counter that reads -1, so all instances share one
 * window.
 */
package com.valdanor.pinduoduo.xlog;

import com.tencent.mars.xlog.PLog;
import com.valdanor.kv.KvManager;
import com.valdanor.kv.KvProvider;
import com.valdanor.logger.Logger2;

import java.util.HashMap;

/**
 * Lazily created singleton; only the store handle lives on the instance, while counters, limits
 * and window start are static.
 */
public class XlogUploadLimitManager {
    private static XlogUploadLimitManager instance = null;
    /**
     * Both public methods check this for null: recordNetFlow then records nothing, and
     * checkUploadLimit then allows every upload.
     */
    private final KvProvider.KvEditor kvStore;
    /**
     * In-memory copy of the upload count, used only when the stored count reads -1.
     */
    private static int uploadCountInWindow;
    private static int maxUploadCount = 10;
    /**
     * 1000*60*60*24 = 86,400,000 ms, one day; this still fits in an int before it is widened to
     * long.
     */
    private static long durationLimit = 1000 * 60 * 60 * 24;
    private static long netFlowDurationLimit = 1000 * 60 * 60 * 24;
    private static long netFlowInWindow;
    /**
     * 最大流量限制(单位byte)
     */
    private static long netFlowLimit = 1024 * 1024 * 300L;
    /**
     * Start of the current window in ms; it stays 0 until the first reset in this process.
     */
    private static long windowStart;

    private XlogUploadLimitManager() {
        kvStore = KvManager.getInstance().createKV("MMKV_MODULE_FOR_UPLOAD_LIMIT", false);
    }

    /**
     * The lock is taken only while the instance is still null, so later calls skip
     * synchronization.
     */
    public static XlogUploadLimitManager getInstance() {
        if (instance == null) {
            synchronized (XlogUploadLimitManager.class) {
                if (instance == null) {
                    instance = new XlogUploadLimitManager();
                }
            }
        }
        return instance;
    }

    /**
     * Does not move or reset the window; only checkUploadLimit does that. Example: stored 1,000
     * and flowLength 500 stores 1,500. Zero or negative lengths change nothing.
     */
    public void recordNetFlow(long flowLength) {
        if (kvStore == null) {
            Logger2.info("XlogUploadLimitManager", "xlog upload kv is null, limit invalid.");
            return;
        }

        if (flowLength > 0) {
            long uploadNetFlow = kvStore.getLong("MMKV_KEY_FOR_UPLOAD_NET_FLOW_LIMIT", 0);
            if (uploadNetFlow == -1) {
                uploadNetFlow = netFlowInWindow;
            }
            uploadNetFlow += flowLength;
            kvStore.putLong("MMKV_KEY_FOR_UPLOAD_NET_FLOW_LIMIT", uploadNetFlow);
            netFlowInWindow = uploadNetFlow;
            PLog.i("XlogUploadLimitManager", "uploadNetFlow:%d  flowlength:%d", uploadNetFlow, flowLength);
        }
    }

    /**
     * Returns true to allow; infos must be non-null when the upload is denied, because the
     * counters and limits are written into it for reporting.
     */
    public boolean checkUploadLimit(HashMap<String, String> infos) {
        if (kvStore == null) {
            Logger2.info("XlogUploadLimitManager", "xlog upload kv is null, limit invalid.");
            return true;// 存储异常，无法校验，则上传不做限制
        }

        boolean uploadBool = false;
        long currentTimeStamp = System.currentTimeMillis();

        int uploadTimes = kvStore.getInt("MMKV_KEY_FOR_UPLOAD_COUNTS", 0);
        long uploadNetFlow = kvStore.getLong("MMKV_KEY_FOR_UPLOAD_NET_FLOW_LIMIT", 0);
        // With no stored timestamp the in-memory window start is used (0 after a fresh start), so
        // both windows reset and the timestamp is stored.
        long lastFirstUploadTimeStamp = kvStore.getLong("MMKV_KEY_FOR_LAST_FIRST_UPLOAD_TIMESTAMP", -1);

        if (uploadTimes == -1) {
            uploadTimes = uploadCountInWindow;
        }
        if (uploadNetFlow == -1) {
            uploadNetFlow = netFlowInWindow;
        }
        if (lastFirstUploadTimeStamp == -1) {
            lastFirstUploadTimeStamp = windowStart;
        }

        // Example: a window that began 25 hours ago gives 90,000,000 > 86,400,000, so both blocks
        // below reset; a negative duration means the device clock moved back and also resets.
        long durationTime = currentTimeStamp - lastFirstUploadTimeStamp;

        // 日志上传时长大于指定时间 || 时间出现异常(手机调整了时间)，重置
        if (durationTime > durationLimit || durationTime < 0) {
            // Both windows have the same length, so the two reset blocks normally run together,
            // and each rewrites the window start.
            kvStore.putInt("MMKV_KEY_FOR_UPLOAD_COUNTS", 0);
            kvStore.putLong("MMKV_KEY_FOR_LAST_FIRST_UPLOAD_TIMESTAMP", currentTimeStamp);
            windowStart = currentTimeStamp;
            uploadCountInWindow = 0;
            uploadTimes = 0;
        }

        // 流量：24小时累计300m,达到最大则不会再次上传
        if (durationTime > netFlowDurationLimit || durationTime < 0) {
            kvStore.putLong("MMKV_KEY_FOR_UPLOAD_NET_FLOW_LIMIT", 0);
            kvStore.putLong("MMKV_KEY_FOR_LAST_FIRST_UPLOAD_TIMESTAMP", currentTimeStamp);
            windowStart = currentTimeStamp;
            netFlowInWindow = 0;
            uploadNetFlow = 0;
        }

        // Both counters must be below their limits. With 9 uploads and 200 MB the upload is
        // allowed and the count becomes 10, so the next call is denied.
        if (uploadTimes < maxUploadCount && uploadNetFlow < netFlowLimit) {
            uploadBool = true;
        }

        if (!uploadBool) {
            infos.put("uploadCounts", String.valueOf(uploadTimes));
            infos.put("uploadCountsLimit", String.valueOf(maxUploadCount));
            infos.put("uploadDurationNetFlow", String.valueOf(netFlowDurationLimit));
            infos.put("uploadDurationLimit", String.valueOf(durationLimit));
            infos.put("lastFirstUploadTimeStamp", String.valueOf(lastFirstUploadTimeStamp));
            infos.put("uploadNetFlow", String.valueOf(uploadNetFlow));
        } else {
            // The count grows when the check passes, before any data is sent, so an upload that
            // later fails still uses up a slot.
            uploadTimes++;
            kvStore.putInt("MMKV_KEY_FOR_UPLOAD_COUNTS", uploadTimes);
            uploadCountInWindow = uploadTimes;
        }

        long costTime = System.currentTimeMillis() - currentTimeStamp;
        Logger2.info("XlogUploadLimitManager",
                "upload limit:%s , current uploadCounts:%d/%d, uploadNetFlow:%d/%d, lastFirstUploadTimeStamp:%d,  cost:%d",
                uploadBool, uploadTimes, maxUploadCount, uploadNetFlow, netFlowLimit, lastFirstUploadTimeStamp, costTime);
        return uploadBool;
    }
}
