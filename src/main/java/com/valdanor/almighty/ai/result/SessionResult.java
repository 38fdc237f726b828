package com.valdanor.almighty.ai.result;

import com.valdanor.almighty.bean.AiStatus;
import com.valdanor.almighty.service.ai.data.TensorInput;
import com.valdanor.almighty.service.ai.result.TensorSource;

import java.util.Map;

/**
 * The outputs of one session run with its status; the outputs are null when the run failed.
 */
public class SessionResult implements TensorSource {
    private final Map<String, TensorInput> tensors;
    private final AiStatus status;

    public SessionResult(Map<String, TensorInput> tensors, AiStatus status) {
        this.tensors = tensors;
        this.status = status;
    }

    @Override
    public Map<String, TensorInput> getTensors() {
        return tensors;
    }

    public AiStatus getStatus() {
        return status;
    }
}
