/*
 * Runs the staged preload of an AI model: it checks the environment and parameters, resolves the
 * model's component and library list, downloads the component when needed, then runs the so check
 * and, on a first attempt only, initialises a session. Control passes through nested
 * ResultCallback objects, and each stage ends the task through finish with its failing status or,
 * at the end, the final one. Every stage reports its duration through AlmightyAiReporter, with 1
 * marking a first attempt and 0 a retry. start receives the caller's callback before any check
 * runs, and later stages reach it through getCallback().
 */
package com.valdanor.almighty.ai.context;

import android.content.Context;
import android.os.SystemClock;

import com.valdanor.almighty.ai.report.AlmightyAiReporter;
import com.valdanor.almighty.ai.report.AlmightyAiReporter.DownloadReport;
import com.valdanor.almighty.bean.AiStatus;
import com.valdanor.almighty.bean.ResultCallback;
import com.valdanor.almighty.bean.StatusCode;
import com.valdanor.almighty.service.ai.request.SessionInitParam;
import com.valdanor.almighty.util.FileCheckUtils;
import com.valdanor.almighty.util.TimeUtils;
import com.valdanor.logger.Logger2;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds per-task state on top of DisposableTask; needDownload and startTime are written only on a
 * first attempt, so a retry leaves them as they were.
 */
public class AiPreloadTask extends DisposableTask<ResultCallback<AiStatus>> {

    private static final String TAG = "Almighty.AlmightyAiPreloadTask";

    private boolean needDownload;
    private long startTime;

    @Override
    protected String getLogTag() {
        return TAG;
    }

    /**
     * 执行算法预加载
     * @param context 上下文，使用applicationContext
     * @param initParam 初始化参数
     * @param libraries 需要加载的so列表
     * @param retry 是否重试
     * @param report 下载信息
     * @param resultCallback 结果回调
     */
    public void preload(Context context, SessionInitParam initParam, List<String> libraries, final boolean retry,
            DownloadReport report, ResultCallback<AiStatus> resultCallback) {
        start(resultCallback);
        Context appContext = toAppContext(context);
        // Local millisecond stamp, separate from the startTime field, used only to time the
        // parameter check for the Param report.
        double startTime = TimeUtils.nowMillis();
        AiStatus check = checkEnvironment(appContext, initParam);
        if (!retry) {
            needDownload = true;
            this.startTime = SystemClock.elapsedRealtime();
        }
        Logger2.info(TAG, "preload begin, id:%s, minVersion:%d, soList:%s", taskId, initParam.getMinVersion(),
                libraries == null ? "" : libraries.toString());
        AlmightyAiReporter.reportFlow(initParam.getModelId(), "Param", check,
                retry ? 0 : 1, "", 0, TimeUtils.nowMillis() - startTime);
        // A failed environment check ends the task here, so no model check or download is
        // attempted.
        if (check.code != StatusCode.SUCCESS) {
            finish(taskId, check, getCallback());
            return;
        }
        // Filled by checkModelAndGetSoList and captured by the callbacks below, so the
        // post-download re-check and runPnnCheck work on the same list.
        final List<String> soList = new ArrayList<>();
        AlmightyAIModelManager.ModelInfo modelInfo = new AlmightyAIModelManager.ModelInfo();
        AiStatus componentStatus = AlmightyAIModelManager.checkModelAndGetSoList(appContext, initParam, soList, modelInfo, false);
        Logger2.info(TAG, "init, checkModel: %s, " + componentStatus, initParam.toString());
        // On a retry the component is fetched only when the model check failed; on a first attempt
        // it is fetched whenever the check filled in a component name, even if the model already
        // passes.
        boolean downloadComponent;
        if (retry) {
            downloadComponent = componentStatus.code != StatusCode.SUCCESS;
        } else {
            downloadComponent = !FileCheckUtils.isEmpty(modelInfo.getComponentName());
        }

        // Start stamp for the Comp report, which measures the whole neon check and component step.
        double componentStartTime = TimeUtils.nowMillis();
        runNeonCheck(downloadComponent, initParam, report, new ResultCallback() {
            @Override
            public void callback(Object o) {
                onResult((AiStatus) o);
            }

            @Override
            public void onComplete() {
                // Forwards the download-start signal with the task's callback; the nested so-check
                // callback does the same.
                runDownloadCallback(getCallback());
            }

            /**
             * 回调
             *
             * @param status 结果信息
             */
            public void onResult(AiStatus status) {
                AlmightyAiReporter.reportFlow(initParam.getModelId(), "Comp", status,
                        retry ? 0 : 1, report.componentName, report.downloadComponent,
                        TimeUtils.nowMillis() - componentStartTime);
                if (downloadComponent) {
                    // Re-checks the model after the download, passing null for modelInfo since
                    // only the status and soList are needed; a failure here ends the task before
                    // any so work.
                    status = AlmightyAIModelManager.checkModelAndGetSoList(appContext, initParam, soList, null, false);
                    Logger2.info(TAG, "after download, checkModel %s %s", taskId, status);
                    if (status.code != StatusCode.SUCCESS) {
                        finish(taskId, status, getCallback());
                        return;
                    }
                }
                runPnnCheck(appContext, initParam, libraries, soList, report, retry ? 0 : 1,
                        new ResultCallback() {
                    @Override
                    public void callback(Object o) {
                        onResult((AiStatus) o);
                    }

                    @Override
                    public void onComplete() {
                        runDownloadCallback(getCallback());
                    }

                    public void onResult(AiStatus status) {
                        // Any failure from the so check ends the task without creating a session.
                        if (status.code != StatusCode.SUCCESS) {
                            finish(taskId, status, getCallback());
                            return;
                        }
                        // 框架下载成功后，需要init session
                        if (!retry) {
                            // A retry skips session creation, so the status handed to finish is
                            // then the so check's own success status.
                            double startTime = TimeUtils.nowMillis();
                            status = runSession(appContext, initParam);
                            AlmightyAiReporter.reportFlow(initParam.getModelId(),
                                    "Session", status, 1,
                                    "", 0, TimeUtils.nowMillis() - startTime);
                        }
                        finish(taskId, status, getCallback());
                    }
                });
            }
        });
    }
}
