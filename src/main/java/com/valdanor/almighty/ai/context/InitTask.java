/*
 * Initializes an AI session for a model. It checks the environment, lets an AiPreloadTask fetch
 * the resources, then creates the session and delivers it once through the inherited finish. If a
 * downloaded .pnn component fails to create a session with any code except BUSINESS_ERROR while
 * checkNeon is set, the model is downgraded and initialization runs again with checkNeon false. If
 * the component was not downloaded, creation fails and FileCheckUtils.check fails, the model is
 * downloaded again and creation is retried once. The no-argument start cancels both the preload
 * and the pending result.
 */
package com.valdanor.almighty.ai.context;

import android.content.Context;

import com.valdanor.almighty.Almighty;
import com.valdanor.almighty.ai.report.AlmightyAiReporter;
import com.valdanor.almighty.bean.AiCallback;
import com.valdanor.almighty.bean.AiResponse;
import com.valdanor.almighty.bean.AiStatus;
import com.valdanor.almighty.bean.AlmightyCallback;
import com.valdanor.almighty.bean.ResultCallback;
import com.valdanor.almighty.bean.StatusCode;
import com.valdanor.almighty.platform.AlmightyHost;
import com.valdanor.almighty.service.ai.AiReleasable;
import com.valdanor.almighty.service.ai.request.SessionInitParam;
import com.valdanor.almighty.util.FileCheckUtils;
import com.valdanor.almighty.util.TimeUtils;
import com.valdanor.logger.Logger2;

import java.util.List;

public class InitTask extends DisposableTask {

    /**
     * Preload for the current run. Each startTask replaces it, and a cancel clears it.
     */
    private AiPreloadTask session;
    /**
     * Only runs started with checkNeon false report detector results in finish.
     */
    private boolean reportSession = false;

    @Override
    protected void start(/* ResultCallback */ Object callback) {
        startTask((ResultCallback) callback);
    }

    protected synchronized void startTask(ResultCallback callback) {
        super.start(callback);
        session = new AiPreloadTask();
    }

    @Override
    protected synchronized void finish(String id, Object data, AlmightyCallback callback) {
        // Reports only for a live run with reportSession set, a known id and AiResponse data, so
        // cancelled or already finished runs report nothing.
        if (isRunning() && reportSession && id != null && data instanceof AiResponse) {
            AlmightyAiReporter.reportDetectorResult(id, ((AiResponse<?>) data).getStatus());
        }
        super.finish(id, data, callback);
    }

    @Override
    public synchronized void start() {
        // Calls start on the preload and forgets it, then cancels this task's own phases.
        AiPreloadTask preloadTask = session;
        if (preloadTask != null) {
            preloadTask.start();
            session = null;
        }
        super.start();
    }

