/*
 * Gives each player instance its own dispatcher, with handlers on the main looper, on the
 * constructing thread's looper and on a dedicated worker thread from the thread pool. The task
 * methods run a task inline when the caller is already on the target looper and asks for no delay,
 * and post it otherwise. Each handler field has its own fair lock, because release nulls the
 * fields from whatever thread calls it. After release, the posting methods find no handler and
 * drop the task. cancelMessages only clears queues, while release also quits the worker thread.
 */
package com.valdanor.pdd_av_fundation.pddplayer.thread;

import android.os.HandlerThread;
import android.os.Looper;

import com.media.tronplayer.util.InnerPlayerGreyUtil;
import com.valdanor.pdd_av_fundation.pddplayer.util.PlayerLogger;
import com.valdanor.pinduoduo.executor.HandlerBuilder;
import com.valdanor.pinduoduo.executor.SafeHandler;
import com.valdanor.pinduoduo.executor.ThreadBiz;
import com.valdanor.pinduoduo.executor.ThreadName;
import com.valdanor.pinduoduo.executor.ThreadPoolManager;

import java.util.concurrent.locks.ReentrantLock;

public class PlayerThreadImpl implements PlayerThread {

    private static final String TAG = "PlayerThreadImpl";
    /**
     * Per-instance identity hash, used only to tell instances apart in log lines.
     */
    private String tag = "" + hashCode();
    /**
     * Fair locks grant waiting threads the lock in arrival order. Each one guards the handler
     * field of the same name, and the work lock also guards the worker thread.
     */
    private ReentrantLock workLock = new ReentrantLock(true);
    private ReentrantLock localLock = new ReentrantLock(true);
    private ReentrantLock mainLock = new ReentrantLock(true);

    private HandlerThread workThread;
    private SafeHandler workHandler;
    private SafeHandler localHandler;
    private SafeHandler mainHandler;

    /**
     * Volatile so that the lock-free worker fast path sees a release made on another thread; it is
     * set only when the worker-thread flag is on.
     */
    private volatile boolean released = false;
    private boolean workThreadOpt = InnerPlayerGreyUtil.isABWithMemCache("ab_workthread_opt_0641", false);
    private boolean removeMainMessage = InnerPlayerGreyUtil.isABWithMemCache("ab_remove_main_message_0642", false);

    public PlayerThreadImpl() {
        PlayerLogger.i(TAG, tag, "constructor ");

        // 创建主线程Handler
        mainHandler = HandlerBuilder.forLooper(ThreadBiz.AVSDK,Looper.getMainLooper())
                .build();

        // 创建调用线程Handler，调用线程没有Looper时使用主线程Looper
        localHandler = HandlerBuilder.forLooper(ThreadBiz.AVSDK,Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper())
                .build();

        // 创建工作线程及其Handler
        if(workThread == null){
            // The worker thread and its handler are created with the instance and live until
            // doRelease quits the thread.
            workThread = ThreadPoolManager.getInstance()
                    .newTypeThread(ThreadName.PlayerSdk);

            workHandler = HandlerBuilder.forLooper(ThreadBiz.AVSDK, workThread.getLooper())
                    .build();
        }
    }

    @Override
    public void runOnMainThread(Runnable task) {
        runOnMainThreadDelayed(task,0);
    }


    @Override
    public void runOnWorkThread(Runnable task) {
        runOnWorkThreadDelayed(task,0);
    }

