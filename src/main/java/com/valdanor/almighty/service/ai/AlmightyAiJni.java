/*
 * Contract for a native-backed model runner: create a session from AiCreateParams, set named
 * inputs, run, query model info, then release. AiCreateParams bundles session settings that are
 * fixed at construction. ModelStats and CustomStats hold per-model statistics as parallel arrays.
 */
package com.valdanor.almighty.service.ai;

import com.valdanor.almighty.bean.AiResponse;
import com.valdanor.almighty.bean.AiStatus;
import com.valdanor.almighty.service.ai.config.AiMode;
import com.valdanor.almighty.service.ai.config.AiModelConfig;
import com.valdanor.almighty.service.ai.data.TensorInput;
import com.valdanor.almighty.service.ai.input.TensorRegistry;

import java.util.HashMap;

public interface AlmightyAiJni extends AiModelProvider {
    String[] getModelIds();
    AiStatus setInput(String name, TensorInput input);
    AiStatus run(TensorRegistry registry);
    /**
     * Unlike the registry overload, this one takes a model id with integer input and output arrays
     * and returns an untyped result.
     */
    Object run(String modelId, int[] input, int[] output);
    AiStatus createSession(AiCreateParams params);
    void release();
    AiResponse<TensorInput> getModelInfo(String modelId);
    void setThreshold(double threshold);


    /**
     * Fields are package-private and set only by the constructor; outside the package they are
     * read through the getters alone.
     */
    class AiCreateParams {
        String modelId;
        String componentName;
        String version;
        String path;
        int minVersion;
        String param;
        int scene;
        String experiment;
        AiModelConfig config;
        String bizType;
        AiMode mode;
        String tags;

        public AiCreateParams(String modelId, String componentName, String version, String path, int minVersion, String param, int scene, String experiment, AiModelConfig config, String bizType, AiMode mode, String tags) {
            this.modelId = modelId;
            this.componentName = componentName;
            this.version = version;
            this.path = path;
            this.minVersion = minVersion;
            this.param = param;
            this.scene = scene;
            this.experiment = experiment;
            this.config = config;
            this.bizType = bizType;
            this.mode = mode;
            this.tags = tags;
        }

        public String getModelId() {
            return modelId;
        }

        public String getComponentName() {
            return componentName;
        }

        public String getVersion() {
            return version;
        }

        public String getPath() {
            return path;
        }

        public int getMinVersion() {
            return minVersion;
        }

        public String getParam() {
            return param;
        }

        public int getScene() {
            return scene;
        }

        public String getExperiment() {
            return experiment;
        }

        public AiModelConfig getConfig() {
            return config;
        }

        public String getBizType() {
            return bizType;
        }

        public AiMode getMode() {
            return mode;
        }

        public String getTags() {
            return tags;
        }
    }

    /**
     * Each array has one slot per model, and index i in every array describes the same model, so
     * all of them must share one length.
     */
    class ModelStats {
        public String[] modelIds;
        public float[] avgTimes;
        public float[] threadAvgTimes;
        public int[] counts;
        public int[] timeoutCounts;

        public ModelStats() {
            // The no-argument form yields zero-length arrays rather than nulls.
            this(0);
        }

        public ModelStats(int size) {
            resize(size);
        }

        /**
         * Resizing replaces every array with a fresh one, discarding earlier ids, times and counts
         * rather than copying them.
         */
        public void resize(int size) {
            modelIds = new String[size];
            avgTimes = new float[size];
            threadAvgTimes = new float[size];
            counts = new int[size];
            timeoutCounts = new int[size];
        }
    }

    class CustomStats extends ModelStats {
        /**
         * Must keep no initializer: the superclass constructor calls the overridden resize before
         * subclass field initializers run, so an initializer would replace the maps built there.
         */
        public HashMap<String, Object>[] maps;

        /**
         * Runs ModelStats() implicitly, which reaches this class's resize(0) through dispatch, so
         * maps starts as an empty array, not null.
         */
        public CustomStats() {
        }

        public CustomStats(int size) {
            super(size);
        }

        @Override
        public void resize(int size) {
            super.resize(size);
            // Every slot gets its own empty HashMap, so callers can put entries without null
            // checks; size 3 gives three separate maps.
            maps = new HashMap[size];
            for (int i = 0; i < size; i ++) {
                maps[i] = new HashMap<>();
            }
        }
    }
}
