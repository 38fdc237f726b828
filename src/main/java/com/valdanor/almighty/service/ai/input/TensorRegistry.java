/*
 * Base for registries that expose named tensors as a map, with a single listener held for the
 * whole process.
 */
package com.valdanor.almighty.service.ai.input;

import com.valdanor.almighty.service.ai.data.TensorInput;

import java.util.Map;

public abstract class TensorRegistry
{
    /**
     * Declared volatile so that a listener set on one thread is seen by the others.
     */
    private static volatile RegistryListener provider = null;

    public static void setProvider(RegistryListener listener) {
        provider = listener;
    }

    public abstract Map<String, TensorInput> getTensors();
}