    public void startInit(Context context, SessionInitParam param, boolean checkNeon, List<String> commonSos, AlmightyAiReporter.DownloadReport downloadReport, ResultCallback<AiResponse<AiReleasable>> callback) {
        startTask(callback);
        AiPreloadTask preloadTask = session;
        // session can already be null here if the no-argument start ran after startTask. The run
        // then stops without a result.
        if (preloadTask == null) {
            return;
        }
        reportSession = !checkNeon;
        // Activity contexts are replaced by the application context for every later step.
        Context finalContext = toAppContext(context);
        AiStatus status = checkEnvironment(finalContext, param);
        if (status.code != StatusCode.SUCCESS) {
            finish(taskId, AiResponse.ofStatus(status), (AlmightyCallback) getCallback());
            return;
        }
        String id = param.getModelId();
        Logger2.info("Almighty.AlmightyAiInitTask", "init begin, id:%s, minVersion:%d, soList:%s",
                id,
                param.getMinVersion(), commonSos == null ? "" : commonSos.toString());
        preloadTask.preload(finalContext, param, commonSos, true, downloadReport, new ResultCallback<AiStatus>() {
            @Override
            public void callback(AiStatus status) {
                if (status.code != StatusCode.SUCCESS) {
                    finish(taskId, AiResponse.ofStatus(status), (AlmightyCallback) getCallback());
                    return;
                }
                double sessionStart = TimeUtils.now();
                AiResponse<AiReleasable> response = createSession(finalContext, param);
                AlmightyAiReporter.reportFlow(id, "Session", response.getStatus(), 0, "", 0, TimeUtils.now() - sessionStart);
                StatusCode code = response.getStatus().code;
                // OPERATION_IS_CONTROLLED counts as success for the retry decisions below.
                boolean success = code == StatusCode.SUCCESS || code == StatusCode.OPERATION_IS_CONTROLLED;


                // When downloadComponent is 1, only a .pnn component with checkNeon set that
                // failed with a code other than BUSINESS_ERROR leads to a downgrade and a restart.
                // Every other outcome finishes with the response.
                if (downloadReport.downloadComponent == 1) {
                    boolean downgradeCheck = checkNeon && downloadReport.componentName.endsWith(".pnn");
                    if (downgradeCheck && !success && code != StatusCode.BUSINESS_ERROR) {
                        AlmightyAIModelManager.downgradeModel(id);
                        // The restart passes checkNeon false, so the second attempt cannot
                        // downgrade again and it sets reportSession.
                        startInit(context, param, false, commonSos, downloadReport, callback);
                    } else {
                        finish(taskId, response, (AlmightyCallback) getCallback());
                    }
                } else if (success) {
                    finish(taskId, response, (AlmightyCallback) getCallback());
                } else if (FileCheckUtils.check(downloadReport.componentName)) {
                    finish(taskId, response, (AlmightyCallback) getCallback());
                } else {
                    // Saved so the report's download flag can be restored after the retry download
                    // overwrites it.
                    int retryDownloadComponent = downloadReport.downloadComponent;
                    double downloadStart = TimeUtils.now();
                    AiResourceHelper.downloadModel(param, downloadReport, new AiCallback<Integer>() {
                        @Override
                        public void callback(Integer val) {
                            AiStatus status = new AiStatus(StatusCode.fromValue(val));
                            AlmightyAiReporter.reportFlow(param.getModelId(), "Create", status, 0, downloadReport.componentName,
                                    downloadReport.downloadComponent, TimeUtils.now() - downloadStart);
                            // 恢复
                            downloadReport.downloadComponent = retryDownloadComponent;

                            // Only a successful re-download leads to one more createSession, to
                            // which the same downgrade rule applies. Otherwise the download code
                            // becomes the result.
                            if (val == StatusCode.SUCCESS.getValue()) {
                                AiResponse<AiReleasable> response = createSession(finalContext, param);
                                boolean downgradeCheck = checkNeon && downloadReport.componentName.endsWith(".pnn");
                                StatusCode code = response.getStatus().code;
                                if (downgradeCheck && code != StatusCode.SUCCESS && code != StatusCode.OPERATION_IS_CONTROLLED
                                        && code != StatusCode.BUSINESS_ERROR) {
                                    AlmightyAIModelManager.downgradeModel(id);
                                    startInit(context, param, false, commonSos, downloadReport, callback);
                                } else {
                                    finish(taskId, response, (AlmightyCallback) getCallback());
                                }
                            } else {
                                StatusCode statusCode = StatusCode.fromValue(val);
                                finish(taskId, AiResponse.ofCode(statusCode), (AlmightyCallback) getCallback());
                            }
                        }

                        @Override
                        public void onComplete() {
                            // After a cancel the download phase is CANCEL, so this call posts
                            // nothing.
                            InitTask.this.runDownloadCallback((ResultCallback) getCallback());
                        }
                    });
                }
            }

            @Override
            public void onComplete() {
                InitTask.this.runDownloadCallback((ResultCallback) getCallback());
            }
        });
    }

    private AiResponse<AiReleasable> createSession(Context context, SessionInitParam param) {
        AlmightyHost almighty = Almighty.getAlmighty();
        // Returns PLUGIN_AI_NOT_START when the host is not up, without calling the model manager.
        if (almighty == null) {
            return AiResponse.ofCode(StatusCode.PLUGIN_AI_NOT_START);
        }
        AiResponse<AiReleasable> result = AlmightyAIModelManager.createSession(almighty, context, param);
        // Non-null data only chooses the log message. The status is returned unchanged either way.
        if (result.getData() != null) {
            Logger2.info("Almighty.AlmightyAiInitTask", "createSession, success, %s", taskId);
        } else {
            Logger2.warn("Almighty.AlmightyAiInitTask", "createSession, failed:%s, %s", taskId, result.getStatus().toString());
        }
        return result;
    }

    @Override
    protected String getLogTag() {
        return "Almighty.AlmightyAiInitTask";
    }
}
