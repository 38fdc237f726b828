/*
 * Runs a liveness check through a shared FaceAntiSpoofingProvider: init starts model loading, the
 * StatusCode reported back sets modelReady, and only then do initActionParam, setColorAndImage and
 * detect reach the provider. initActionParam sends the action list, and on success setNextType
 * activates each action in turn, sets its type and restarts a timeout. Camera frames go to detect,
 * and each FaceResult is handled through TaskScheduler.post, where the FaceState moves the
 * sequence forward and drives the CameraController. After the last action passes, the timer stops
 * and model quality lists are queried. These are merged with per-action issue flags into a
 * FaceAntiSpoofingEvent passed to setEvent.
 */
package com.valdanor.pinduoduo.faceantispoofing.core;

import android.content.Context;

import com.valdanor.almighty.bean.AiCallback;
import com.valdanor.almighty.bean.AiResponse;
import com.valdanor.almighty.bean.AiStatus;
import com.valdanor.almighty.bean.LiveFaceData;
import com.valdanor.almighty.bean.StatusCode;
import com.valdanor.almighty.service.ai.data.ObjectTensor;
import com.valdanor.almighty.service.ai.data.TensorInput;
import com.valdanor.logger.Logger2;
import com.valdanor.pinduoduo.faceantispoofing.almighty.FASQualityInfo;
import com.valdanor.pinduoduo.faceantispoofing.almighty.FaceAntiSpoofingParams;
import com.valdanor.pinduoduo.faceantispoofing.almighty.FaceAntiSpoofingProvider;
import com.valdanor.pinduoduo.faceantispoofing.almighty.model.FaceAction;
import com.valdanor.pinduoduo.faceantispoofing.almighty.model.FaceResult;
import com.valdanor.pinduoduo.faceantispoofing.almighty.model.FaceState;
import com.valdanor.pinduoduo.faceantispoofing.callback.CameraController;
import com.valdanor.pinduoduo.faceantispoofing.callback.PreviewController;
import com.valdanor.pinduoduo.faceantispoofing.config.DetectConfig;
import com.valdanor.pinduoduo.faceantispoofing.data.ActionParam;
import com.valdanor.pinduoduo.faceantispoofing.data.FaceAntiSpoofingEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Acts as the provider's AiCallback: callback delivers the initialization StatusCode and
 * onComplete reopens preview with the model marked not ready.
 */
public class FaceAntiSpoofingManager implements AiCallback {
    private static final String TAG = "FaceAntiSpoofing.FaceAntiSpoofingManager";

    /**
     * 活体动作列表
     */
    private List<FaceAction> actionList = new ArrayList<>();

    /**
     * 当前活体类型对应列表的位置
     */
    private int actionIndex;

    /**
     * 当前闪色对应列表的位置
     */
    private int colorIndex;

    /**
     * 活体动作的个数
     */
    private int actionCount = 0;

    /**
     * 检测是否超时
     */
    private boolean isTimeOut;

    /**
     * 超时时长
     */
    private long timeOutMillis;

    /**
     * 上一次的人脸状态
     */
    private FaceState previousState;
    /**
     * Action under check; it is passed to classifyImage, and results whose type differs from it
     * are dropped.
     */
    private FaceAction currentAction;

    /**
     * firstFrame为true，表明是第一帧画面，没有人脸区域
     */
    private boolean firstFrame = true;

    /**
     * 标记是否处于参活状态
     */
    private boolean actionInProgress;

    /**
     * 标记反活体模型是否初始化成功
     */
    private volatile boolean modelReady = false;

    /**
     * 标记当前的闪色结果是否送入almighty
     */
    private boolean colorPending;

    /**
     * 标识质量信息
     */
    private int brightnessFlag;
    /**
     * Like brightnessFlag, set to 1 when that problem state appears during the current action,
     * reset to 0 by setNextType, and appended to intLists when the action passes.
     */
    private int occlusionFlag;
    private int angleFlag;

    /**
     * Obtained once in the constructor; only init checks it for null.
     */
    private final FaceAntiSpoofingProvider almightyService;
    /**
     * Built by handleQualityInfo after the last action and handed to setEvent by onActionSuccess.
     */
    private FaceAntiSpoofingEvent qualityResult;
    /**
     * Receives the model initialization outcome (closePreview, setCameraId) and the openPreview
     * call from onComplete.
     */
    private PreviewController modelCallback;
    /**
     * Receives detection UI updates; set through setActionCallback and cleared by destroy, so
     * every use checks for null.
     */
    private CameraController actionCallback;

