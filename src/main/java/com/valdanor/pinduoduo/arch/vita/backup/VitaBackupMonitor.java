/*
 * Reports one decompression of a backup component as events under a fixed group id. The events are
 * a start, a success with wall and CPU cost, a failure with its message, and a not-finished event
 * if neither outcome arrives within DELAY_MILLIS of the start. onStart must be called before
 * onSuccess or onFail, because both cost values are measured from the fields onStart sets. The
 * component id is always sent as its MD5 hash, together with the perceive type given at
 * construction.
 */
package com.valdanor.pinduoduo.arch.vita.backup;

import android.os.SystemClock;

import com.valdanor.logger.Logger2;
import com.valdanor.pinduoduo.arch.vita.context.VitaContext;
import com.valdanor.pinduoduo.arch.vita.utils.Maps;
import com.valdanor.pinduoduo.executor.HandlerBuilder;
import com.valdanor.pinduoduo.executor.SafeHandler;
import com.valdanor.pinduoduo.executor.ThreadBiz;
import com.valdanor.pinduoduo.vita.patch.c.Md5Util;

import java.util.Map;

public class VitaBackupMonitor implements VitaBackupListener {
    private static final String TAG = "Vita.VitaBackupMonitor";

    private static final String KEY_EVENT = "event";
    private static final String KEY_COMP_ID = "compId";
    private static final String KEY_PERCEIVE_TYPE = "perceiveType";

    private static final String KEY_COST_TIME = "costTime";
    private static final String KEY_COST_CPU_TIME = "costCpuTime";
    private static final String KEY_ERR_MSG = "errMsg";

    private static final long GROUP_ID = 91155L;

    private final String compId;
    private final String perceiveType;
    private final SafeHandler handler;
    private long start;
    private long startCpuTime;

    public VitaBackupMonitor(String compId, String perceiveType) {
        this.compId = compId;
        this.perceiveType = perceiveType;
        this.handler = HandlerBuilder.createBackgroundWrapper(ThreadBiz.BS);
    }

    @Override
    public void onStart() {
        start = SystemClock.elapsedRealtime();
        startCpuTime = SystemClock.currentThreadTimeMillis();
        // 超时未完成时上报，成功或失败时按 token 取消
        handler.postAtTimeWithToken("Vita#reportBackup", VitaBackupMonitor.this::reportNotFinishTask, this, SystemClock.uptimeMillis() + DELAY_MILLIS);
        Map tagMap = Maps.create(KEY_EVENT, "decompressStart").put(KEY_COMP_ID, Md5Util.md5OfString(compId)).put(KEY_PERCEIVE_TYPE, perceiveType).map();
        Logger2.info(TAG, "reportStart tagMap: %s", tagMap);
        VitaContext.getVitaReporter().onReport(GROUP_ID, tagMap, null, null, null);
    }

    @Override
    public void onSuccess() {
        // Cancels the pending not-finished report; if the timeout has already fired, both
        // notFinish and decompressSucc are reported for the same run.
        handler.removeTasksAndMessages(this);
        Map tagMap = Maps.create(KEY_EVENT, "decompressSucc").put(KEY_COMP_ID, Md5Util.md5OfString(compId)).put(KEY_PERCEIVE_TYPE, perceiveType).map();
        // Wall time comes from elapsedRealtime and CPU time from currentThreadTimeMillis, which
        // counts only the calling thread, so the CPU figure is meaningful only if this runs on the
        // thread that called onStart. For example, a start at 5 000 and a success at 7 500 give a
        // costTime of 2 500 ms.
        Map longMap = Maps.create(KEY_COST_TIME, SystemClock.elapsedRealtime() - start).put(KEY_COST_CPU_TIME, SystemClock.currentThreadTimeMillis() - startCpuTime).map();
        Logger2.info(TAG, "reportSucc tagMap: %s, longMap: %s", tagMap, longMap);
        VitaContext.getVitaReporter().onReport(GROUP_ID, tagMap, null, null, longMap);
    }

    @Override
    public void onFail(String errMsg) {
        handler.removeTasksAndMessages(this);
        Map tagMap = Maps.create(KEY_EVENT, "decompressFail").put(KEY_COMP_ID, Md5Util.md5OfString(compId)).put(KEY_PERCEIVE_TYPE, perceiveType).map();
        // Failure reports carry the message as a string field and carry no cost values.
        Map stringMap = Maps.create(KEY_ERR_MSG, errMsg).map();
        Logger2.info(TAG, "reportFail tagMap: %s, extraMap: %s", tagMap, stringMap);
        VitaContext.getVitaReporter().onReport(GROUP_ID, tagMap, stringMap, null, null);
    }

    private void reportNotFinishTask() {
        Map tagMap = Maps.create(KEY_EVENT, "notFinish").put(KEY_COMP_ID, Md5Util.md5OfString(compId)).put(KEY_PERCEIVE_TYPE, perceiveType).map();
        Logger2.info(TAG, "reportNotFinish tagMap: %s", tagMap);
        VitaContext.getVitaReporter().onReport(GROUP_ID, tagMap, null, null, null);
    }

    private static final long DELAY_MILLIS = 10 * 1000L;
}
