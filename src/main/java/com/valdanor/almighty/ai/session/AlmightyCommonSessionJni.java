/*
 * Bridges Java inference calls to a native session identified by a long handle. createSession
 * stores the model settings and calls onInit to get the handle. run(TensorRegistry) pushes each
 * named input through feedTensor, which picks a native feed method by the input's runtime type,
 * and then calls onRun. Outputs are read per name with run(String, int[], int[]) or getModelInfo,
 * and writers registered by name in two concurrent maps take over object inputs and selected
 * outputs. release destroys the native session and zeroes the handle, after which the methods that
 * test the handle report NOT_INIT or return null.
 */
package com.valdanor.almighty.ai.session;

import android.graphics.Bitmap;

import com.valdanor.almighty.Almighty;
import com.valdanor.almighty.ai.io.BufferDataWriter;
import com.valdanor.almighty.ai.io.ObjectDataWriter;
import com.valdanor.almighty.bean.AiResponse;
import com.valdanor.almighty.bean.AiStatus;
import com.valdanor.almighty.bean.StatusCode;
import com.valdanor.almighty.platform.AlmightyHost;
import com.valdanor.almighty.service.ai.AlmightyAiJni;
import com.valdanor.almighty.service.ai.config.AiMode;
import com.valdanor.almighty.service.ai.config.AiModelConfig;
import com.valdanor.almighty.service.ai.data.BitmapTensor;
import com.valdanor.almighty.service.ai.data.ByteArrayTensor;
import com.valdanor.almighty.service.ai.data.DirectBufferTensor;
import com.valdanor.almighty.service.ai.data.FlaggedBufferTensor;
import com.valdanor.almighty.service.ai.data.ObjectTensor;
import com.valdanor.almighty.service.ai.data.ShapedTensor;
import com.valdanor.almighty.service.ai.data.SizedBitmapTensor;
import com.valdanor.almighty.service.ai.data.SizedFlaggedTensor;
import com.valdanor.almighty.service.ai.data.TensorInput;
import com.valdanor.almighty.service.ai.data.YuvCropData;
import com.valdanor.almighty.service.ai.input.TensorRegistry;
import com.valdanor.logger.Logger2;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class AlmightyCommonSessionJni implements AlmightyAiJni {
    private static final Map<String, Integer> typeCodes = new HashMap<>();
    private static final Map<String, Integer> precisionCodes = new HashMap<>();
    /**
     * Native session pointer, where 0 means no session exists, as before createSession or after
     * release. getModelIds, both run methods, getModelInfo, setInput and release test it before
     * calling native code; feedTensor does not.
     */
    protected long nativeHandle;
    /**
     * Stays REALTIME unless the create params supply a non-null mode; its value is what onInit
     * receives.
     */
    protected AiMode mode = AiMode.REALTIME;
    protected String modelId;
    protected String sceneName;
    protected String modelPath;
    protected String experimentId;
    /**
     * Copied from the fourth out-array of onInit, and only when that call returns without
     * throwing.
     */
    protected int initErrorCode;
    /**
     * Object-input writers keyed by input name, consulted by feedTensor and setInput; as a
     * ConcurrentHashMap it rejects a null name or writer with a NullPointerException.
     */
    protected final Map<String, ObjectDataWriter> objectWriters = new ConcurrentHashMap<>();
    /**
     * Output readers keyed by output name; when one is present, run(String, int[], int[]) and
     * getModelInfo read through it instead of the native getters.
     */
    protected final Map<String, BufferDataWriter> bufferWriters = new ConcurrentHashMap<>();
    /**
     * Fetched from Almighty.getAlmighty() in createSession; in this class it only feeds a log
     * line.
     */
    protected AlmightyHost controlConfig;
    /**
     * Minimum version taken from the create params.
     */
    private int modelVersion;

    /**
     * Calls the native status query with one-element arrays as out-parameters. The return value
     * becomes the StatusCode, code[0] the detail code and stringArray[0] the message, all wrapped
     * in an AiStatus and logged with the model name before it is returned.
     */
    public static AiStatus queryModelStatus(String modelName, String type, String modelConfig, int modelVersion, String extra, int mode, int priority, int precision, String owner, String experiment) {
        int[] code = new int[1];
        String[] stringArray = new String[1];

        StatusCode status = StatusCode.fromValue(AlmightyCommonSessionJni.getModelStatus(code, stringArray, modelName, type, modelConfig, modelVersion, extra, mode, priority, precision, owner, experiment));
        AiStatus aiStatus = new AiStatus(status, code[0], stringArray[0]);
        Logger2.info("Almighty.AlmightyCommonSessionJni", "getModelStatus:%s, %s", modelName, aiStatus.toString());
        return aiStatus;
    }

    /**
     * Synchronized on the class, so concurrent config updates reach the native side one at a time;
     * the native return value becomes the status and description[0] the message.
     */
    public static synchronized AiStatus applyModelConfig(String config) {
        String[] stringArray = new String[1];
        StatusCode status = StatusCode.fromValue(AlmightyCommonSessionJni.updateModelConfig(stringArray, config));
        AiStatus aiStatus = new AiStatus(status, stringArray[0]);
        Logger2.info("Almighty.AlmightyCommonSessionJni", "updateModelConfig:%s", aiStatus.toString());
        return aiStatus;
    }

    protected static native int getModelStatus(int[] code, String[] description, String modelName, String modelId, String modelConfig, int modelVersion, String extra, int priority, int precision, int owner, String scene, String experimentId);

    protected static native int updateModelConfig(String[] description, String config);

    public static boolean setOpenclBinariesDir(String s) {
        return AlmightyCommonSessionJni.setOpenclProgramBinariesDirNative(s);
    }

    protected static native void setAppGroundNative(boolean isAppGroundNative);

    protected static native boolean setOpenclProgramBinariesDirNative(String s);

    /**
     * Returns the native output names, or null when there is no session; BaseAiSession.runSession
     * falls back to these when its config lists no output names.
     */
    @Override
    public String[] getModelIds() {
        if (nativeHandle == 0) {
            return null;
        }
        return getOutputNames(nativeHandle);
    }

    /**
     * Copies the create params into fields, calls onInit and keeps the returned handle. onInit
     * fills, through one-element arrays, the value mapped to the StatusCode, the detail code, the
     * message and the init error code. The handle is stored whatever status onInit reports, so
     * callers have to check the returned AiStatus.
     */
    @Override
    public AiStatus createSession(AlmightyAiJni.AiCreateParams almightyAiCreateParams) {
        modelPath = almightyAiCreateParams.getPath();
        modelVersion = almightyAiCreateParams.getMinVersion();
        modelId = almightyAiCreateParams.getModelId();
        // A null mode keeps the previous value, which is REALTIME on a fresh instance.
        if (almightyAiCreateParams.getMode() != null) {
            mode = almightyAiCreateParams.getMode();
        }
        experimentId = almightyAiCreateParams.getExperiment();
        sceneName = almightyAiCreateParams.getBizType();
        AiModelConfig aiConfig = almightyAiCreateParams.getConfig();
        AiModelConfig.Device aiDevice = null;
        AiModelConfig.Precision aiPrecision = null;
        if (aiConfig != null) {
            aiDevice = aiConfig.getDevice();
            aiPrecision = aiConfig.getPrecision();
        }
        // These defaults apply both when no config is given and when the config leaves device or
        // precision null.
        if (aiDevice == null) {
            aiDevice = AiModelConfig.Device.CPU;
        }
        if (aiPrecision == null) {
            aiPrecision = AiModelConfig.Precision.HIGH;
        }
        controlConfig = Almighty.getAlmighty();
        // The A/B flag lookup is only logged; when there is no host, false is logged.
        Logger2.info("Almighty.AlmightyCommonSessionJni", "enable control:%b", controlConfig != null ? controlConfig.getConfigSystem().isHitTest("ab_almighty_ai_control_5540", false) : false);
        int[] retStatus = new int[1];
        int[] retCode = new int[1];
        int[] initErrorCodeTmp = new int[1];
        String[] retMessage = new String[1];

        // Throwable is caught so that a native link or load failure becomes an UNKNOWN_ERROR
        // status instead of propagating; nativeHandle and initErrorCode then keep their previous
        // values.
        try {
            nativeHandle = onInit(retCode, retStatus, retMessage, initErrorCodeTmp, modelPath, almightyAiCreateParams.getParam(), almightyAiCreateParams.getComponentName(), almightyAiCreateParams.getVersion(), almightyAiCreateParams.getScene(), almightyAiCreateParams.getTags(), mode.value, aiDevice.value, aiPrecision.value, almightyAiCreateParams.getBizType(), almightyAiCreateParams.getExperiment(), almightyAiCreateParams.getModelId());
        } catch (Throwable e) {
            Logger2.info("Almighty.AlmightyCommonSessionJni", "onInit", e);
            return new AiStatus(StatusCode.UNKNOWN_ERROR, e.getMessage());
        }
        initErrorCode = initErrorCodeTmp[0];
        // retCode[0] maps to the StatusCode and retStatus[0] is kept as the detail code.
        return new AiStatus(StatusCode.fromValue(retCode[0]), retStatus[0], retMessage[0]);
    }

    /**
     * Registers a reader under an output name, replacing any earlier one for that name; nothing is
     * sent to the native session by this call.
     */
    public <T> void feedInput(String s, BufferDataWriter<T> bufferAiDataWriter) {
        bufferWriters.put(s, bufferAiDataWriter);
    }

    /**
     * Registers the writer for an object input name, replacing any earlier one; it must be in
     * place before feedTensor or setInput receives an ObjectTensor under that name.
     */
    public <T> void registerObjectWriter(String name, ObjectDataWriter<T> writer) {
        objectWriters.put(name, writer);
    }

    /**
     * Dispatches on the input's runtime type to one native feed call and returns its result. A
     * null payload, an unlisted type or an ObjectTensor without a writer yields false. The checks
     * run in the order written and the first matching type wins, so an input that is an instance
     * of several listed types takes the earliest branch. nativeHandle is not tested here because
     * run(TensorRegistry) does that first.
     */
    protected boolean feedTensor(String name, TensorInput input) {
        if (input instanceof SizedBitmapTensor) {
            SizedBitmapTensor aiBitmap = (SizedBitmapTensor) input;
            Bitmap bitmap = aiBitmap.getData();
            if (bitmap == null) {
                return false;
            }
            return feedRgbaResize(nativeHandle, name, bitmap, input.getShape(), aiBitmap.getWidth(), aiBitmap.getHeight());
        } else if (input instanceof BitmapTensor) {
            Bitmap bitmap = ((BitmapTensor) input).getData();
            if (bitmap == null) {
                return false;
            }
            return feedRgba(nativeHandle, name, bitmap, input.getShape());
        }
        if (input instanceof ShapedTensor) {
            ShapedTensor cropData = (ShapedTensor) input;
            ByteBuffer b = input.getBuffer();
            if (b == null) {
                return false;
            }
            // b.array() hands over the whole backing array, so this and the other array branches
            // need a writable array-backed buffer; a direct or read-only buffer makes array()
            // throw rather than return false.
            return feedYuvCropResize(nativeHandle, name, b.array(), cropData.getShape(), cropData.getType(), cropData.getFormat(), cropData.isQuantized(), cropData.isNormalized(), cropData.getCropX(), cropData.getCropY(), cropData.getCropWidth(), cropData.getCropHeight(), cropData.isCropEnabled(), cropData.getWidth(), cropData.getHeight());
        } else if (input instanceof YuvCropData) {
            YuvCropData cropData = (YuvCropData) input;
            ByteBuffer b = input.getBuffer();
            if (b == null) {
                return false;
            }
            return feedYuvCrop(nativeHandle, name, b.array(), input.getShape(), input.getType(), cropData.getFormat(), cropData.isQuantized(), cropData.isNormalized(), cropData.getCropX(), cropData.getCropY(), cropData.getCropWidth(), cropData.getCropHeight(), cropData.isCropEnabled());
        } else if (input instanceof SizedFlaggedTensor) {
            SizedFlaggedTensor resizeData = (SizedFlaggedTensor) input;
            ByteBuffer b = input.getBuffer();
            if (b == null) {
                return false;
            }
            return feedYuvResize(nativeHandle, name, b.array(), input.getShape(), input.getType(), resizeData.getFormat(), resizeData.isQuantized(), resizeData.isNormalized(), resizeData.getWidth(), resizeData.getHeight());
        } else if (input instanceof FlaggedBufferTensor) {
            FlaggedBufferTensor aiBytes = (FlaggedBufferTensor) input;
            ByteBuffer b = input.getBuffer();
            if (b == null) {
                return false;
            }
            return feedYuv(nativeHandle, name, b.array(), input.getShape(), input.getType(), aiBytes.getFormat(), aiBytes.isQuantized(), aiBytes.isNormalized());
        } else if (input instanceof ByteArrayTensor) {
            byte[] bytes = ((ByteArrayTensor) input).getData();
            if (bytes == null) {
                return false;
            }
            return feedByteArray(nativeHandle, name, bytes, input.getShape(), input.getType());
        } else if (input instanceof DirectBufferTensor) {
            ByteBuffer b = input.getBuffer();
            if (b == null) {
                return false;
            }
            // A direct buffer is passed as is without a copy, while a heap buffer goes through its
            // backing array.
            if (b.isDirect()) {
                return feedDirectByteBuffer(nativeHandle, name, b, input.getShape(), input.getType());
            } else {
                return feedByteArray(nativeHandle, name, b.array(), input.getShape(), input.getType());
            }
        } else if (input instanceof ObjectTensor) {
            Object oData = ((ObjectTensor) input).getData();
            if (oData == null) {
                return false;
            }
            // The writer is looked up by input name, not by type; without one, control falls
            // through to the unsupported-input log after the chain.
            ObjectDataWriter writer = objectWriters.get(name);
            if (writer != null) {
                // Writer exceptions are logged and reported as a failed feed, which
                // run(TensorRegistry) turns into RUN_INVALID_INPUT.
                try {
                    return writer.writeData(nativeHandle, name, oData);
                } catch (Exception e) {
                    Logger2.info("Almighty.AlmightyCommonSessionJni", "ObjectAiDataWriter write failed!", e);
                    return false;
                }
            }
        } else {
            Logger2.debug("Almighty.AlmightyCommonSessionJni", "run, unknown aiData type " + input);
            return false;
        }
        // Object input without a registered writer
        Logger2.debug("Almighty.AlmightyCommonSessionJni", "run, unsupported input name:%s for AlmightyObjectAiData " + input, name);
        return false;
    }

    /**
     * Feeds every registered tensor, then runs the model once. Feeding stops at the first null
     * entry (RUN_NO_INPUT) or failed feed (RUN_INVALID_INPUT), and inputs fed before that point
     * have already reached the native session. Being final, subclasses cannot change this
     * sequence.
     */
    @Override
    public final AiStatus run(TensorRegistry registry) {
        if (nativeHandle == 0) {
            return new AiStatus(StatusCode.NOT_INIT);
        }
        Map<String, TensorInput> entries = registry.getTensors();
        // Feed order is whatever order the registry map's key set yields.
        for (String name : entries.keySet()) {
            TensorInput input = entries.get(name);
            if (input == null) {
                return new AiStatus(StatusCode.RUN_NO_INPUT, name + " not exist");
            }
            boolean result = this.feedTensor(name, input);
            if (!result) {
                return new AiStatus(StatusCode.RUN_INVALID_INPUT, name + " input failed");
            }
        }
        int[] status = new int[1];
        String[] message = new String[1];
        // onRun's return value becomes the StatusCode; status[0] and message[0] carry the detail
        // code and text.
        int code = onRun(nativeHandle, status, message);
        return new AiStatus(StatusCode.fromValue(code), status[0], message[0]);
    }

    /**
     * Reads one output by name, returning null when there is no session. A registered reader takes
     * precedence and its object is returned as is; otherwise getOutput fills shape and type and
     * returns the bytes. shape needs at least four elements and type at least one, as runSession
     * provides, or the reader path throws ArrayIndexOutOfBoundsException.
     */
    @Override
    public Object run(String modelName, int[] shape, int[] type) {
        if (nativeHandle == 0) {
            return null;
        }
        BufferDataWriter writer = bufferWriters.get(modelName);
        if (writer != null) {
            // Outputs read through a registered reader get a unit shape and type 0
            shape[3] = 1;
            shape[2] = 1;
            shape[1] = 1;
            shape[0] = 1;
            type[0] = 0;
            return writer.readData(nativeHandle, modelName);
        }
        return getOutput(nativeHandle, modelName, shape, type);
    }

    @Override
    public final void setThreshold(double val) {
    }

    /**
     * Synchronized so two concurrent release calls cannot both destroy the handle; zeroing it
     * afterwards makes later calls return at once.
     */
    @Override
    public synchronized void release() {
        if (nativeHandle == 0) {
            return;
        }
        onDestroy(nativeHandle);
        nativeHandle = 0;
    }

    /**
     * Empty in this class; the single and series subclasses return their own type string and pass
     * it to onRegister.
     */
    public String getSessionType() {
        return "";
    }

    @Override
    public String getName() {
        return "pnn";
    }

    /**
     * Returns one output as a tensor. A registered reader wins and its object is wrapped in an
     * ObjectTensor; otherwise getData fills a four-element shape, the type, status, business code
     * and message. A null array means failure and comes back as an AiStatus built from status[0],
     * code[0] and message[0]; on success code[0] travels along as the business code.
     */
    @Override
    public AiResponse<TensorInput> getModelInfo(String modelId) {
        if (nativeHandle == 0) {
            return AiResponse.ofCode(StatusCode.NOT_INIT);
        }
        BufferDataWriter writer = bufferWriters.get(modelId);
        if (writer != null) {
            Object data = writer.readData(nativeHandle, modelId);
            return AiResponse.success(new ObjectTensor(data));
        }
        int[] shape = new int[4];
        int[] type = new int[1];
        int[] status = new int[1];
        int[] code = new int[1];
        String[] message = new String[1];
        byte[] data = getData(nativeHandle, status, code, message, modelId, shape, type);
        if (data == null) {
            return AiResponse.ofStatus(new AiStatus(StatusCode.fromValue(status[0]), code[0], message[0]));
        }
        return AiResponse.successWithBizCode(new ByteArrayTensor(data, shape, type[0]), code[0]);
    }

    protected native long onInit(int[] initErrorCode, int[] init, String[] initErrorReason, int[] tensorId, String modelPath, String initParam, String modelName, String modelVersion, int modelId, String nonStandardSwitch, int useTimeOut, int entityId, int plugId, String scene, String experimentId, String historyFirst);

    protected native String[] getOutputNames(long handle);

    protected native int onRun(long handle, int[] tensorId, String[] runErrorCode);

    protected native boolean onDestroy(long handle);

    protected native byte[] getOutput(long handle, String name, int[] shape, int[] type);

    protected native int setScene(long handle, String name);

    protected native int setMode(long handle, int status);

    protected native int setExperiment(long handle, String name);

    protected native int setParam(long handle, String param);

    /**
     * Writes one input directly without running the model. ObjectTensor inputs go through their
     * registered writer: no writer gives PARAM_ERROR, while a false result or any Throwable gives
     * BUSINESS_ERROR. All other inputs go to setData as bytes, shape and type, and its return
     * value becomes the StatusCode.
     */
    @Override
    public AiStatus setInput(String name, TensorInput input) {
        if (nativeHandle == 0) {
            return new AiStatus(StatusCode.NOT_INIT);
        }
        if (input instanceof ObjectTensor) {
            Object oData = ((ObjectTensor) input).getData();
            // A null payload is still handed to the writer; unlike feedTensor, nothing here
            // rejects it.
            ObjectDataWriter writer = objectWriters.get(name);
            if (writer == null) {
                Logger2.debug("Almighty.AlmightyCommonSessionJni", "run, unsupported input name:%s for AlmightyObjectAiData", name);
                return new AiStatus(StatusCode.PARAM_ERROR, String.format("run, unsupported input name:%s for AlmightyObjectAiData", name));
            }
            try {
                if (!writer.writeData(nativeHandle, name, oData)) {
                    return new AiStatus(StatusCode.BUSINESS_ERROR, String.format(Locale.CHINA, "write %s failed", name));
                }
                return new AiStatus(StatusCode.SUCCESS);
            } catch (Throwable e) {
                Logger2.info("Almighty.AlmightyCommonSessionJni", "ObjectAiDataWriter write failed!", e);
                return new AiStatus(StatusCode.BUSINESS_ERROR, e.getMessage());
            }
        }

        byte[] data = null;
        int[] shape = null;
        int type = 0;
        // A null input sends null data and shape with type 0 to setData, leaving the outcome to
        // the code that setData returns.
        if (input != null) {
            ByteBuffer b = input.getBuffer();
            // An array-backed buffer hands over its whole backing array regardless of position and
            // limit; any other buffer is copied from position to limit by copyBytes.
            data = (b != null) ? (b.hasArray() ? b.array() : copyBytes(b)) : null;
            shape = input.getShape();
            type = input.getType();
        }
        int[] status = new int[1];
        String[] message = new String[1];
        int code = setData(nativeHandle, status, message, name, data, shape, type);
        return new AiStatus(StatusCode.fromValue(code), status[0], message[0]);
    }

    /**
     * Copies the remaining bytes through a duplicate so the caller's buffer keeps its position; a
     * buffer with position 2 and limit 10, for example, yields an 8-byte array.
     */
    private static byte[] copyBytes(ByteBuffer b) {
        ByteBuffer d = b.duplicate();
        byte[] out = new byte[d.remaining()];
        d.get(out);
        return out;
    }

    protected native int setData(long handle, int[] status, String[] error, String name, byte[] data, int[] shape, int type);

    protected native byte[] getData(long handle, int[] status, int[] code, String[] message, String name, int[] shape, int[] type);

    protected native boolean feedByteArray(long handle, String name, byte[] data, int[] shape, int type);

    protected native boolean feedDirectByteBuffer(long handle, String name, ByteBuffer data, int[] shape, int type);

    protected native boolean feedRgba(long handle, String name, Bitmap bitmap, int[] shape);

    protected native boolean feedRgbaResize(long handle, String name, Bitmap bitmap, int[] shape, int width, int height);

    protected native boolean feedYuv(long handle, String name, byte[] data, int[] shape, int type, int rotation, boolean isFront, boolean isMirror);

    protected native boolean feedYuvCrop(long handle, String name, byte[] data, int[] shape, int type, int rotation, boolean isFront, boolean isMirror, int cropX, int cropY, int cropWidth, int cropHeight, boolean cropFlag);

    protected native boolean feedYuvResize(long handle, String name, byte[] data, int[] shape, int type, int rotation, boolean isFront, boolean isMirror, int targetWidth, int targetHeight);

    protected native boolean feedYuvCropResize(long handle, String name, byte[] data, int[] shape, int type, int rotation, boolean isRotate, boolean isMirror, int cropX, int cropY, int cropWidth, int cropHeight, boolean cropFlag, int targetWidth, int targetHeight);

}