    /**
     * Called on the worker thread with delay 0, the task runs before this method returns. With
     * delay 100, or from any other thread, it is queued. A null task, or a released instance, does
     * nothing.
     */
    public void runOnWorkThreadDelayed(Runnable task, long delayMs) {
        if(task == null) {
            return;
        }

        boolean runSync = false;
        // With the flag on, the same-thread check reads the handler into a local without locking,
        // so inline runs skip the lock. Only posting takes it, and the null check is repeated
        // under the lock because a release may have run in between.
        if(workThreadOpt) {
            if (released) {
                return;
            }
            SafeHandler handler = workHandler;
            // 已经是同一个线程的情况，还要判断是否delay或者post
            if (handler != null && Looper.myLooper() == handler.getLooper() && delayMs <= 0) {
                runSync = true;
            } else {
                try {
                    workLock.lock();
                    if (workHandler != null) {
                        // 非工作线程或者有delay，则post入队列
                        workHandler.postTaskDelayed("PlayerThreadImpl#runOnWorkThread", task, delayMs);
                    }
                } finally {
                    workLock.unlock();
                }
            }
        } else {
            // On this path the check and the post both happen under the lock, so a concurrent
            // release cannot null the handler between them.
            try {
                workLock.lock();
                if (workHandler != null) {
                    // 已经是同一个线程的情况，还要判断是否delay或者post
                    if (Looper.myLooper() == workHandler.getLooper() && delayMs <= 0) {
                        runSync = true;
                    } else {
                        workHandler.postTaskDelayed("PlayerThreadImpl#runOnWorkThread", task, delayMs);
                    }
                }
            } finally {
                workLock.unlock();
            }
        }
        // The task runs after the lock is released, so a long task, or one that posts more work,
        // does not hold up release or other posters.
        if(runSync){
            task.run();
        }
    }

    /**
     * Same inline-or-post rule as the worker path, tested against the main looper; once the
     * handler is null, the task is dropped even on the main thread.
     */
    public void runOnMainThreadDelayed(Runnable task,long delayMs){
        if(task == null) {
            return;
        }

        boolean runSync = false;
        try {
            mainLock.lock();
            if (mainHandler != null) {
                // 已经是同一个线程的情况，还要判断是否delay或者post
                if (Looper.myLooper() == Looper.getMainLooper() && delayMs <= 0) {
                    runSync = true;
                } else {
                    mainHandler.postTaskDelayed("PlayerThreadImpl#runOnMainThread", task, delayMs);
                }
            }
        }finally {
            mainLock.unlock();
        }

        if(runSync){
            task.run();
        }
    }

    @Override
    public void release(){
        PlayerLogger.i(TAG, tag, "release");
        doRelease();
    }

    /**
     * Runs the same release if the object is collected without an explicit release call.
     */
    @Override
    protected void finalize() throws Throwable {
        PlayerLogger.i(TAG, tag, "finalize");
        doRelease();
        super.finalize();
    }

    /**
     * Removes queued tasks and nulls the main, local and worker handlers in that order, each under
     * its own lock, then quits the worker thread. A second call finds every field null and only
     * logs.
     */
    private void doRelease() {
        PlayerLogger.i(TAG, tag, "doRelease");
        if(workThreadOpt) {
            released = true;
        }

        try {
            mainLock.lock();
            if(mainHandler != null) {
                mainHandler.removeTasksAndMessages(null);
                mainHandler = null;
            }
        }finally {
            mainLock.unlock();
        }


        try {
            localLock.lock();
            if(localHandler != null) {
                localHandler.removeTasksAndMessages(null);
                localHandler = null;
            }
        }finally {
            localLock.unlock();
        }

        try {
            workLock.lock();
            if(workHandler != null) {
                workHandler.removeTasksAndMessages(null);
                workHandler = null;
            }

            if (workThread != null) {
                workThread.quit();
                workThread = null;
                PlayerLogger.i(TAG, tag, "doRelease end");
            }
        }finally {
            workLock.unlock();
        }

    }

    /**
     * Static helper, independent of any instance: it runs the task inline on the main thread and
     * otherwise posts it through the thread pool's main handler, so it keeps working after an
     * instance is released.
     */
    public static void runOnUiThread(Runnable task){
        if(task == null) {
            return;
        }
        if(Looper.myLooper() != Looper.getMainLooper()){
            ThreadPoolManager.getInstance().postMainHandlerTask(ThreadBiz.AVSDK,"PlayerThreadImpl#runOnUIThread",task);
        } else {
            task.run();
        }
    }

    /**
     * Leaves the worker queue and thread untouched; the main queue is cleared only when its grey
     * flag is on.
     */
    @Override
    public void cancelMessages() {
        try {
            localLock.lock();
            if(localHandler != null) {
                localHandler.removeTasksAndMessages(null);
            }
        }finally {
            localLock.unlock();
        }

        if (removeMainMessage) {
            try {
                mainLock.lock();
                if (mainHandler != null) {
                    mainHandler.removeTasksAndMessages(null);
                }
            } finally {
                mainLock.unlock();
            }
        }
    }
}