    private DetectConfig config;

    /**
     * 为true时，超时处理延后到置为false时执行
     */
    private boolean qualityInfoPending;

    /**
     * Keyed by "brightness_list", "occlusion_list" and "angle_list"; each key gets one list per
     * quality query. The event built in handleQualityInfo holds these same map objects.
     */
    private final Map<String, List<List<Float>>> floatLists = new HashMap<>();
    /**
     * One 0/1 entry per passed action for each key; for example, two actions with a brightness
     * problem only in the second give brightness_list [0, 1].
     */
    private final Map<String, List<Integer>> intLists = new HashMap<>();

    public FaceAntiSpoofingManager() {
        almightyService = FaceAntiSpoofingProvider.getInstance();
    }

    /**
     * A single instance is kept so removeTask can cancel the exact runnable that postDelayed
     * scheduled.
     */
    private final Runnable timeOutRunnable = this::onTimeOut;

    /**
     * While quality info is pending, the timeout is only recorded in isTimeOut;
     * setQualityReadable(false) then runs handleTimeOut.
     */
    private void onTimeOut() {
        Logger2.error(TAG, "time out" + (this.qualityInfoPending ? " but pending" : ""));
        if (qualityInfoPending) {
            // 挂起时只记录超时，稍后再处理
            this.isTimeOut = true;
        } else {
            handleTimeOut();
        }
    }

    /**
     * Clearing actionInProgress makes handleDetectResult ignore later frames, and resetting
     * actionIndex sends the next setNextType back to the first action.
     */
    private void handleTimeOut() {
        Logger2.error(TAG, "handle time out");
        actionInProgress = false;
        actionIndex = 0;
        if (actionCallback != null) {
            actionCallback.setLevel(currentAction);
        }
    }

    /**
     * Config and timeout are stored before the null check, so they are set even when no provider
     * exists. The initialization result comes back through callback.
     */
    public void init(Context context, DetectConfig faceConfig, PreviewController modelCallback) {
        this.config = faceConfig;
        timeOutMillis = faceConfig.getTimeout();
        this.modelCallback = modelCallback;
        if (almightyService == null) {
            return;
        }
        // 初始化反活体
        almightyService.initialize(context, 5, faceConfig.getBizType(), this);
    }

    /**
     * The provider must pass a StatusCode here; any other type fails the cast.
     */
    @Override
    public void callback(Object data) {
        handleModelResult((StatusCode) data);
    }

    /**
     * Clearing modelReady makes the gated entry points return early until a later SUCCESS result.
     */
    @Override
    public void onComplete() {
        Logger2.info(TAG, "download face anti spoofing model");
        modelReady = false;
        if (modelCallback != null) {
            modelCallback.openPreview();
        } else {
            Logger2.info(TAG, "[onDownload] callback null");
        }
    }

    /**
     * 处理反活体模型初始化结果
     */
    public void handleModelResult(StatusCode code) {
        // Without modelCallback, the result is dropped and modelReady keeps its earlier value.
        if (modelCallback == null) {
            Logger2.error(TAG, "[callback] callback is null");
            return;
        }
        if (code == StatusCode.SUCCESS) {
            modelReady = true;
            modelCallback.closePreview();
        } else {
            modelReady = false;
            // On failure, the status code's value is forwarded through setCameraId.
            modelCallback.setCameraId(code.getValue());
        }
        Logger2.info(TAG, "face anti spoofing model ready: " + modelReady);
    }

    /**
     * 设置反活体动作参数，若反活体模型尚未初始化成功，则直接返回
     *
     * @param actionParam     动作参数
     */
    public void initActionParam(ActionParam actionParam) {
        if (!modelReady) {
            Logger2.warn(TAG, "[initActionParam] face anti spoofing not init");
            return;
        }
        Logger2.info(TAG, "face anti spoofing initActionParam");
        // Resets the session so the new list starts at its first action, with no previous state
        // and the first-frame skip armed.
        actionIndex = 0;
        List<FaceAction> type = actionParam.getActionList();
        actionCount = type.size();
        previousState = null;
        firstFrame = true;
        floatLists.clear();
        intLists.clear();

        this.actionList = type;

        // The action count goes in type and the cache directory in key. The reply goes to
        // onInitActionParamResult, which starts the first action only on SUCCESS.
        FaceAntiSpoofingParams params = new FaceAntiSpoofingParams();
        params.name = "init_action_param";
        params.type = actionCount;
        params.key = config.getCacheDir();
        params.value = actionParam.getValue();
        params.threshold = actionParam.getThreshold();
        almightyService.feedInput(params, this::onInitActionParamResult);
    }

