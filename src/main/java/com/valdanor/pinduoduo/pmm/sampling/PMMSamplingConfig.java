/*
 * Top-level JSON model of the sampling configuration, where each metric-type key such as "100" or
 * "CONN_ACCESS" binds one per-metric config. A key missing from the JSON leaves its field null.
 * For that metric type, PMMSamplingManager.calculateSampling then reports every item as sampled
 * with factor 1.
 */
package com.valdanor.pinduoduo.pmm.sampling;

import com.google.gson.annotations.SerializedName;

public class PMMSamplingConfig {
    @SerializedName(value = "100")
    private CommonSamplingConfig apiConfig;

    @SerializedName(value = "200")
    private CommonSamplingConfig appPageConfig;

    @SerializedName(value = "201")
    private CommonSamplingConfig webPageConfig;

    @SerializedName(value = "300")
    private CommonSamplingConfig staticConfig;

    @SerializedName(value = "400")
    private CommonSamplingConfig definedConfig;

    @SerializedName(value = "500")
    private CommonSamplingConfig apiErrorConfig;

    @SerializedName(value = "501")
    private CommonSamplingConfig resourceErrorConfig;

    /**
     * Only this entry is bound to CustomErrorSamplingConfig, so ids under "502" are split into
     * errorType#errorCode.
     */
    @SerializedName(value = "502")
    private CustomErrorSamplingConfig customErrorConfig;

    @SerializedName(value = "600")
    private CommonSamplingConfig frontLogConfig;

    @SerializedName(value = "CONN_ACCESS")
    private CommonSamplingConfig connAccessConfig;

    /**
     * The getters return the bound objects directly; PMMSamplingManager.getModelConfig picks one
     * per metric type and also routes "301" and "302" to the "300" config.
     */
    public CommonSamplingConfig getApiConfig() {
        return apiConfig;
    }

    public CommonSamplingConfig getAppPageConfig() {
        return appPageConfig;
    }

    public CommonSamplingConfig getWebPageConfig() {
        return webPageConfig;
    }

    public CommonSamplingConfig getStaticConfig() {
        return staticConfig;
    }

    public CommonSamplingConfig getDefinedConfig() {
        return definedConfig;
    }

    public CommonSamplingConfig getApiErrorConfig() {
        return apiErrorConfig;
    }

    public CommonSamplingConfig getResourceErrorConfig() {
        return resourceErrorConfig;
    }

    public CustomErrorSamplingConfig getCustomErrorConfig() {
        return customErrorConfig;
    }

    public CommonSamplingConfig getFrontLogConfig() {
        return frontLogConfig;
    }

    public CommonSamplingConfig getConnAccessConfig() {
        return connAccessConfig;
    }
}
