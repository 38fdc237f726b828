package com.valdanor.almighty.ai.model;

/**
 * One entry of the "model" list in config.json: the processors registered before the session runs.
 */
public class ModelConfigBean {
    private String preprocessor;
    private String postprocessor;

    public String getPreprocessor() {
        return preprocessor;
    }

    public String getPostprocessor() {
        return postprocessor;
    }
}