    private void onInitActionParamResult(AiStatus aiStatus) {
        if (aiStatus.code == StatusCode.SUCCESS) {
            setNextType();
        } else {
            Logger2.error(TAG, "[initActionParam] error");
        }
    }

    /**
     * 设置反活体闪光动作参数，若反活体模型尚未初始化成功，则直接返回
     */
    public void initLightReflectionParam() {
        if (!modelReady) {
            Logger2.warn(TAG, "[initLightReflectionParam] face anti spoofing not init");
            return;
        }
        // Resets the flash counter reported through setMaxRetry and drops any pending flash.
        colorIndex = 0;
        colorPending = false;
        Logger2.info(TAG, "face anti spoofing initLightReflectionParam");
        almightyService.initLightReflection();
    }

    /**
     * Does nothing once actionIndex reaches the list size. Otherwise it activates the action,
     * clears the three issue flags and gives the action its own full timeout.
     */
    public void setNextType() {
        Logger2.info(TAG, "[setType]: " + actionIndex);
        if (actionIndex < actionList.size()) {
            actionInProgress = true;
            brightnessFlag = 0;
            occlusionFlag = 0;
            angleFlag = 0;
            currentAction = actionList.get(actionIndex);
            applyActionType(currentAction);
            postTimeOutRunnable();
        }
    }

    private void applyActionType(FaceAction action) {
        if (modelReady) {
            Logger2.info(TAG, "face anti spoofing setType %d", action.getValue());
            almightyService.setType(action, this::onSetTypeResult);
        } else {
            Logger2.warn(TAG, "[setType] face anti spoofing not init");
        }
    }

    /**
     * 获取setType结果
     *
     * @param aiStatus setType时返回值
     */
    private void onSetTypeResult(AiStatus aiStatus) {
        // The provider reports on its own thread, so the result is reposted through TaskScheduler
        // before any UI callback.
        Logger2.info(TAG, "[setType] almightyAiStatus: " + aiStatus);
        //回调到主线程
        postSetTypeResult(aiStatus);
    }

    /**
     * 将setType结果发送到主线程回调
     *
     * @param aiStatus setType时返回值
     */
    private void postSetTypeResult(AiStatus aiStatus) {
        TaskScheduler.post("FaceAntiSpoofing.FaceAntiSpoofingManager#callbackSetTypeOnMainThread",
            () -> handleSetTypeResult(aiStatus));
    }

    /**
     * setFaceType is called only for the first action, and setRotation for every action whose type
     * was set.
     */
    private void handleSetTypeResult(AiStatus aiStatus) {
        if (aiStatus.code == StatusCode.SUCCESS) {
            if (actionCallback != null) {
                if (actionIndex == 0) {
                    actionCallback.setFaceType(currentAction);
                }
                actionCallback.setRotation(currentAction);
            }
        } else {
            Logger2.info(TAG, "[setType] error");
        }
    }

    /**
     * 重新开始超时计时
     */
    public void postTimeOutRunnable() {
        Logger2.info(TAG, "[postTimeOutRunnable]");
        // Removing the pending timer first keeps a single timer active. Clearing both flags stops
        // a timeout from an earlier action from being replayed by setQualityReadable.
        TaskScheduler.removeTask(timeOutRunnable);
        qualityInfoPending = false;
        isTimeOut = false;
        TaskScheduler.postDelayed("FaceAntiSpoofing.FaceAntiSpoofingManager#postTimeOutRunnable", timeOutRunnable, timeOutMillis);
    }

    /**
     * 设置闪色
     *
     * @param color 颜色
     * @param filePath 保存路径
     */
    public void setColorAndImage(String color, String filePath) {
        if (!modelReady) {
            Logger2.warn(TAG, "[setColor] face anti spoofing not init");
            return;
        }

        Logger2.info(TAG, "[setColor] color: " + color);
        Logger2.info(TAG, "[setImagePath] image path: " + filePath);
        actionInProgress = true;
        almightyService.setColor(color, filePath);
        // Set after setColor, so the next COLOR_OK result counts as this flash's outcome.
        colorPending = true;
    }

