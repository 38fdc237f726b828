/*
 * Describes how to open an AI session: model id and minimum version, config, parameter string,
 * mode, experiment, business type and priority. The static create methods build it with no
 * component name. setComponentName and setExperiment let later code change those two fields after
 * construction. Subclasses use the protected constructors.
 */
package com.valdanor.almighty.service.ai.request;

import com.valdanor.almighty.bean.Priority;
import com.valdanor.almighty.service.ai.config.AiMode;
import com.valdanor.almighty.service.ai.config.AiModelConfig;

import java.util.List;

public class SessionInitParam {

    private String modelId;
    private String componentName;
    private int minVersion;
    private AiModelConfig config;
    private String param;
    /**
     * Still stored, returned and printed despite the deprecation.
     */
    @Deprecated
    private int scene;

    private AiMode mode;
    private String experiment;
    private String bizType;

    private Priority priority;

    /**
     * ready and tags have no setter or constructor argument here, so within this class they read
     * as false and null.
     */
    private boolean ready;
    private List<String> tags;

    public static SessionInitParam create(String modelId, int minVersion, AiModelConfig config, String param, int scene, AiMode mode, String experiment, String bizType) {
        // This overload leaves priority null, so callers of getPriority must handle that.
        return new SessionInitParam(modelId, null, minVersion, config, param, scene, mode, experiment, bizType, null);
    }

    public static SessionInitParam create(String modelId, int minVersion, AiModelConfig config, String param, int scene, AiMode mode, String experiment, String bizType, Priority priority) {
        return new SessionInitParam(modelId, null, minVersion, config, param, scene, mode, experiment, bizType, priority);
    }

    protected SessionInitParam() {
    }

    /**
     * Only this constructor sets fields; the protected no-argument one leaves every field at its
     * default, with mode null and minVersion 0.
     */
    protected SessionInitParam(String modelId, String componentName, int minVersion, AiModelConfig config, String param, int scene, AiMode mode, String experiment, String bizType, Priority priority) {
        this.modelId = modelId;
        this.componentName = componentName;
        this.minVersion = minVersion;
        this.config = config;
        this.param = param;
        this.scene = scene;
        this.mode = mode;
        this.experiment = experiment;
        this.bizType = bizType;
        this.priority = priority;
    }

    public String getModelId() {
        return modelId;
    }

    public String getComponentName() {
        return componentName;
    }

    /**
     * Mutable after creation, so every holder of a shared instance sees a changed component name.
     */
    public void setComponentName(String componentName) {
        this.componentName = componentName;
    }

    public int getMinVersion() {
        return minVersion;
    }

    public AiModelConfig getConfig() {
        return config;
    }

    public String getParam() {
        return param;
    }

    public int getScene() {
        return scene;
    }

    public AiMode getMode() {
        return mode;
    }

    public int getModeValue() {
        // A null mode falls back to AiMode.BACKEND, so this returns a value even when getMode
        // returns null.
        return (mode != null ? mode : AiMode.BACKEND).value;
    }

    public String getExperiment() {
        return experiment;
    }

    public void setExperiment(String experiment) {
        this.experiment = experiment;
    }

    public String getBizType() {
        return bizType;
    }

    public Priority getPriority() {
        return priority;
    }

    public boolean isReady() {
        return ready;
    }

    public List<String> getTags() {
        return tags;
    }

    @Override
    public String toString() {
        // ready and tags are left out of this text.
        return "SessionInitParam{" +
                "modelId='" + modelId + '\'' +
                ", componentName='" + componentName + '\'' +
                ", minVersion=" + minVersion +
                ", config=" + config +
                ", param='" + param + '\'' +
                ", scene=" + scene +
                ", mode=" + mode +
                ", experiment='" + experiment + '\'' +
                ", bizType='" + bizType + '\'' +
                ", priority=" + priority +
                '}';
    }
}
