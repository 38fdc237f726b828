/*
 * Base for one-shot AI tasks that report one result and one download notice to a callback supplied
 * by the caller. A run begins with start(callback), which marks both the result phase and the
 * download phase RUNNING. finish and runDownloadCallback each deliver on the Almighty thread pool
 * only while their phase is still RUNNING, then mark it DONE, so each is delivered at most once
 * per run. The no-argument start moves running phases to CANCEL and drops the callback, which
 * silences any later delivery. Helper steps check the environment, fetch the model, load pnn and
 * the required so files, and query model status through JNI, chaining their results through
 * callbacks.
 */
package com.valdanor.almighty.ai.context;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.valdanor.almighty.Almighty;
import com.valdanor.almighty.ai.AiInitializer;
import com.valdanor.almighty.ai.AiSoManager;
import com.valdanor.almighty.ai.report.AlmightyAiReporter;
import com.valdanor.almighty.ai.report.AlmightyCpuUtilsReporter;
import com.valdanor.almighty.ai.session.AlmightyCommonSessionJni;
import com.valdanor.almighty.loader.SoLoader;
import com.valdanor.almighty.bean.AiCallback;
import com.valdanor.almighty.bean.AiStatus;
import com.valdanor.almighty.bean.AlmightyCallback;
import com.valdanor.almighty.bean.Priority;
import com.valdanor.almighty.bean.ResultCallback;
import com.valdanor.almighty.bean.StatusCode;
import com.valdanor.almighty.file.AlmightyFileSystem;
import com.valdanor.almighty.platform.AlmightyHost;
import com.valdanor.almighty.service.ai.AiService;
import com.valdanor.almighty.service.ai.config.AiModelConfig;
import com.valdanor.almighty.service.ai.request.SessionInitParam;
import com.valdanor.almighty.util.DeviceUtils;
import com.valdanor.almighty.util.TimeUtils;
import com.valdanor.logger.Logger2;
import com.valdanor.pinduoduo.executor.ThreadBiz;
import com.valdanor.pinduoduo.executor.ThreadPoolManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class DisposableTask<Callback> implements AiService.AiTask {

    private enum TaskStatus {
        // 任务正在运行
        RUNNING,
        // 任务被取消
        CANCEL,
        // 任务结束
        DONE
    }

    /**
     * Both phases start as DONE, so a task that was never started ignores finish and download
     * calls until start(callback) sets them to RUNNING. They are volatile because isActive and
     * isRunning read them without taking the lock that the synchronized methods hold.
     */
    protected volatile TaskStatus status = TaskStatus.DONE;
    protected volatile TaskStatus downloadStatus = TaskStatus.DONE;
    /**
     * Set by checkEnvironment and used as the id in logs, in finish calls and in the so check.
     */
    protected String taskId;

    protected Callback callback;

    @Override
    public synchronized void start() {
        // Only a RUNNING phase becomes CANCEL, and DONE stays DONE. On an idle task this call
        // therefore only clears the callback.
        if (status == TaskStatus.RUNNING) {
            status = TaskStatus.CANCEL;
        }
        if (downloadStatus == TaskStatus.RUNNING) {
            downloadStatus = TaskStatus.CANCEL;
        }
        callback = null;
    }

    protected synchronized void start(Callback callback) {
        // Resets both phases to RUNNING even after a cancel, so the same object can serve a new
        // run.
        status = TaskStatus.RUNNING;
        downloadStatus = TaskStatus.RUNNING;
        this.callback = callback;
    }

    @Override
    public boolean isActive() {
        // True only when the result phase is DONE, which includes a task that was never started.
        // RUNNING and CANCEL both give false.
        return status == TaskStatus.DONE;
    }

    protected boolean isRunning() {
        return this.status == TaskStatus.RUNNING;
    }

    protected synchronized void runDownloadCallback(ResultCallback<?> callback) {
        Logger2.info(getLogTag(), "callbackDownload, %s, task status:%s", taskId, downloadStatus);
        // The first call while RUNNING posts the notice and sets DONE. Later calls in the same
        // run, and calls after a cancel, only log.
        if (this.downloadStatus == TaskStatus.RUNNING) {
            // The callback runs later on the thread pool and not on the caller's thread, so it may
            // run after the status here has already become DONE.
            ThreadPoolManager.getInstance().postGroupTask(ThreadBiz.Almighty, "Almighty#AiTaskDownload", () -> invokeDownloadCallback(callback));
            downloadStatus = TaskStatus.DONE;
        }
    }

    private static void invokeDownloadCallback(ResultCallback callback) {
        if (callback != null) {
            callback.onComplete();
        }
    }

    protected synchronized <Result> void finish(String id, Result result, AlmightyCallback<Result> callback) {
        Logger2.info(getLogTag(), "finish, %s, task status: %s, result:%s", id, status, result);
        // A task that was cancelled or already finished logs the result and drops it. The stored
        // callback is cleared in every case, so getCallback returns null afterwards.
        if (isRunning()) {
            if (callback != null) {
                ThreadPoolManager.getInstance().postGroupTask(ThreadBiz.Almighty, "Almighty#AiTaskFinish", () -> invokeCallback(callback, result));
            }
            status = TaskStatus.DONE;
        }
        this.callback = null;
    }

    private static void invokeCallback(AlmightyCallback callback, Object data) {
        callback.callback(data);
    }

    protected synchronized Callback getCallback() {
        return this.callback;
    }

    public static Context toAppContext(Context context) {
        if (context instanceof Activity) {
            return context.getApplicationContext();
        }
        return context;
    }

    protected AiStatus checkEnvironment(Context context, SessionInitParam param) {
        // The model id is used when present, otherwise the component name. For example, a null
        // model id with component "abc" gives taskId "abc".
        taskId = TextUtils.isEmpty(param.getModelId()) ? param.getComponentName() : param.getModelId();
        if (TextUtils.isEmpty(taskId)) {
            return new AiStatus(StatusCode.PARAM_ERROR, "id is empty");
        }
        // This check comes after the id check, so a missing id is reported as PARAM_ERROR even on
        // a device without NEON.
        if (!DeviceUtils.isNeonSupported()) {
            return new AiStatus(StatusCode.NOT_SUPPORT_NEON);
        }
        return new AiStatus(StatusCode.SUCCESS);
    }

    protected void runNeonCheck(boolean checkNeon, SessionInitParam param,
                                AlmightyAiReporter.DownloadReport downloadReport,
                                ResultCallback<AiStatus> callback) {
        // With checkNeon false nothing is downloaded. The report records component download 0 and
        // the mapped component name, and the caller gets SUCCESS at once with no onComplete call.
        if (!checkNeon) {
            downloadReport.downloadComponent = 0;
            downloadReport.componentName = getTaskId(param);
            if (callback != null) {
                callback.callback(new AiStatus(StatusCode.SUCCESS));
            }
            return;
        }
        AiResourceHelper.downloadModel(param, downloadReport, new AiCallback<Integer>() {
            @Override
            public void callback(Integer val) {
                if (callback != null) {
                    // A null value from the download is turned into -1 before StatusCode.fromValue
                    // is applied.
                    callback.callback(new AiStatus(StatusCode.fromValue(val == null ? -1 : val)));
                }
            }

            @Override
            public void onComplete() {
                if (callback != null) {
                    callback.onComplete();
                }
            }
        });
    }

    /**
     * Makes sure pnn is loaded, then makes sure the merged engine and common so list is present,
     * reporting each stage through reportFlow with its elapsed time. A failure at the pnn stage
     * ends the chain with that status. Both stages forward onComplete to runDownloadCallback, so
     * the caller's download notice goes out at most once.
     */
    protected void runPnnCheck(Context context, SessionInitParam param,
                               List<String> engine, List<String> common,
                               AlmightyAiReporter.DownloadReport downloadReport, int size,
                               ResultCallback<AiStatus> callback) {
        // The boolean tells whether pnn was already installed before this check.
        AlmightyCpuUtilsReporter.reportSessionCoverage(3, SoLoader.getInstance().isInstalled(context, "pnn"));
        double downloadStart = TimeUtils.now();
        downloadSoIfNeeded(context, param.getBizType(), param.getPriority(), downloadReport, new ResultCallback<AiStatus>() {
            @Override
            public void callback(AiStatus status) {
                AlmightyAiReporter.reportFlow(param.getModelId(), "Pnn", status, size,
                        "pnn", downloadReport.downloadPnn, TimeUtils.now() - downloadStart);
                if (status.code != StatusCode.SUCCESS) {
                    callback.callback(status);
                    return;
                }
                // Engine libraries come first, followed by the common ones not already listed.
                // This same order appears in the report string and in the error message.
                List<String> sos = mergeLists(engine, common);
                String soString = TextUtils.join(",", sos);
                final double soStart = TimeUtils.now();
                AiResourceHelper.ensureSos(context, taskId, sos, param.getBizType(),
                        param.getPriority(), downloadReport, new AiCallback<Integer>() {
                            @Override
                            public void callback(Integer val) {
                                AiStatus s = new AiStatus(StatusCode.fromValue(val));
                                AlmightyAiReporter.reportFlow(param.getModelId(), "So", s, size, soString, downloadReport.downloadSo, TimeUtils.now() - soStart);
                                // Zero means success. Any other value is returned with the whole
                                // so list as its message.
                                if (val == 0) {
                                    callback.callback(new AiStatus(StatusCode.SUCCESS));
                                } else {
                                    callback.callback(new AiStatus(StatusCode.fromValue(val), sos.toString()));
                                }
                            }

                            @Override
                            public void onComplete() {
                                DisposableTask.this.runDownloadCallback(callback);
                            }
                        });
            }

            @Override
            public void onComplete() {
                DisposableTask.this.runDownloadCallback(callback);
            }
        });
    }

    private void downloadSoIfNeeded(Context context, String biz, Priority priority,
                                    AlmightyAiReporter.DownloadReport downloadReport,
                                    ResultCallback<AiStatus> resultCallback) {
        // When pnn already loads, success is reported without onComplete, so this stage triggers
        // no download notice.
        if (AiSoManager.loadPnn(context)) {
            resultCallback.callback(new AiStatus(StatusCode.SUCCESS));
        } else {
            // onComplete fires before the download starts, signalling that a download is under way
            // rather than that it has finished.
            resultCallback.onComplete();
            double cost = TimeUtils.now();
            AiSoManager.downloadPnn(AiResourceHelper.isHighPriority(priority), biz, new AlmightyCallback<AiStatus>() {
                @Override
                public void callback(AiStatus aiStatus) {
                    if (downloadReport != null) {
                        // Records 1 for a successful pnn download and 2 for a failed one, plus the
                        // time the download took.
                        downloadReport.downloadPnn = aiStatus.code == StatusCode.SUCCESS ? 1 : 2;
                        downloadReport.pnnCostTime = (float) (TimeUtils.now() - cost);
                    }
                    if (aiStatus.code == StatusCode.SUCCESS) {
                        // A successful download is followed by a load attempt. If loading fails,
                        // the result becomes DOWNLOAD_SO_SUCCESS_LOAD_FAILED with message "pnn",
                        // and the report gets the same.
                        if (AiSoManager.loadPnn(context)) {
                            resultCallback.callback(new AiStatus(StatusCode.SUCCESS));
                        } else {
                            if (downloadReport != null) {
                                downloadReport.errorCode = StatusCode.DOWNLOAD_SO_SUCCESS_LOAD_FAILED.getValue();
                                downloadReport.errorMsg = "pnn";
                            }
                            resultCallback.callback(new AiStatus(StatusCode.DOWNLOAD_SO_SUCCESS_LOAD_FAILED, "pnn"));
                        }
                    } else {
                        resultCallback.callback(aiStatus);
                    }
                }
            });
        }
    }

    /**
     * Keeps list1's order and appends each item of list2 not yet present. For example, [a, b] and
     * [b, c] give [a, b, c]. list1 may be null, and duplicates already inside list1 are kept.
     */
    private static List<String> mergeLists(List<String> list1, List<String> list2) {
        List<String> merged = list1 == null ? new ArrayList<>() : new ArrayList<>(list1);
        for (String s : list2) {
            if (!merged.contains(s)) {
                merged.add(s);
            }
        }
        return merged;
    }

    /**
     * Runs as a synchronous status query. It checks that the host is up and the model is ready,
     * injects the JNI bindings, then asks the native side for the model status with the resolved
     * device, precision and experiment. It may change param by filling in its experiment.
     */
    public static AiStatus runSession(Context context, SessionInitParam param) {
        AlmightyHost almighty = Almighty.getAlmighty();
        if (almighty == null) {
            return new AiStatus(StatusCode.PLUGIN_AI_NOT_START);
        }
        ArrayList<String> soList = new ArrayList<>();
        AlmightyAIModelManager.ModelInfo modelInfo = new AlmightyAIModelManager.ModelInfo();
        AiStatus status = AlmightyAIModelManager.checkModelAndGetSoList(context, param, soList, modelInfo, true);
        if (status.code != StatusCode.SUCCESS) {
            return status;
        }
        AiInitializer.injectJni();
        AiModelConfig config = param.getConfig();
        AiModelConfig.Device device;
        AiModelConfig.Precision precision;
        // Without a config, the query uses CPU and HIGH precision.
        if (config == null) {
            device = AiModelConfig.Device.CPU;
            precision = AiModelConfig.Precision.HIGH;
        } else {
            device = config.getDevice();
            precision = config.getPrecision();
        }
        if (TextUtils.isEmpty(param.getExperiment())) {
            param.setExperiment(AlmightyAIModelManager.getSubComponentExperimentByModelId(param.getModelId()));
        }

        AlmightyFileSystem fileSystem = almighty.getFileSystem();
        String componentName = modelInfo.getComponentName();
        String componentPath = "";
        // A model with no component name is queried with an empty path and an empty config JSON.
        if (TextUtils.isEmpty(componentName)) {
            modelInfo.setConfigJson("");
        } else {
            // 加载期间保护组件文件
            fileSystem.addBlacklist(Collections.singletonList(componentName));
            componentPath = fileSystem.getPath(componentName);
            if (TextUtils.isEmpty(componentPath)) {
                return new AiStatus(StatusCode.MODEL_NOT_FOUND);
            }
        }
        AiStatus r = AlmightyCommonSessionJni.queryModelStatus(param.getModelId(), componentPath, modelInfo.getConfigJson(),
                param.getMinVersion(), param.getBizType(), param.getModeValue(),
                device.value, precision.value,
                param.getParam(), param.getExperiment());
        // The protection is lifted only after the native query has finished with the component
        // path.
        if (!TextUtils.isEmpty(componentName)) {
            fileSystem.removeBlacklist(Collections.singletonList(componentName));
        }
        return r;
    }

    protected String getLogTag() {
        return "Almighty.AlmightyDisposableTask";
    }

    public static String getTaskId(SessionInitParam param) {
        // Unlike checkEnvironment, a present model id is mapped to its component name instead of
        // being used directly.
        return TextUtils.isEmpty(param.getModelId()) ? param.getComponentName() : AlmightyAIModelManager.getComponentNameByModelId(param.getModelId());
    }
}