    /**
     * 设置是否进行参活
     *
     * @param actionInProgress 是否进行参活的标记
     */
    public void setActionInProgress(boolean actionInProgress) {
        this.actionInProgress = actionInProgress;
        // Any pending flash result is discarded along with the new progress state.
        colorPending = false;
    }

    public void stopTimeOutRunnable() {
        Logger2.info(TAG, "[stopTimeOutRunnable]");
        TaskScheduler.removeTask(timeOutRunnable);
    }

    public void setQualityReadable(boolean qualityInfoPending) {
        // A deferred timeout runs only on a true-to-false change. For example, a timeout while
        // pending sets isTimeOut, and a later setQualityReadable(false) calls handleTimeOut.
        if (!qualityInfoPending && this.qualityInfoPending && this.isTimeOut) {
            handleTimeOut();
        }
        this.qualityInfoPending = qualityInfoPending;
    }

    public void detect(LiveFaceData liveFaceData) {
        if (modelReady) {
            // Results return on the provider's side and are reposted to handleDetectResult.
            almightyService.classifyImage(liveFaceData, currentAction, this::postDetectResult);
        } else {
            Logger2.warn(TAG, "[detect] face anti spoofing not init");
        }
    }

    private void postDetectResult(FaceResult faceResult) {
        TaskScheduler.post("FaceAntiSpoofing.FaceAntiSpoofingManager#callbackResultOnMainThread",
            () -> handleDetectResult(faceResult));
    }

    private void handleDetectResult(FaceResult faceResult) {
        // The first result after initActionParam is skipped whatever it contains.
        if (firstFrame) {
            Logger2.info(TAG, "first frame no face");
            firstFrame = false;
            return;
        }
        if (!actionInProgress) {
            return;
        }
        if (actionCallback == null) {
            Logger2.error(TAG, "OnDetectCallback null");
            return;
        }

        // Once every action has passed, results still flow only while actionCallback reports
        // running, as during a flash.
        if (actionIndex >= actionList.size() && !actionCallback.isRunning()) {
            Logger2.info(TAG, "detect face anti spoofing result complete and not flashing");
            return;
        }

        if (faceResult == null) {
            Logger2.error(TAG, "face anti spoofing result null");
            return;
        }

        //当前动作结果，是否是当前请求返回
        if (faceResult.getType() != currentAction) {
            Logger2.error(TAG, "result is not current type");
            return;
        }

        FaceState faceState = faceResult.getState();
        switch (faceState) {
            // 当前动作完成
            case OK:
                // The action's issue flags are recorded before actionIndex is compared with
                // actionCount. With actionCount 3, the first OK moves to action 2, and the third
                // stops the timer and requests quality info.
                actionInProgress = false;
                actionIndex++;
                addToListMap(intLists, "brightness_list", brightnessFlag);
                addToListMap(intLists, "occlusion_list", occlusionFlag);
                addToListMap(intLists, "angle_list", angleFlag);
                if (actionIndex == actionCount) {
                    // 全部类型检测成功
                    Logger2.info(TAG, "face anti spoofing complete");
                    // 停止计时
                    TaskScheduler.removeTask(timeOutRunnable);
                    requestQualityInfo();
                } else if (actionIndex < actionCount) {
                    // 未完成所有动作，进行下一动作
                    setNextType();
                } else {
                    // 状态异常，超出动作个数
                    Logger2.info(TAG, "not invalid");
                }
                break;
            case NO_FACE:
                // start fires only on entering NO_FACE, not on every frame without a face.
                if (previousState != FaceState.NO_FACE) {
                    //人脸消失
                    Logger2.info(TAG, "face disappear");
                    actionCallback.start();
                }
                break;
            case WAITING:
                // setMode fires when the face returns after a state that is not OK, COLOR_OK or
                // WAITING.
                if (isFaceAppear()) {
                    //检测到人脸出现
                    Logger2.info(TAG, "[FaceAntiSpoofingState.WAITING] face appear");
                    actionCallback.setMode(currentAction);
                }
                break;
            case COLOR_OK:
                Logger2.info(TAG, "color ok: " + colorPending);
                //闪色检测成功
                if (colorPending) {
                    actionCallback.setMaxRetry(++colorIndex);
                } else if (isFaceAppear()) {
                    //检测到人脸出现
                    Logger2.info(TAG, "[FaceAntiSpoofingState.COLOR_OK] face appear");
                    actionCallback.setMode(currentAction);
                }
                colorPending = false;
                break;
            case FACE_LARGE:
            case FACE_SMALL:
            case BRIGHTNESS:
            case ANGLE_LARGE:
            case OCCLUSION:
                // Reported only on a change of state; the flags stay at 1 until the next
                // setNextType.
                if (faceState != previousState) {
                    Logger2.info(TAG, "occlusion state: " + faceState);
                    actionCallback.setFaceStatus(faceState);

                    // 若光照、遮挡、角度异常则将其记录
                    if (faceState == FaceState.BRIGHTNESS) {
                        brightnessFlag = 1;
                    } else if (faceState == FaceState.OCCLUSION) {
                        occlusionFlag = 1;
                    } else if (faceState == FaceState.ANGLE_LARGE) {
                        angleFlag = 1;
                    }

                }
                break;
            default:
                break;
        }
        // Every result that passes the guards updates previousState, including OK and unlisted
        // states.
        previousState = faceState;
    }

