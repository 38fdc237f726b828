/*
 * Extends the common detector with a FIFO queue, so detect and setData calls run one after another
 * on work threads in arrival order. enqueue appends a task under the taskQueue lock and starts the
 * chain only when nothing is running. runTask runs a task, then either posts the next one or
 * clears running. maxQueueSize and overflowPolicy decide what happens to a task that arrives when
 * the queue is full.
 */
package com.valdanor.almighty.ai.detector;

import android.util.Pair;

import androidx.annotation.NonNull;

import com.valdanor.almighty.Almighty;
import com.valdanor.almighty.ai.result.TensorService;
import com.valdanor.almighty.bean.AiStatus;
import com.valdanor.almighty.bean.AlmightyCallback;
import com.valdanor.almighty.bean.StatusCode;
import com.valdanor.almighty.platform.PuppetHolder;
import com.valdanor.almighty.service.ai.AlmightyAiJni;
import com.valdanor.almighty.service.ai.data.TensorInput;
import com.valdanor.almighty.service.ai.input.TensorRegistry;
import com.valdanor.almighty.service.ai.result.TensorSource;
import com.valdanor.logger.Logger2;
import com.valdanor.pinduoduo.executor.ThreadBiz;
import com.valdanor.pinduoduo.executor.ThreadPoolManager;

import java.util.Deque;
import java.util.LinkedList;

public class AlmightyQueueAiDetector extends AlmightyCommonAiDetector {

    private static final String TAG = "Almighty.AlmightyQueueAiDetector";

    /**
     * 任务队列
     */
    protected final Deque<Pair<String, Runnable>> taskQueue = new LinkedList<>();
    /**
     * True from the first dequeue until a finished task finds the queue empty; read and written
     * under taskQueue.
     */
    protected volatile boolean running = false;
    /**
     * Defaults to Integer.MAX_VALUE with policy NONE; with NONE a full queue still accepts the
     * task, so only the two DISCARD policies drop anything.
     */
    protected int maxQueueSize;
    protected QueuePolicy overflowPolicy;

    public AlmightyQueueAiDetector() {
        super(() -> prepareEnvironment());
        overflowPolicy = QueuePolicy.NONE;
        maxQueueSize = Integer.MAX_VALUE;
    }

    /**
     * PuppetHolder is set up and started before Almighty.isStarted is read.
     */
    private static Boolean prepareEnvironment() throws Exception {
        PuppetHolder.setup();
        PuppetHolder.start();
         return Almighty.isStarted();
    }

    /**
     * 将任务添加到队列中执行
     *
     * @param task     同步任务
     */
    public void enqueue(Runnable task, String threadName) {
        synchronized (taskQueue) {
            // Example with maxQueueSize 2 and tasks a and b queued: DISCARD_TAIL drops the new
            // task c, DISCARD_HEAD appends c and drops a, leaving b and c, and NONE keeps a, b and
            // c.
            if (taskQueue.size() >= maxQueueSize) {
                if (overflowPolicy == QueuePolicy.DISCARD_TAIL) {
                    Logger2.info(TAG, "discard task:%s in tail", threadName);
                } else {
                    taskQueue.addLast(new Pair<>(threadName, task));
                    if (overflowPolicy == QueuePolicy.DISCARD_HEAD) {
                        Pair<String, Runnable> discard = taskQueue.pollFirst();
                        if (discard != null) {
                            Logger2.info(TAG, "discard task:%s in head", discard.first);
                        }
                    }
                }
            } else {
                taskQueue.add(new Pair<>(threadName, task));
            }
            // Starts the chain only when idle, otherwise the running task's completion picks this
            // one up. The check shares the taskQueue lock with runTask's empty check, so a newly
            // added task cannot be left queued with nothing running.
            if (!running) {
                runNextTask();
            }
        }
    }

    private void runNextTask() {
        Pair<String, Runnable> p;
        synchronized (taskQueue) {
            p = taskQueue.pollFirst();
            if (p == null) {
                // queue is empty
                return;
            }
            running = true;
            Logger2.debug(TAG, "run task:%s", p.first);
            // The task is only posted here and runs after the lock is released, so enqueue callers
            // never wait on a running task.
            ThreadPoolManager.getInstance().postWorkTask(ThreadBiz.Almighty, p.first, () -> runTask(p));
        }
    }

    private void runTask(Pair<String, Runnable> p) {
        // The next task is posted only after this one returns, which keeps queued tasks strictly
        // sequential.
        p.second.run();
        synchronized (taskQueue) {
            if (taskQueue.isEmpty()) {
                // all tasks finished
                running = false;
            } else {
                // continue to run other task
                runNextTask();
            }
        }
    }

    /**
     * 将检测任务加入队列执行
     *
     * @param registry 输入
     * @param callback 输出
     */
    @Override
    public void detect(@NonNull TensorRegistry registry,
                    @NonNull AlmightyCallback<TensorSource> callback) {
        // classify still takes the detector monitor, so queued detection also excludes
        // DetectorExecutor work; a failure is answered with defaultService.
        enqueue(new Runnable() {
            @Override
            public void run() {
                try {
                    TensorSource outputs = classify(registry);
                    callback.callback(outputs);
                } catch (Throwable throwable) {
                    Logger2.info(TAG, "detect", throwable);
                    callback.callback(TensorService.defaultService);
                }
            }
        }, "Almighty#AiRun");
    }

    @Override
    public void setData(String name, TensorInput data,  AlmightyCallback<AiStatus> callback) {
        enqueue(new Runnable() {

            @Override
            public void run() {
                // Same lock, NOT_INIT result and posted callback as the base setData, but ordered
                // together with queued detections.
                synchronized (AlmightyQueueAiDetector.this) {
                    AlmightyAiJni jni = getJni();
                    if (jni == null) {
                        postCallback(callback, new AiStatus(StatusCode.NOT_INIT));
                        return;
                    }
                    postCallback(callback, jni.setInput(name, data));
                }
            }
        }, "Almighty#AiSetData");
    }

    /**
     * Overflow behavior that enqueue applies once the queue holds maxQueueSize tasks.
     */
    public enum QueuePolicy {
        NONE,
        DISCARD_HEAD,
        DISCARD_TAIL
    }
}
