/*
 * Implements the provider on a queued AI detector that each instance creates once and that holds
 * one realtime "face_anti_spoofing" session. initialize must run first. After that, setType,
 * feedInput and initLightReflection push named data into the session, and setColor stores the
 * current color and image path. classifyImage sends those two values with the frame to detect and
 * maps the returned state tensor to a FaceResult. release destroys the detector.
 */
package com.valdanor.pinduoduo.faceantispoofing.almighty;

import android.content.Context;

import com.valdanor.almighty.bean.AiCallback;
import com.valdanor.almighty.bean.AiResponse;
import com.valdanor.almighty.bean.AiStatus;
import com.valdanor.almighty.bean.AlmightyCallback;
import com.valdanor.almighty.bean.ImageFormat;
import com.valdanor.almighty.bean.LiveFaceData;
import com.valdanor.almighty.bean.ResultCallback;
import com.valdanor.almighty.bean.StatusCode;
import com.valdanor.almighty.ai.detector.AlmightyQueueAiDetector;
import com.valdanor.almighty.ai.device.config.ModelConfigHolder;
import com.valdanor.almighty.service.ai.AiDetector;
import com.valdanor.almighty.service.ai.config.AiMode;
import com.valdanor.almighty.service.ai.data.FlaggedBufferTensor;
import com.valdanor.almighty.service.ai.data.NativeIntTensor;
import com.valdanor.almighty.service.ai.data.ObjectTensor;
import com.valdanor.almighty.service.ai.data.TensorInput;
import com.valdanor.almighty.service.ai.request.SessionInitParam;
import com.valdanor.almighty.service.ai.result.TensorSource;
import com.valdanor.logger.Logger2;
import com.valdanor.pinduoduo.faceantispoofing.almighty.model.FaceAction;
import com.valdanor.pinduoduo.faceantispoofing.almighty.model.FaceResult;
import com.valdanor.pinduoduo.faceantispoofing.almighty.model.FaceState;

import java.util.HashMap;
import java.util.Map;

public class FaceAntiSpoofingImpl extends FaceAntiSpoofingProvider {

    private static final String TAG = "FaceAntiSpoofing.FaceAntiSpoofingImpl";

    /**
     * These hold the placeholder text "NULL" until setColor runs; every classifyImage call reads
     * them, and initLightReflection resets them.
     */
    private String color = "NULL";
    private String imagePath = "NULL";
    private final AiDetector aiService;

    public FaceAntiSpoofingImpl() {
        aiService = new AlmightyQueueAiDetector();
    }

    @Override
    public void initialize(Context context, int appId, String expId, AiCallback<StatusCode> aiCallback) {
        // Only the session name, appId, realtime mode and expId are supplied; the other options
        // are left null or zero.
        SessionInitParam sessionConfig = SessionInitParam.create("face_anti_spoofing", appId, null, null, 0,
                AiMode.REALTIME, null, expId);
        aiService.init(context.getApplicationContext(), sessionConfig, new ResultCallback<AiStatus>() {
            @Override
            public void onComplete() {
                Logger2.info(TAG, "model download");
                aiCallback.onComplete();
            }

            @Override
            public void callback(AiStatus aiStatus) {
                Logger2.info(TAG, "almighty ai status: " + aiStatus);
                // Only the status code reaches the caller; the full AiStatus is kept in the log.
                aiCallback.callback(aiStatus.code);
            }
        });
    }

    private static void logStatus(AiStatus status) {
        Logger2.info(TAG, "almighty ai status: " + status);
    }

    @Override
    public void feedInput(FaceAntiSpoofingParams item, AlmightyCallback<AiStatus> callback) {
        aiService.setData("fas_input_writer", new ObjectTensor(item), callback);
    }

    @Override
    public void initLightReflection() {
        Logger2.info(TAG, "[initLightReflectionParam]");
        this.color = "NULL";
        this.imagePath = "NULL";
        // Uses the shared logging callback because this method takes no caller callback.
        aiService.setData("init_light_reflection_param", new NativeIntTensor(true), aiCallback);
    }