    /**
     * True when previousState is null, NO_FACE or one of the face-quality problem states.
     */
    private boolean isFaceAppear() {
        return previousState != FaceState.OK &&
            previousState != FaceState.COLOR_OK &&
            previousState != FaceState.WAITING;
    }

    private void onActionSuccess() {
        Logger2.info(TAG, "[callbackCurrentActionSuccess]");
        if (actionCallback != null) {
            actionCallback.setPreviewMode(currentAction);
            // setEvent fires only after the last action, because handleQualityInfo is reached only
            // when actionIndex equals actionCount.
            if (actionIndex == actionCount) {
                actionCallback.setEvent(qualityResult);
            }
        }
    }

    /**
     * 获取质量信息
     */
    private void requestQualityInfo() {
        almightyService.queryAiResult("fas_quality_info_reader", this::handleQualityInfo);
    }

    /**
     * When the query fails or the data is not an FASQualityInfo, floatLists gains nothing, but the
     * event is still built and onActionSuccess is still posted.
     */
    private void handleQualityInfo(AiResponse aiResponse) {
        Logger2.info(TAG, "[getQualityInfo] code: " + aiResponse.getStatus());
        if (aiResponse.getStatus().code == StatusCode.SUCCESS) {
            TensorInput tensorInput = (TensorInput) aiResponse.getData();
            if (tensorInput instanceof ObjectTensor) {
                Logger2.info(TAG, "[getQualityInfo] AlmightyObjectAiData");
                Object object = ((ObjectTensor) tensorInput).getData();
                if (object instanceof FASQualityInfo) {
                    FASQualityInfo qualityInfo = (FASQualityInfo) object;
                    // toList converts each quality array, and each conversion is appended as one
                    // more list under its key.
                    addToListMap(floatLists, "brightness_list", qualityInfo.toList(qualityInfo.brightnessList));
                    addToListMap(floatLists, "occlusion_list", qualityInfo.toList(qualityInfo.occlusionList));
                    addToListMap(floatLists, "angle_list", qualityInfo.toList(qualityInfo.angleList));
                    Logger2.info(TAG, "[getQualityInfo] update quality list map success");
                }
            }
        }

        // 保存结果
        qualityResult = new FaceAntiSpoofingEvent();
        qualityResult.floatLists = floatLists;
        qualityResult.intLists = intLists;

        TaskScheduler.post("FaceAntiSpoofing.FaceAntiSpoofingManager#getQualityInfo", this::onActionSuccess);
    }

    /**
     * Creates the list on the first call for a key; for example, the first "angle_list" call with
     * 0 stores [0].
     */
    public <T> void addToListMap(Map<String, List<T>> listMap, String key, T value) {
        List<T> list = listMap.get(key);
        if (list == null) {
            list = new ArrayList<>();
        }
        list.add(value);
        listMap.put(key, list);
    }

    /**
     * 生物检测结束，释放资源
     */
    public void destroy() {
        // Clearing actionCallback first makes results posted later stop at the null check in
        // handleDetectResult.
        actionCallback = null;
        // The provider is released only when a successful initialization was recorded.
        if (modelReady) {
            modelReady = false;
            almightyService.release();
            Logger2.info(TAG, "face anti spoofing destroy");
        } else {
            Logger2.warn(TAG, "[destroy] face anti spoofing not init");
        }
    }

    public void setActionCallback(CameraController actionCallback) {
        this.actionCallback = actionCallback;
    }
}
