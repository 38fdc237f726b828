package com.valdanor.almighty.ai.config;

import java.util.List;

/**
 * What a created session keeps from its model: id, experiment, config.json version and the output
 * names to collect after each run.
 */
public class SessionConfig {
    private final String modelId;
    private final String experiment;
    private final int version;
    private final List<String> outputNames;

    public SessionConfig(String modelId, String experiment, int version, List<String> outputNames) {
        this.modelId = modelId;
        this.experiment = experiment;
        this.version = version;
        this.outputNames = outputNames;
    }

    public List<String> getOutputNames() {
        return outputNames;
    }
}
