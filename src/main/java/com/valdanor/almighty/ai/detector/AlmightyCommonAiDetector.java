/*
 * Runs a single AI session behind an asynchronous init, detect and destroy lifecycle. init posts
 * initAndWait to the Almighty thread group. initAndWait parks each caller's callback in
 * pendingCallbacks, allows only one model load at a time and asks AiService to create a task. When
 * that task answers, it stores the resulting BaseAiSession and fans the status out to every parked
 * callback through completeAll or failAllPending. classify, setData, getData, DetectorExecutor
 * tasks and releaseSessions all synchronize on the detector instance, so these steps run one at a
 * time. destroy posts releaseSessions, which clears the tasks and the session and resets the
 * pending state so a later init can load again.
 */
package com.valdanor.almighty.ai.detector;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.valdanor.almighty.Almighty;
import com.valdanor.almighty.ai.context.DisposableTask;
import com.valdanor.almighty.ai.report.AlmightyAiReporter;
import com.valdanor.almighty.ai.result.TensorService;
import com.valdanor.almighty.ai.session.BaseAiSession;
import com.valdanor.almighty.bean.AiResponse;
import com.valdanor.almighty.bean.AiStatus;
import com.valdanor.almighty.bean.AlmightyCallback;
import com.valdanor.almighty.bean.ResultCallback;
import com.valdanor.almighty.bean.StatusCode;
import com.valdanor.almighty.util.FileCheckUtils;
import com.valdanor.almighty.util.TimeUtils;
import com.valdanor.almighty.service.ai.AiDetector;
import com.valdanor.almighty.service.ai.AiReleasable;
import com.valdanor.almighty.service.ai.AiService;
import com.valdanor.almighty.service.ai.AlmightyAiJni;
import com.valdanor.almighty.service.ai.config.AiModelConfig;
import com.valdanor.almighty.service.ai.data.TensorInput;
import com.valdanor.almighty.service.ai.input.TensorRegistry;
import com.valdanor.almighty.service.ai.request.SessionInitParam;
import com.valdanor.almighty.service.ai.result.TensorSource;
import com.valdanor.logger.Logger2;
import com.valdanor.pinduoduo.executor.ThreadBiz;
import com.valdanor.pinduoduo.executor.ThreadPoolManager;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class AlmightyCommonAiDetector extends AiDetector {

    private static final String TAG = "Almighty.AlmightyCommonAiDetector";

    private static final int[] preferredDevices = new int[]{AiModelConfig.Device.GPU.value
    };

    /**
     * Set only from the createTask callback and cleared by releaseSessions; volatile so getJni,
     * which takes no lock, sees the latest value.
     */
    protected volatile BaseAiSession session;
    /**
     * Callbacks of every init call waiting on the current load; guarded by its own monitor, which
     * is distinct from the detector monitor used by classify and the data accessors.
     */
    protected final Set<ResultCallback<AiStatus>> pendingCallbacks = new HashSet<>();
    /**
     * Runs each submitted or executed task under the detector monitor, so that work never overlaps
     * classify, the data accessors or release.
     */
    protected final DetectorExecutor executor = new DetectorExecutor();
    /**
     * True from the first initAndWait that passes the gate until completeAll, failAllPending or
     * releaseSessions resets it; read and written under pendingCallbacks.
     */
    protected volatile boolean initializing;
    /**
     * Model id of the latest load; a second init for the same id joins the pending load, and
     * release reports are tagged with it.
     */
    protected volatile String currentModel;
    /**
     * primarySession holds the handle returned by AiService.createTask; releaseSessions clears
     * each of the three handles under the detector monitor.
     */
    protected volatile AiService.AiTask primarySession;
    protected volatile AiService.AiTask secondarySession;
    protected volatile AiService.AiTask tertiarySession;

    public AlmightyCommonAiDetector(Callable<Boolean> callable) {
    }


    /**
     * 异步初始化检测器。
     * <p>
     * 如果检测器之前未被初始化，或已被初始化但加载了同一模型，则可以执行本函数，否则将无效化。
     * </p>
     *
     * @param context  上下文
     * @param request  会话启动请求，不应为{@code null}
     * @param callback 初始化结果回调，不应为{@code null}
     */
    private void initInBackground(@Nullable Context context, @NonNull final SessionInitParam request,
                                  @NonNull final ResultCallback<AiStatus> callback) {
        Context appContext = DisposableTask.toAppContext(context);
        // Returns at once; all gating and loading happen on an Almighty group thread, and callback
        // is reached only through completeAll, failAllPending or the posted busy rejection.
        ThreadPoolManager.getInstance().postGroupTask(ThreadBiz.Almighty,
            "Almighty#AiInit", () -> {
                initAndWait(request, callback, appContext);
            });
    }


    private void initAndWait(@NonNull SessionInitParam request,
                             @NonNull ResultCallback callback, @Nullable Context context) {
        AlmightyAiReporter.reportDetectorCost(0, request.getModelId(), null, 0);
        // The callback is registered before the gate is checked, so a caller arriving while the
        // same model loads is answered by that load's completeAll. Example: init(A) followed by
        // init(A) leaves two callbacks in the set and makes one createTask call, while init(A)
        // followed by init(B) removes B's callback and answers it with PARAM_ERROR.
        synchronized (pendingCallbacks) {
            pendingCallbacks.add(callback);
            if (initializing) {
                if (FileCheckUtils.isEqual(currentModel, request.getModelId())) {
                    return;
                }
                final String warnMsg = String.format("%s is init, can't init %s at same time!", currentModel, request.getModelId());
                Logger2.warn(TAG, warnMsg);
                pendingCallbacks.remove(callback);
                // The rejection is posted rather than invoked inline, so the callback runs on
                // another thread and not inside the pendingCallbacks lock.
                ThreadPoolManager.getInstance().postGroupTask(ThreadBiz.Almighty,
                    "Almighty#AiInitCallback", new Runnable() {
                        @Override
                        public void run() {
                            callback.callback(new AiStatus(StatusCode.PARAM_ERROR, warnMsg));
                        }
                    });
                return;
            } else {
                this.initializing = true;
            }
        }
        // A session left by an earlier successful init turns this into a no-op that reports
        // SUCCESS to every parked callback and reopens the gate.
        synchronized (this) {
            if(session != null) {
                Logger2.warn(TAG, "initAndWait, already init");
                completeAll(new AiStatus(StatusCode.SUCCESS));
                return;
            }
        }
        // A missing service fails all parked callbacks with PLUGIN_AI_NOT_START and reopens the
        // gate.
        AiService service = Almighty.getService(context, AiService.class);
        if (service == null) {
            Logger2.warn(TAG, "initAndWait, ai service is null");
            completeAll(new AiStatus(StatusCode.PLUGIN_AI_NOT_START));
            return;
        }
        this.currentModel = request.getModelId();
        // createTask answers asynchronously. The session is stored only if the response payload is
        // a BaseAiSession, yet onSessionReady and completeAll run either way, passing on the
        // response's own status.
        primarySession = service.createTask(context, request, request.getTags(),
            new ResultCallback<AiResponse<AiReleasable>>() {
                @Override
                public void callback(AiResponse<AiReleasable> result) {
                    // A null response has no status to pass on, so every parked callback gets
                    // UNKNOWN_ERROR.
                    if (result == null) {
                        Logger2.warn(TAG, "init, createAiSession, result is null");
                        completeAll(new AiStatus(StatusCode.UNKNOWN_ERROR));
                        return;
                    }
                    AiReleasable realSession = result.getData();
                    if (realSession instanceof BaseAiSession) {
                        synchronized (AlmightyCommonAiDetector.this) {
                            AlmightyCommonAiDetector.this.session = (BaseAiSession) realSession;
                        }
                    }
                    onSessionReady();
                    completeAll(result.getStatus());
                }

                @Override
                public void onCancel() {
                    // Cancellation forwards onCancel to every parked callback instead of
                    // delivering a status.
                    failAllPending();
                }
            });
    }

    @Override
    public void init(Context context, SessionInitParam initParam, ResultCallback<AiStatus> callback) {
        // The timer starts on the caller's thread, so the reported cost covers the wait on the
        // Almighty thread group as well as the whole load.
        double start = TimeUtils.now();
        initInBackground(context, initParam, new ResultCallback<AiStatus>() {
            @Override
            public void callback(AiStatus result) {
                float cost = (float)(TimeUtils.now() - start);
                // The caller's callback runs before the cost is reported; with a null callback the
                // load and the report still run.
                if(callback != null) {
                    callback.callback(result);
                }
                AlmightyAiReporter.reportDetectorCost(1, initParam.getModelId(),
                    result, cost);
            }

            @Override
            public void onCancel() {
                if (callback != null) {
                    callback.onCancel();
                }
            }
        });
    }

    /**
     * Posts the same status to each parked callback, then empties the set and reopens the gate;
     * all three steps hold pendingCallbacks, so no init can register or pass the gate in between.
     */
    protected void completeAll(AiStatus result) {
        synchronized (pendingCallbacks) {
            for(AlmightyCallback<AiStatus> callback: pendingCallbacks) {
                postCallback(callback, result);
            }
            pendingCallbacks.clear();
            initializing = false;
        }
    }

    protected void onSessionReady() {
    }

    /**
     * Same teardown as completeAll, but each parked callback receives onCancel instead of a
     * status.
     */
    protected void failAllPending() {
        synchronized (pendingCallbacks) {
            for(ResultCallback<AiStatus> callback: pendingCallbacks) {
                postCancel(callback);
            }
            pendingCallbacks.clear();
            initializing = false;
        }
    }

    private static void invokeCallback(AlmightyCallback callback, Object data) {
        callback.callback(data);
    }

    /**
     * Delivery happens on an Almighty group thread, so the callback does not run inside the
     * detector or pendingCallbacks locks; a null callback is ignored.
     */
    protected <T> void postCallback(AlmightyCallback<T> callback, T data) {
        if (callback != null) {
            ThreadPoolManager.getInstance().postGroupTask(ThreadBiz.Almighty,
                "Almighty#AiInitCallback", () -> invokeCallback(callback, data));
        }
    }

    protected <T> void postCancel(ResultCallback<T> callback) {
        if (callback != null) {
            ThreadPoolManager.getInstance().postGroupTask(ThreadBiz.Almighty,
                "Almighty#AiInitCallback", callback::onCancel);
        }
    }

   @Override
    public void destroy() {
       // Release is asynchronous; releaseSessions waits for the detector monitor, so a classify
       // already in progress finishes before the session goes away.
       ThreadPoolManager.getInstance().postGroupTask(ThreadBiz.Almighty,
           "Almighty#AiDestroy", () -> releaseSessions());
    }

    private void releaseSessions() {
        synchronized (this) {
            if(primarySession != null) {
                // The activity flag is read before start is called, and this release is reported
                // only when the task was inactive at that moment.
                boolean needHttp = primarySession.isActive();
                primarySession.start();
                primarySession = null;
                if (!needHttp) {
                    AlmightyAiReporter.reportDetectorCost(2,
                        currentModel, null, 0);
                }
            }
            if(secondarySession != null) {
                boolean needHttp = secondarySession.isActive();
                secondarySession.start();
                secondarySession = null;
                if (!needHttp) {
                    AlmightyAiReporter.reportDetectorCost(5,
                        currentModel, null, 0);
                }
            }
            if (tertiarySession != null) {
                tertiarySession.start();
                tertiarySession = null;
            }
            // The session is released and cleared inside the monitor, so later classify, setData
            // and getData calls see null and fall back to defaultService or NOT_INIT.
            BaseAiSession destroy = session;
            if (destroy != null) {
                double start = TimeUtils.now();
                destroy.release();
                session = null;
                Logger2.info(TAG, "destroy");
                float cost = (float)(TimeUtils.now() - start);
                AlmightyAiReporter.reportDetectorCost(6, currentModel, null,
                    cost);
            }
        }
        // Parked callbacks are discarded and the gate reopens, so a later init starts a fresh
        // load.
        synchronized (pendingCallbacks) {
            pendingCallbacks.clear();
            initializing = false;
        }
    }


    /**
     * 同步执行检测。<br/>
     * 如多个任务需异步执行，推荐使用 {@link #executor}，以保证线程间同步检测
     *
     * @param registry 输入
     * @return 输出
     */
    public synchronized TensorSource classify(@NonNull TensorRegistry registry) {
        // Shares the detector monitor with the executor, the data accessors and release; without a
        // session it returns TensorService.defaultService instead of failing.
        BaseAiSession localRef = this.session;
        if (null == localRef) {
            Logger2.debug(TAG, "classifyImage, session is null");
            return TensorService.defaultService;
        }
        return localRef.runSession(registry);
    }

    @Override
    public void detect(TensorRegistry registry, AlmightyCallback<TensorSource> callback) {
        // Runs on a work thread; a Throwable thrown during the run is logged and answered with
        // defaultService.
        ThreadPoolManager.getInstance().postWorkTask(ThreadBiz.Almighty,
            "Almighty#AiRun", () -> detectAndCallback(registry, callback));
    }

    private void detectAndCallback(TensorRegistry registry, AlmightyCallback callback) {
        try {
            callback.callback(classify(registry));
        } catch (Throwable throwable) {
            Logger2.info(TAG, "detect", throwable);
            callback.callback(TensorService.defaultService);
        }
    }

    public AlmightyAiJni getJni() {
        // The volatile session is read once, so a concurrent release cannot null it between the
        // check and the call; the result is null until a session is ready.
        BaseAiSession localRef = this.session;
        return null == localRef ? null : localRef.getAiJni();
    }

    @Override
    public void setData(String name, TensorInput data, AlmightyCallback<AiStatus> callback) {
        ThreadPoolManager.getInstance().postGroupTask(ThreadBiz.Almighty,
            "Almighty#AiSetData", () -> setDataInternal(callback, name ,data));
    }

    private void setDataInternal(AlmightyCallback callback, String name, TensorInput data) {
        // Holds the detector monitor so the input write cannot overlap a classify or a release;
        // the setInput status is posted back, or NOT_INIT when no session exists.
        synchronized (this) {
            AlmightyAiJni jni = getJni();
            if (jni == null) {
                postCallback(callback, new AiStatus(StatusCode.NOT_INIT));
                return;
            }
            postCallback(callback, jni.setInput(name, data));
        }
    }


    /**
     * 异步获取数据
     *
     * @param callback 结果回调
     */
    @Override
    public void getData(String name, AlmightyCallback<AiResponse<TensorInput>> callback) {
        ThreadPoolManager.getInstance().postGroupTask(ThreadBiz.Almighty,
            "Almighty#AiGetData", () -> getDataInternal(callback, name));
    }

    private void getDataInternal(AlmightyCallback callback, String name) {
        // Same locking as setDataInternal; posts the model info looked up by name, or a NOT_INIT
        // response when no session exists.
        synchronized (this) {
            AlmightyAiJni jni = getJni();
            if (jni == null) {
                postCallback(callback, AiResponse.ofCode(StatusCode.NOT_INIT));
                return;
            }
            postCallback(callback, jni.getModelInfo(name));
        }
    }

    /**
     * ExecutorService view of the Almighty thread group whose submit and execute paths wrap each
     * task in the detector monitor.
     */
    private class DetectorExecutor implements ExecutorService {

        @NonNull
        @Override
        public <T> Future<T> submit(Callable<T> c) {
            // Scheduled with zero delay; the returned Future yields whatever the callable returns
            // while it holds the lock.
            return ThreadPoolManager.getInstance().scheduleGroupCallable(ThreadBiz.Almighty,
                "Almighty#AiSubmit", () -> callLocked(c), 0, TimeUnit.MILLISECONDS);
        }

        private <T> T callLocked(Callable<T> c) throws Exception {
            synchronized (AlmightyCommonAiDetector.this) {
                return c.call();
            }
        }

        @NonNull
        @Override
        public <T> Future<T> submit(Runnable r, T result) {
            // Wraps the Runnable in a Callable so it takes the same locked submit path; the Future
            // yields the given result after run completes.
            return submit(() -> runWithResult(r, result));
        }

        private <T> T runWithResult(Runnable r, T result) throws Exception {
            r.run();
            return result;
        }

        @NonNull
        @Override
        public Future<?> submit(Runnable r) {
            return ThreadPoolManager.getInstance().scheduleGroupRunnable(ThreadBiz.Almighty,
                "Almighty#AiSubmit", () -> runLockedTask(r), 0, TimeUnit.MILLISECONDS);
        }

        private void runLockedTask(Runnable r) {
            synchronized (AlmightyCommonAiDetector.this) {
                r.run();
            }
        }

        @NonNull
        @Override
        public <T> List<Future<T>> invokeAll(@NonNull Collection<? extends Callable<T>> tasks) throws InterruptedException {
            throw new RuntimeException("not implement");
        }


        @NonNull
        @Override
        public <T> List<Future<T>> invokeAll(@NonNull Collection<? extends Callable<T>> tasks, long timeout, @NonNull TimeUnit unit) throws InterruptedException {
            throw new RuntimeException("not implement");
        }

        @NonNull
        @Override
        public <T> T invokeAny(@NonNull Collection<? extends Callable<T>> tasks) throws ExecutionException, InterruptedException {
            throw new RuntimeException("not implement");
        }

        @NonNull
        @Override
        public <T> T invokeAny(@NonNull Collection<? extends Callable<T>> tasks, long timeout, @NonNull TimeUnit unit) throws ExecutionException, InterruptedException, TimeoutException {
            throw new RuntimeException("not implement");
        }

        @Override
        public void shutdown() {
            // do nothing
        }

        @NonNull
        @Override
        public List<Runnable> shutdownNow() {
            return null;
        }

        @Override
        public boolean isShutdown() {
            return false;
        }

        @Override
        public boolean isTerminated() {
            return false;
        }

        @Override
        public boolean awaitTermination(long timeout, @NonNull TimeUnit unit) throws InterruptedException {
            return false;
        }

        @Override
        public void execute(@NonNull Runnable command) {
            // Posts without returning a Future, under the same detector monitor as submit.
            ThreadPoolManager.getInstance().postGroupTask(ThreadBiz.Almighty,
                "Almighty#AiExecute", () -> runLocked(command));
        }

        private void runLocked(Runnable command) {
            synchronized (AlmightyCommonAiDetector.this) {
                command.run();
            }
        }

    }

}
