/*
 * Resolves sampling rates and strategies for ids of the form errorType#errorCode from maps keyed
 * by error type, each holding a nested map keyed by error code. A lookup splits the id at its
 * first '#' and tries the code entry first, then the type-wide value. Failing that, it falls back
 * to the inherited default rate, or to null for the strategy. Any exception during splitting or
 * lookup is logged and treated as a miss.
 */
package com.valdanor.pinduoduo.pmm.sampling;

import com.google.gson.annotations.SerializedName;
import com.valdanor.logger.Logger2;
import com.valdanor.pinduoduo.lifecycle2.MapUtils;

import java.util.List;
import java.util.Map;

public class CustomErrorSamplingConfig extends PMMModelConfig {
    private static final String SAMPLING_TAG = "CustomErrorSamplingConfig";

    @SerializedName(value = "config")
    Map<String, ErrorRateConfig> configMap;

    @SerializedName(value = "strategyConfig")
    Map<String, ErrorStrategyConfig> strategyMap;

    @Override
    public int getSamplingRate(String samplingId) {
        int samplingRate;
        try {
            // An id without '#' makes indexOf return -1, so substring(0, -1) throws and the catch
            // below leads to the default rate. For example, "A#7" gives type "A" and code "7".
            String errorType = samplingId.substring(0, samplingId.indexOf("#"));
            String errorCode = samplingId.substring(samplingId.indexOf("#") + 1);
            if (configMap != null && configMap.containsKey(errorType)) {
                ErrorRateConfig errorConfig = configMap.get(errorType);
                Map<String, Integer> errorCodeConfig = errorConfig.errorCodeRates;
                if (errorCodeConfig != null && errorCodeConfig.containsKey(errorCode)) {
                    return errorCodeConfig.get(errorCode);
                } else if (errorConfig.defaultRate != null) {
                    return errorConfig.defaultRate;
                }
            }
        } catch (Throwable error) {
            Logger2.error(SAMPLING_TAG, "getSamplingRate throw:%s, samplingId:%s", error.toString(), samplingId);
        }
        samplingRate = getDefaultSamplingRate();
        return samplingRate;
    }

    @Override
    public SamplingStrategyParams getSamplingStrategyParams(String samplingId) {
        try {
            String errorType = samplingId.substring(0, samplingId.indexOf("#"));
            String errorCode = samplingId.substring(samplingId.indexOf("#") + 1);
            if (strategyMap != null && strategyMap.containsKey(errorType)) {
                ErrorStrategyConfig errorConfig = strategyMap.get(errorType);
                Map<String, SamplingStrategyParams> errorCodeStrategy = errorConfig.errorCodeStrategies;
                if (errorCodeStrategy != null && errorCodeStrategy.containsKey(errorCode)) {
                    return errorCodeStrategy.get(errorCode);
                } else {
                    // A known type with no matching code returns its default strategy even when
                    // that is null, and calculateSampling then uses default sampling.
                    return errorConfig.defaultStrategy;
                }
            }
        } catch (Throwable error) {
            Logger2.error(SAMPLING_TAG, "getSamplingRate throw:%s, samplingId:%s", error.toString(), samplingId);
        }
        return null;
    }

    @Override
    public boolean isIgnoreGlobalSampling(String samplingId) {
        try {
            List<String> ignoreGlobalSamplingConfig = getIgnoreGlobalList();
            String errorType = samplingId.substring(0, samplingId.indexOf("#"));
            // Matches on the error type rather than the whole id, so listing "A" exempts "A#7",
            // "A#8" and every other code of that type from the global gate.
            return !MapUtils.isEmpty(ignoreGlobalSamplingConfig) && ignoreGlobalSamplingConfig.contains(errorType);
        } catch (Throwable error) {
            Logger2.error(SAMPLING_TAG, "isIgnoreGlobalSampling throw:%s, samplingId:%s", error.toString(), samplingId);
        }
        return false;
    }


    /**
     * Rates for one error type: a per-code map, plus a type-wide rate used when the code has no
     * entry.
     */
    static class ErrorRateConfig {
        @SerializedName(value = "sampling")
        private Integer defaultRate;

        @SerializedName(value = "errorCodes")
        private Map<String, Integer> errorCodeRates;
    }

    /**
     * Strategies for one error type: a per-code map, plus a default used for codes with no entry.
     */
    static class ErrorStrategyConfig {
        @SerializedName(value = "default")
        private SamplingStrategyParams defaultStrategy;

        @SerializedName(value = "errorCodes")
        private Map<String, SamplingStrategyParams> errorCodeStrategies;
    }
}
