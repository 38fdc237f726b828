/*
 * Wraps an AlmightyAiJni and a SessionConfig to run a model and collect its outputs into a map of
 * tensors. runSession feeds the registry through the JNI run, then reads each output by name,
 * taken from the config or else from the JNI's own output names, and passes the elapsed time to
 * setThreshold. release calls releaseInput for every configured input name before releasing the
 * JNI.
 */
package com.valdanor.almighty.ai.session;

import com.valdanor.almighty.ai.config.SessionConfig;
import com.valdanor.almighty.ai.result.SessionResult;
import com.valdanor.almighty.bean.AiStatus;
import com.valdanor.almighty.bean.StatusCode;
import com.valdanor.almighty.util.TimeUtils;
import com.valdanor.almighty.service.ai.AlmightyAiJni;
import com.valdanor.almighty.service.ai.AiService;
import com.valdanor.almighty.service.ai.AiReleasable;
import com.valdanor.almighty.service.ai.data.ByteArrayTensor;
import com.valdanor.almighty.service.ai.data.ObjectTensor;
import com.valdanor.almighty.service.ai.data.TensorInput;
import com.valdanor.almighty.service.ai.input.TensorRegistry;
import com.valdanor.almighty.service.ai.result.TensorSource;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class BaseAiSession implements AiReleasable {

    private final SessionConfig sessionConfig;

    private final AlmightyAiJni aiJni;

    protected String sessionId;

    /**
     * Create params keyed by input name; release walks these keys.
     */
    protected final Map<String, AlmightyAiJni.AiCreateParams> configs = new ConcurrentHashMap<>();
    protected final Map<String, AiService.AiTask> outputWriters = new ConcurrentHashMap<>();
    /**
     * 上次运行时间
     */
    protected double lastRunTime = 0;

    public BaseAiSession(AlmightyAiJni aiJni, SessionConfig config, String sessionId) {
        this.aiJni = aiJni;
        this.sessionConfig = config;
        this.sessionId = sessionId;
    }

    public AiStatus getSuccessResult() {
        return new AiStatus(StatusCode.SUCCESS);
    }

    public AlmightyAiJni getAiJni() {
        return aiJni;
    }

    /**
     * A failed JNI run, or a run with no output names from either source, returns a SessionResult
     * with null data and the run status. byte[] outputs become ByteArrayTensors with the shape and
     * type filled by the read, other non-null objects become ObjectTensors, and null outputs are
     * left out of the map.
     */
    public TensorSource runSession(TensorRegistry registry) {
        double start = TimeUtils.now();
        AiStatus status = aiJni.run(registry);
        if (status.code != StatusCode.SUCCESS) {
            return new SessionResult(null, status);
        }
        List<String> names = sessionConfig.getOutputNames();
        if (names == null || names.isEmpty()) {
            String[] ids = aiJni.getModelIds();
            if (ids == null || ids.length == 0) {
                return new SessionResult(null, status);
            }
            names = Arrays.asList(ids);
        }
        // Capacity of twice the name count keeps the map under the default 0.75 load factor, so it
        // never resizes while filling; for 3 names the capacity 6 rounds up to 8 with a threshold
        // of 6.
        Map<String, TensorInput> result = new HashMap<>(names.size() * 2);
        for (String name : names) {
            int[] shape = new int[4];
            int[] type = new int[1];
            Object data = aiJni.run(name, shape, type);
            if (data instanceof byte[]) {
                result.put(name, new ByteArrayTensor((byte[]) data, shape, type[0]));
            } else if (data != null) {
                result.put(name, new ObjectTensor(data));
            }
        }
        // lastRunTime is set only on this success path, and the elapsed time passed on is in
        // whatever units TimeUtils.now returns.
        lastRunTime = TimeUtils.now();
        aiJni.setThreshold(lastRunTime - start);
        return new SessionResult(result, status);
    }

    @Override
    public void release() {
        // Keys are copied first so that releaseInput may change configs while the loop runs.
        Set<String> names = new HashSet<>(configs.keySet());
        for (String name : names) {
            releaseInput(name);
        }
        aiJni.release();
    }

    /**
     * Does nothing here; as a public non-final method it is a hook that subclasses can override to
     * free one input.
     */
    public void releaseInput(String inputName) {

    }
}
