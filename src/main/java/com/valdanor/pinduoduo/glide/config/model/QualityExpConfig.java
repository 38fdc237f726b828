/*
 * Gson model for one JSON object whose quality_exp_config key holds a map from string keys to
 * QualityExpPageSnModel entries; the map is null when that key is absent.
 */
package com.valdanor.pinduoduo.glide.config.model;

import com.google.gson.annotations.SerializedName;

import java.util.Map;

public class QualityExpConfig {
    @SerializedName("quality_exp_config")
    Map<String, QualityExpPageSnModel> qualityExpConfig;

    public Map<String, QualityExpPageSnModel> getQualityExpConfig() {
        return qualityExpConfig;
    }

    public void setQualityExpConfig(Map<String, QualityExpPageSnModel> qualityExpConfig) {
        this.qualityExpConfig = qualityExpConfig;
    }
}
