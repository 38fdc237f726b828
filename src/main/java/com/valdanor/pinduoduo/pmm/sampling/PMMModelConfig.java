/*
 * Base for per-metric sampling configuration bound from JSON, with rates on a scale of 10000. It
 * holds the default and global rates, the list of ids exempt from the global gate and the
 * cold-start-only list. Per-id rate and strategy lookup are left to subclasses.
 */
package com.valdanor.pinduoduo.pmm.sampling;

import com.google.gson.annotations.SerializedName;
import com.valdanor.pinduoduo.lifecycle2.MapUtils;

import java.util.List;

public abstract class PMMModelConfig {
    @SerializedName(value = "default")
    private Integer defaultSamplingRate;

    @SerializedName(value = "global")
    private Integer globalSamplingRate;

    @SerializedName(value = "ignoreGlobalList")
    private List<String> ignoreGlobalList;

    @SerializedName(value = "coldStartOnlyList")
    private List<String> coldStartOnlyList;

    public int getDefaultSamplingRate() {
        // An absent rate becomes 10000, which samples every item with a scale factor of
        // round(10000/10000) = 1; the global getter below does the same.
        return defaultSamplingRate == null ? SamplingUtil.TEN_THOUSAND : defaultSamplingRate;
    }

    public int getGlobalSamplingRate() {
        return globalSamplingRate == null ? SamplingUtil.TEN_THOUSAND : globalSamplingRate;
    }

    public List<String> getIgnoreGlobalList() {
        return ignoreGlobalList;
    }

    public List<String> getColdStartOnlyList() {
        return coldStartOnlyList;
    }

    /**
     * Matches the id exactly as passed in; CustomErrorSamplingConfig overrides this to match on
     * the error type only.
     */
    public boolean isIgnoreGlobalSampling(String samplingId) {
        return !MapUtils.isEmpty(ignoreGlobalList) && ignoreGlobalList.contains(samplingId);
    }

    public abstract int getSamplingRate(String id);

    public abstract SamplingStrategyParams getSamplingStrategyParams(String id);
}
