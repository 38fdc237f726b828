package com.valdanor.basiccomponent.titan;

import java.util.Map;

/**
 * Where Titan sends its metrics and errors.
 */
public interface ITitanReporter {
    ITitanReporter PLACEHOLDER_REPORTER = new ITitanReporter() {
        @Override
        public void titanSceneReport(int bizCode, int subCode, Map<String, String> stringTags, Map<String, String> stringValues,
                                     Map<String, Float> floatValues, Map<String, Long> longValues) {
        }

        @Override
        public void errorReport(int bizCode, int subCode, String reportJSONStr, Map<String, String> stringValues) {
        }
    };

    void titanSceneReport(int bizCode, int subCode, Map<String, String> stringTags, Map<String, String> stringValues,
                          Map<String, Float> floatValues, Map<String, Long> longValues);

    void errorReport(int bizCode, int subCode, String reportJSONStr, Map<String, String> stringValues);
}
