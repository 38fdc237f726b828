/*
 * Lazily created singleton that sends upload work to thread pools and caps concurrent uploads with
 * a shared counter. init fetches both GalerieUpload executors from ThreadPoolManager. Only init
 * assigns them, so it must run before executeUploadTask, which checks UploadConfig's
 * single-threadpool flag on every call to pick one. Part-level tasks go straight to the separate
 * GaleriePartTask pool and need no init. tryAcquireSlot and releaseSlot change activeTaskCount
 * under one lock, so each successful acquire should be paired with exactly one release.
 */
package com.valdanor.pinduoduo.common.upload.config;

import com.valdanor.logger.Logger2;
import com.valdanor.pinduoduo.executor.SubExecutor;
import com.valdanor.pinduoduo.executor.TaskExecutor;
import com.valdanor.pinduoduo.executor.ThreadBiz;
import com.valdanor.pinduoduo.executor.ThreadName;
import com.valdanor.pinduoduo.executor.ThreadPoolManager;

public class GalerieThreadManager {
    private SubExecutor fallbackPool;
    private TaskExecutor networkPool;
    /**
     * Number of upload slots currently held; tryAcquireSlot never raises it above 2.
     */
    private int activeTaskCount = 0;
    private final Object lock = new Object();

    /**
     * Holder idiom: INSTANCE is built once, when getInstance first loads this nested class.
     */
    private static class Holder {
        private static final GalerieThreadManager INSTANCE = new GalerieThreadManager();
    }

    public static GalerieThreadManager getInstance() {
        return Holder.INSTANCE;
    }

    public void init() {
        networkPool = ThreadPoolManager.getInstance().getTypeExecutor(ThreadName.GalerieUpload);
        fallbackPool = ThreadPoolManager.getInstance().getTypeSubExecutor(ThreadName.GalerieUpload);
        Logger2.info("Galerie.Upload.GalerieThreadManager", "GalerieThreadManager init");
    }

    /**
     * 根据 AB 实验选择单一线程池或 SubExecutor 执行上传任务
     *
     * @param bizTag  业务标签
     * @param task    上传任务
     */
    public void executeUploadTask(String bizTag, Runnable task) {
        if (UploadConfig.getInstance().isEnableSingleThreadpool()) {
            // 单一线程池模式
            networkPool.postTask(ThreadBiz.Network, "GalerieThreadManager#executeUploadTask", task);
        } else {
            // 旧模式：使用独立的 SubExecutor 池
            fallbackPool.postTask(bizTag, task);
        }
    }

    /**
     * 执行 Part 级并发上传任务
     *
     * @param task 上传任务
     */
    public void executeParallelPartTask(Runnable task) {
        // 使用独立的 GaleriePartTask 线程池
        ThreadPoolManager.getInstance().execute(ThreadName.GaleriePartTask, "GalerieThreadManager#executeParallelPartTask", task);
    }

    /**
     * 尝试获取并发上传槽位
     *
     * @return true 如果获取槽位成功，false 如果并发达到上限
     */
    public boolean tryAcquireSlot() {
        synchronized (lock) {
            // Cap of 2 with no waiting: the count goes 0 to 1 to 2, and a third caller gets false
            // at once until a release brings it back to 1.
            if (activeTaskCount < 2) {
                activeTaskCount++;
                return true;
            }
            return false;
        }
    }

    /**
     * 释放并发槽位
     */
    public void releaseSlot() {
        synchronized (lock) {
            activeTaskCount--;
        }
    }
}
