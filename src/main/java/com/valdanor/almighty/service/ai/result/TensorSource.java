/*
 * Hands out named tensors as a map from each name to its TensorInput.
 */
package com.valdanor.almighty.service.ai.result;

import com.valdanor.almighty.service.ai.data.TensorInput;

import java.util.Map;

public interface TensorSource
{
    Map<String, TensorInput> getTensors();
}