    /**
     * Declared below the methods but initialized during construction, so it is set before any
     * method can use it; it only logs the status.
     */
    private final AlmightyCallback<AiStatus> aiCallback = status -> logStatus(status);

    @Override
    public void setType(FaceAction type, AlmightyCallback<AiStatus> callback) {
        Logger2.info(TAG, "[setType]: " + type);
        // The action is sent as its integer value under the key "type".
        aiService.setData("type", new NativeIntTensor(type.getValue()), callback);
    }

    @Override
    public void setColor(String color, String imagePath) {
        Logger2.info(TAG, "[setColor] color: %s, imagePath: %s", color, imagePath);
        this.color = color;
        this.imagePath = imagePath;
    }

    @Override
    public void classifyImage(LiveFaceData liveFaceData, FaceAction type, AlmightyCallback<FaceResult> callback) {
        Map<String, TensorInput> params = new HashMap<>();
        // Takes the stored color and path at call time, so a later setColor does not change a
        // request already built.
        TensorInput color = new NativeIntTensor(this.color);
        TensorInput imagePath = new NativeIntTensor(this.imagePath);
        params.put("color", color);
        params.put("image_path", imagePath);
        int channel;
        int formatCode;
        ImageFormat imageFormat = liveFaceData.getType();
        // A missing format yields NO_FACE at once, and detect is never called.
        if (imageFormat == null) {
            Logger2.warn(TAG, "classifyImage, session is null");
            callback.callback(new FaceResult(FaceState.NO_FACE, type));
            return;
        }
        // Each YUV format counts as 3 channels and RGBA as 4; any other format also ends with
        // NO_FACE and no detect call.
        switch (imageFormat) {
            case YUV_I420:
                channel = 3;
                formatCode = ImageFormat.YUV_I420.getValue();
                break;
            case YUV_NV12:
                channel = 3;
                formatCode = ImageFormat.YUV_NV12.getValue();
                break;
            case YUV_NV21:
                channel = 3;
                formatCode = ImageFormat.YUV_NV21.getValue();
                break;
            case RGBA:
                channel = 4;
                formatCode = ImageFormat.RGBA.getValue();
                break;
            default:
                Logger2.warn(TAG, "unknown image type:" + imageFormat);
                callback.callback(new FaceResult(FaceState.NO_FACE, type));
                return;
        }
        // The shape is batch, channel, height, width: a 640x480 NV21 frame gives [1, 3, 480, 640].
        int[] shape = new int[4];
        shape[0] = 1;
        shape[1] = channel;
        shape[2] = liveFaceData.getHeight();
        shape[3] = liveFaceData.getWidth();
        // The frame's rotation and mirror flag travel with the buffer.
        TensorInput tensor = new com.valdanor.almighty.service.ai.data.FlaggedBufferTensor(liveFaceData.getImage(),
                shape, formatCode,
                liveFaceData.getRotation(),
                liveFaceData.isMirror(),
                true);
        params.put("raw_data", tensor);
        ModelConfigHolder config = new ModelConfigHolder(params);
        // The result comes back through the lambda, which echoes the FaceAction passed in.
        aiService.detect(config, tensorSource -> handleClassifyResult(callback, type, tensorSource));
    }

    private static void handleClassifyResult(AlmightyCallback<FaceResult> callback, FaceAction type, TensorSource tensorSource) {
        // Reads only the "state" tensor and maps its int through FaceState.valueOf, passing
        // NO_FACE's value as the default.
        TensorInput stateTensor = tensorSource.getTensors().get("state");
        FaceState state = FaceState.valueOf(
                NativeIntTensor.fromInput(stateTensor).getIntOrDefault(FaceState.NO_FACE.getValue())
        );
        callback.callback(new FaceResult(state, type));
    }

    @Override
    public void queryAiResult(String tag, AlmightyCallback<AiResponse<TensorInput>> callback) {
        // Any tag can be queried, and the response goes to the callback unchanged.
        aiService.getData(tag, callback);
    }

    @Override
    public void release() {
        aiService.destroy();
    }
}
