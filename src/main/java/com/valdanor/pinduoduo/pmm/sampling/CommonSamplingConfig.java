/*
 * Looks up per-id sampling rates and strategy parameters in two JSON-bound maps. When a map is
 * absent or has no entry for the id, the rate falls back to the inherited default and the strategy
 * falls back to null.
 */
package com.valdanor.pinduoduo.pmm.sampling;

import com.google.gson.annotations.SerializedName;

import java.util.Map;

public class CommonSamplingConfig extends PMMModelConfig {

    @SerializedName(value = "config")
    private Map<String, Integer> rates;

    @SerializedName(value = "strategyConfig")
    private Map<String, SamplingStrategyParams> strategies;

    @Override
    public int getSamplingRate(String id) {
        if (rates != null && rates.containsKey(id)) {
            return rates.get(id);
        }
        return getDefaultSamplingRate();
    }

    @Override
    public SamplingStrategyParams getSamplingStrategyParams(String id) {
        if (strategies != null && strategies.containsKey(id)) {
            return strategies.get(id);
        }
        return null;
    }
}
