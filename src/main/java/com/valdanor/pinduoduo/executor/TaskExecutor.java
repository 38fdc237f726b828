package com.valdanor.pinduoduo.executor;

import java.util.concurrent.Future;

/**
 * 统一任务执行者服务接口。
 */
public interface TaskExecutor {

    /**
     * 向此服务添加一个立即运行的新任务，例如
     * {@link android.os.Handler#post(Runnable)}。
     *
     * @param runnable 要运行的可运行
     *
     * @see android.os.Handler#post(Runnable)
     */
    void postTask(ThreadBiz group, String name, Runnable runnable);

    /**
     * 向此服务添加新的任务并获取Future对象 以取消某些任务、
     * 或检查是否完成。
     *
     * @param runnable 要运行的可运行
     *
     * @return 可用于取消正在运行的任务的交易
     */
    Future<?> scheduleTask(ThreadBiz group, String name, Runnable runnable);
}
