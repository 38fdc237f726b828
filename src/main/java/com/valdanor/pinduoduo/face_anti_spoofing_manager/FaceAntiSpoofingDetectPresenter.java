/*
 * Drives one face anti-spoofing session as a chain of stages: an init stage, a detector, a result
 * stage and a verify stage. Each stage is built when the one before it reports back, and it is
 * released when it hands over. A video manager lives beside these stages. SDK callbacks arrive
 * here and are forwarded to whichever stage field is set, or dropped when that field is null. All
 * stages share the PresenterConfig session, which carries the SDK, the listeners, the attempt
 * count and the flags. A failure either shows a dialog, whose dismissal restarts from the init
 * stage, or sends a result through CallbackHelper and then finishes the activity.
 */
package com.valdanor.pinduoduo.face_anti_spoofing_manager;

import android.app.Activity;
import android.text.format.DateUtils;
import android.view.View;

import com.valdanor.logger.Logger2;
import com.valdanor.pinduoduo.executor.ThreadBiz;
import com.valdanor.pinduoduo.executor.ThreadPoolManager;
import com.valdanor.pinduoduo.face_anti_spoofing_manager.config.Config;
import com.valdanor.pinduoduo.face_anti_spoofing_manager.entity.DigestInfo;
import com.valdanor.pinduoduo.face_anti_spoofing_manager.entity.ResultCode;
import com.valdanor.pinduoduo.face_anti_spoofing_manager.entity.UploadUrlResponse;
import com.valdanor.pinduoduo.face_anti_spoofing_manager.presenter.Detector;
import com.valdanor.pinduoduo.face_anti_spoofing_manager.presenter.Initializer;
import com.valdanor.pinduoduo.face_anti_spoofing_manager.presenter.PresenterComponent;
import com.valdanor.pinduoduo.face_anti_spoofing_manager.presenter.PresenterConfig;
import com.valdanor.pinduoduo.face_anti_spoofing_manager.presenter.ResultChecker;
import com.valdanor.pinduoduo.face_anti_spoofing_manager.presenter.ResultManager;
import com.valdanor.pinduoduo.face_anti_spoofing_manager.presenter.VideoManager;
import com.valdanor.pinduoduo.face_anti_spoofing_manager.support.CallbackHelper;
import com.valdanor.pinduoduo.face_anti_spoofing_manager.storage.DetectTimeStorage;
import com.valdanor.pinduoduo.face_anti_spoofing_manager.ui.DialogInfo;
import com.valdanor.pinduoduo.faceantispoofing.FaceAntiSpoofingBaseSDK;
import com.valdanor.pinduoduo.faceantispoofing.callback.FaceAntiSpoofingCallback;
import com.valdanor.pinduoduo.faceantispoofing.callback.FaceStateCallback;
import com.valdanor.pinduoduo.faceantispoofing.almighty.model.FaceAction;
import com.valdanor.pinduoduo.faceantispoofing.almighty.model.FaceState;
import com.valdanor.pinduoduo.faceantispoofing.config.DetectConfig;
import com.valdanor.pinduoduo.faceantispoofing.core.TaskScheduler;
import com.valdanor.pinduoduo.faceantispoofing.data.FaceAntiSpoofingEvent;

/**
 * 整体流程控制类
 */
