/*
 * Holds named TensorInput entries and gives them to TensorRegistry callers through getTensors.
 */
package com.valdanor.almighty.ai.device.config;

import com.valdanor.almighty.service.ai.data.TensorInput;
import com.valdanor.almighty.service.ai.input.TensorRegistry;

import java.util.HashMap;
import java.util.Map;

public class ModelConfigHolder extends TensorRegistry {

    protected Map<String, TensorInput> configs;

    public ModelConfigHolder() {
        configs = new HashMap<>();
    }

    public ModelConfigHolder(Map<String, TensorInput> configs) {
        // Copies the entries into a new map, so later changes to the caller's map do not show
        // here. A null argument gives an empty holder.
        this.configs = new HashMap<>();
        if (configs != null) {
            this.configs.putAll(configs);
        }
    }

    @Override
    public Map<String, TensorInput> getTensors() {
        // Returns the live map and not a copy.
        return configs;
    }
}