public class FaceAntiSpoofingDetectPresenter implements Detector.DetectorCallback, Initializer.InitializerCallback, ResultChecker.ResultCheckerCallback,
        ResultManager.UrlListener, FaceAntiSpoofingCallback, FaceStateCallback {
    private static final String TAG = "FaceAntiSpoofing.FaceAntiSpoofingDetectPresenter";
    /**
     * Passed to every stage, so attempt counts and flags such as flashEnabled, algorithmReady and
     * active set by one stage are seen by the others.
     */
    private final PresenterConfig session;
    private final FaceAntiSpoofingBaseSDK faceSdk;
    /**
     * Assigned to listener and to session.detector by clearReferences, so calls that arrive after
     * destroy reach this object instead of the released UI callback.
     */
    private final DummyFaceUiCallback dialogEventBus = new DummyFaceUiCallback();
    /**
     * Each stage field is non-null only while that stage is current. releaseStages nulls these
     * four stage fields but not videoPresenter, which this class only ever replaces, in onTimeout,
     * and never sets back to null.
     */
    private Initializer cameraPresenter;
    private Detector almightyPresenter;
    private ResultManager resultPresenter;
    private FaceUiCallback listener;
    private Activity activity;
    private ResultChecker uploadPresenter;
    private VideoManager videoPresenter;
    private final CallbackHelper resultSender;
    /**
     * Set when a failure dialog is queued and cleared when the dialog reports dismiss, cancel or
     * finish. restartIfIdle reads it so that it does not start a second run under an open dialog.
     */
    private boolean dialogShowing;

    public FaceAntiSpoofingDetectPresenter(Activity activity,
                                           final Config config,
                                           FaceUiCallback faceUiCallback,
                                           FaceManagerListener faceManagerListener) {
        this.listener = faceUiCallback;
        this.activity = activity;


        // Passes this presenter as both the base callback and the status callback, so every SDK
        // event enters through the overrides below.
        DetectConfig detectConfig = DetectConfig.builder()
                .setBizType(config.getBizType())
                .setTimeout(config.getTimeoutMillis())
                .setBaseCallback(this)
                .setStatusCallback(this)
                .setSize(720, 1280)
                .build();
        // The SDK is given the Application rather than the Activity that clearReferences later
        // drops.
        faceSdk = new FaceAntiSpoofingBaseSDK(activity.getApplication(), detectConfig);

        session = new PresenterConfig(faceSdk, faceUiCallback,
                faceManagerListener, config);

        resultSender = new CallbackHelper(config.getCallback());
        // DialogInfo.listener is static, so it is set here and cleared in clearReferences.
        // Dismissing the dialog restarts from the init stage. Cancel or finish ends the session
        // with the dialog's code and no ticket.
        DialogInfo.listener = new DialogInfo.ResultListener() {
            @Override
            public void onDismiss() {
                dialogShowing = false;
                startDetection();
            }

            @Override
            public void onCancel(ResultCode code) {
                dialogShowing = false;
                finishDetection(code, null);
            }

            @Override
            public void onFinish(ResultCode code) {
                dialogShowing = false;
                finishDetection(code, null);
            }
        };
    }

    /**
     * Called last in onDestroy. Clearing the static dialog listener and the activity means nothing
     * outside this object keeps reaching the finished screen through this presenter.
     */
    private void clearReferences() {
        listener = dialogEventBus;
        session.detector = dialogEventBus;
        session.listener = null;
        activity = null;
        DialogInfo.listener = null;
    }

    /**
     * Releases each live stage before nulling its field, so a later SDK event finds null and is
     * dropped. The video manager is left alone, so an upload already under way can still be
     * awaited.
     */
    private void releaseStages() {
        stopStage(cameraPresenter);
        stopStage(almightyPresenter);
        stopStage(resultPresenter);
        stopStage(uploadPresenter);

        cameraPresenter = null;
        almightyPresenter = null;
        resultPresenter = null;
        uploadPresenter = null;
    }

    private void stopStage(PresenterComponent presenterComponent) {
        if (presenterComponent != null) {
            presenterComponent.release();
        }
    }

    /**
     * Builds a fresh init stage each time. It is the entry point for the first run, after a dialog
     * is dismissed, and from restartIfIdle.
     */
    public void startDetection() {
        cameraPresenter = new Initializer(session, this);
        cameraPresenter.start();
    }

    /**
     * Hands off from the init stage to the detector. The detector is built here but only started
     * by startAlmighty. metaId and flashRequested are kept on the session for the later stages.
     */
    @Override
    public void onDigestReady(DigestInfo digestInfo, boolean simplify) {
        stopStage(cameraPresenter);
        cameraPresenter = null;
        session.metaId = digestInfo.metaId;
        session.flashRequested = digestInfo.uploadVideo;
        almightyPresenter = new Detector(digestInfo, simplify, session, this);
    }

    /**
     * Does nothing until onDigestReady has built the detector, or after onRestart or releaseStages
     * has cleared it.
     */
    public void startAlmighty() {
        if (almightyPresenter != null)
            almightyPresenter.startDetection();
    }

    @Override
    public void onRestart() {
        // The detector's enabled flag is turned off before release. The result stage then takes
        // over and waits for the SDK result events routed through onStatus(FaceAntiSpoofingEvent)
        // and onError(int).
        if (almightyPresenter != null) {
            almightyPresenter.enabled = false;
        }
        stopStage(almightyPresenter);
        almightyPresenter = null;
        resultPresenter = new ResultManager(session, this);
    }

    @Override
    public void onUploaded(String image, FaceAntiSpoofingEvent faceAntiSpoofingEvent) {
        // The result stage ends here. The verify stage receives the uploaded image and its event,
        // and starts verification at once.
        stopStage(resultPresenter);
        resultPresenter = null;
        uploadPresenter = new ResultChecker(image, faceAntiSpoofingEvent, session, this);
        uploadPresenter.submitVerify();
    }

    @Override
    public void onRetryNeeded() {
        // Forwards a retry to the video manager when one exists, and is ignored otherwise.
        if (videoPresenter != null) {
            videoPresenter.retryUpload(3);
        }
    }

    @Override
    public void onTicketReceived(String ticket) {
        // The ticket marks a successful verification: the verify stage is released, the video
        // upload is retried with an argument of zero when flash is enabled, and then success is
        // reported.
        stopStage(uploadPresenter);
        uploadPresenter = null;
        if (videoPresenter != null && session.flashEnabled) {
            videoPresenter.retryUpload(0);
        }
        sendResultAndFinish(ResultCode.SUCCESS, ticket);
    }

    /**
     * Sends the result and then closes the activity if it is still held. After clearReferences has
     * run, only the result is sent.
     */
    private void finishDetection(final ResultCode code, final String ticket) {
        resultSender.sendResult(code, ticket);
        if (activity != null) {
            activity.finish();
        }
    }

    private void sendResultAndFinish(final ResultCode code, final String ticket) {
        // Waits for the video only when a video manager exists, flash is enabled and the camera
        // config reports blocking uploads. The wait runs as a FAS pool task so that the main
        // thread never blocks on the latch.
        if (videoPresenter != null && session.flashEnabled && session.camera.isVideoUploadBlocking()) {
            Logger2.info(TAG, "[sendResultAndFinishWithVideoBlock] block");
            String name = "FaceAntiSpoofing.FaceAntiSpoofingDetectPresenter#sendResultAndFinish";
            final FaceAntiSpoofingDetectPresenter presenter = this;
            ThreadPoolManager.getInstance().postGroupTask(ThreadBiz.FAS, name,
                    () -> presenter.awaitVideoAndFinish(code, ticket));
        } else {
            finishDetection(code, ticket);
        }
    }

    // Runs off the main thread: waits for the video upload, then finishes on the main thread.
    private void awaitVideoAndFinish(ResultCode code, String ticket) {
        if (videoPresenter != null) {
            try {
                // An interrupt is only logged. The method then continues as if the upload had
                // ended, and uploadSuccess decides the outcome.
                videoPresenter.uploadLatch.await();
            } catch (InterruptedException exception) {
                Logger2.error(TAG, exception.getMessage());
            }
        }
        String name = "FaceAntiSpoofing.FaceAntiSpoofingDetectPresenter#mainThread";
        final FaceAntiSpoofingDetectPresenter presenter = this;
        TaskScheduler.postMainTask(name, () -> presenter.finishAfterUpload(code, ticket));
    }

    private void finishAfterUpload(ResultCode code, String ticket) {
        // Reached only after sendResultAndFinish saw a non-null videoPresenter, which is never
        // nulled afterwards. A failed upload turns a success into a verify failure with
        // VIDEO_UPLOAD_FAIL, so a dialog can still appear.
        if (videoPresenter.uploadSuccess) {
            finishDetection(code, ticket);
        } else {
            onVerifyFailed(20012, ResultCode.VIDEO_UPLOAD_FAIL, null);
        }
    }

    @Override
    public void onStatus(ResultCode code) {
        Logger2.error(TAG, "handleCallbackFailed code: "
                + code.getCode()
                + ", msg: " + code.getMessage());
        // Recoverable codes go through onError and the dialog path. Other codes send the result
        // and close the screen without a dialog.
        if (code.isRecoverable()) {
            onError(20008, code);
        } else {
            finishDetection(code, null);
        }
    }

    public void onUserBack() {
        faceSdk.stopDetection();
        // The user-back dialog appears only if the stored detect time is not today and the
        // algorithm was ready. Saving the time afterwards limits it to one showing per day. In
        // every other case, onStatus decides through isRecoverable.
        if (!DateUtils.isToday(DetectTimeStorage.getFaceDetectTime())
                && session.algorithmReady) {
            onError(20009, ResultCode.USER_BACK);
            DetectTimeStorage.saveFaceDetectTime();
        } else {
            onStatus(ResultCode.USER_BACK);
        }
    }

    @Override
    public void onVerifyFailed(int errorType, final ResultCode resultCode, UploadUrlResponse uploadUrlResponse) {
        // The video manager is told about every failure before the code is sorted.
        if (videoPresenter != null) {
            videoPresenter.handleScene(errorType);
        }
        // A code in the camera config's block list ends the session with the given result code and
        // skips both the dialog and the attempt count.
        for (Integer integer:session.camera.getBlockDialogCodes()) {
            if (errorType == integer.intValue()) {
                Logger2.info(TAG, "[showDialog] match block dialog " + errorType);
                sendResultAndFinish(resultCode, null);
                return;
            }
        }
        // Each dismiss-code entry that matches costs one attempt. Example: with remainingAttempts
        // at 1 and a matching code, the count drops to 0, so the limit error re-enters this method
        // in place of the original dialog.
        for (int code:DialogInfo.dismissCodes) {
            if (errorType == code) {
                session.remainingAttempts--;
                if (session.remainingAttempts <= 0) {
                    onError(20005, ResultCode.FACE_ANTI_SPOOFING_LIMIT);
                    return;
                }
            }
        }

        // The flag is set before the dialog is posted, so restartIfIdle cannot start a run while
        // the dialog is pending.
        dialogShowing = true;
        final FaceAntiSpoofingDetectPresenter presenter = this;
        TaskScheduler.postMainTask(
                "FaceAntiSpoofing.FaceAntiSpoofingDetectPresenter#showDialog",
                () -> presenter.showDialogInUi(errorType, uploadUrlResponse, resultCode));
        // Stages are released right away, while the dialog is still only posted, so SDK events
        // that arrive before it appears are dropped.
        releaseStages();
    }

    private void showDialogInUi(int errorType,
                                UploadUrlResponse uploadUrlResponse, final ResultCode resultCode) {
        listener.showDialog(new DialogInfo(errorType, uploadUrlResponse, resultCode));
    }

    @Override
    public void onError(final int errorType, final ResultCode resultCode) {
        onVerifyFailed(errorType, resultCode, null);
    }

    public View getPreviewView() {
        return faceSdk.getCameraView();
    }

    /**
     * Logs only whether the target stage exists. Every routing method below passes its own label
     * string.
     */
    private static void logStageHandling(String tag, PresenterComponent presenterComponent) {
        Logger2.info(TAG, "[" + tag + "] shall handle: " + (presenterComponent != null));
    }

    @Override
    public void onStop() {
        logStageHandling("onCameraOpened", cameraPresenter);
        // Init-stage events are dropped once onDigestReady or releaseStages has cleared
        // cameraPresenter.
        if (cameraPresenter != null) {
            cameraPresenter.onStop();
        }
    }

    @Override
    public void onStart() {
        logStageHandling("onModelDownload", cameraPresenter);
        if (cameraPresenter != null) {
            cameraPresenter.onStart();
        }
    }

    @Override
    public void onCameraReady() {
        logStageHandling("onFaceAlgorithmReady", cameraPresenter);
        if (cameraPresenter != null) {
            cameraPresenter.onCameraReady();
        }
    }

    @Override
    public void onImageSaved(String model, int version) {
        logStageHandling("onFaceAlgorithmFail", cameraPresenter);
        if (cameraPresenter != null) {
            cameraPresenter.onImageSaved(model, version);
        }
    }

    @Override
    public void onTimeout() {
        // Each call releases any previous video manager and creates a new one. Event routing, the
        // latch and the retries all use the newest instance.
        if (videoPresenter != null) {
            videoPresenter.release();
        }
        videoPresenter = new VideoManager(session, this);
    }

    @Override
    public void onImageError(String path, int errorType) {
        logStageHandling("onVideoRecorded", videoPresenter);
        // Video events are dropped only before the first onTimeout, because the field is never
        // cleared.
        if (videoPresenter != null) {
            videoPresenter.onImageError(path, errorType);
        }
    }

    @Override
    public void onProgress(int error) {
        logStageHandling("onVideoRecordedError", videoPresenter);
        if (videoPresenter != null) {
            videoPresenter.onProgress(error);
        }
    }

    @Override
    public void onStatus(FaceAntiSpoofingEvent event) {
        logStageHandling("onResultSuccess", resultPresenter);
        // Result events reach the result stage only between onRestart and onUploaded.
        if (resultPresenter != null) {
            resultPresenter.onStatus(event);
        }
    }

    @Override
    public void onError(int errorCode) {
        logStageHandling("onResultFail", resultPresenter);
        if (resultPresenter != null) {
            resultPresenter.onError(errorCode);
        }
    }

    @Override
    public void onWarning(int errorCode) {
        logStageHandling("onCameraOpenFail", cameraPresenter);
        if (cameraPresenter != null) {
            cameraPresenter.onWarning(errorCode);
        }
    }

    @Override
    public void onFaceType(FaceAction faceType) {
        logStageHandling("onFirstType", almightyPresenter);
        // Detector events are delivered only between onDigestReady and onRestart. Outside that
        // window, SDK callbacks such as face type changes and flash info are dropped.
        if (almightyPresenter != null) {
            almightyPresenter.onFaceType(faceType);
        }
    }

    @Override
    public void onTypeChanged(FaceAction faceType) {
        logStageHandling("onCurrentType", almightyPresenter);
        if (almightyPresenter != null) {
            almightyPresenter.onTypeChanged(faceType);
        }
    }

    @Override
    public void onStarted(FaceAction currentType) {
        logStageHandling("onCurrentActionSuccess", almightyPresenter);
        if (almightyPresenter != null) {
            almightyPresenter.onStarted(currentType);
        }
    }

    @Override
    public void onSuccess(FaceAction faceType) {
        logStageHandling("onFaceAppear", almightyPresenter);
        if (almightyPresenter != null) {
            almightyPresenter.onSuccess(faceType);
        }
    }

    @Override
    public void onAnalysisStart() {
        logStageHandling("onFaceDisappear", almightyPresenter);
        if (almightyPresenter != null) {
            almightyPresenter.onAnalysisStart();
        }
    }

    @Override
    public void onReadyChanged(boolean isComplete) {
        logStageHandling("onComplete", almightyPresenter);
        if (almightyPresenter != null) {
            almightyPresenter.onReadyChanged(isComplete);
        }
    }

    @Override
    public void onFailure(FaceAction faceType) {
        logStageHandling("onTimeOut", almightyPresenter);
        if (almightyPresenter != null) {
            almightyPresenter.onFailure(faceType);
        }
    }

    @Override
    public void onStatus(FaceState faceState) {
        logStageHandling("onBoundaryState", almightyPresenter);
        if (almightyPresenter != null) {
            almightyPresenter.onStatus(faceState);
        }
    }

    @Override
    public void onDetectionInfo(int index, int total, String color, float intensity) {
        logStageHandling("onFlashReady", almightyPresenter);
        if (almightyPresenter != null) {
            almightyPresenter.onDetectionInfo(index, total, color, intensity);
        }
    }

    @Override
    public void onAnalysisEnd() {
        logStageHandling("onFlashComplete", almightyPresenter);
        if (almightyPresenter != null) {
            almightyPresenter.onAnalysisEnd();
        }
    }

    @Override
    public void onCancelled() {
        logStageHandling("onFlashFailed", almightyPresenter);
        if (almightyPresenter != null) {
            almightyPresenter.onCancelled();
        }
    }

    public void restartIfIdle() {
        // While a dialog is showing, its onDismiss handles the restart instead.
        if (!dialogShowing) {
            startDetection();
        }
    }

    public void onPause() {
        faceSdk.onPause();
    }

    public void onResume() {
        faceSdk.onResume();
    }

    /**
     * Stops the SDK and every pipeline stage, then marks the session inactive through the shared
     * flag.
     */
    public void onStop2() {
        faceSdk.onStop();
        releaseStages();
        session.active = false;
    }

    public void onDestroy() {
        faceSdk.destroy();
        // Reports USER_BACK through CallbackHelper. When that call returns true and a manager
        // listener is still set, the listener is told the user cancelled.
        boolean needFinish = resultSender.sendResult(ResultCode.USER_BACK, null);
        if (needFinish && session.listener != null) {
            session.listener.onUserCancel();
        }
        // Must come last, because it nulls session.listener, which the check above still needs.
        clearReferences();
    }
}
