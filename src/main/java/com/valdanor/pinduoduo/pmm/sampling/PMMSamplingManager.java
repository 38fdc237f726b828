/*
 * Decides, for an item identified by metric type and id, whether it is sampled and by what factor
 * its count should be scaled back up. Configuration is read from ConfigManager at construction and
 * re-parsed whenever its key changes. calculateSampling selects the per-metric config, then
 * applies a global gate, a custom-rate gate for "400" only, and finally the per-id rate with its
 * strategy. Ids on a cold-start-only list are evaluated once at the initial parse and served from
 * samplingCache afterwards. Debug builds, test mode and an A/B flag turn sampling off.
 */
package com.valdanor.pinduoduo.pmm.sampling;

import android.text.TextUtils;
import android.util.Pair;

import com.melvetor.android.common.config.AimiGlobalConfig;
import com.valdanor.core.ab.AbTestManager;
import com.valdanor.config.ConfigChangeListener;
import com.valdanor.config.ConfigManager;
import com.valdanor.logger.Logger2;
import com.valdanor.pinduoduo.basekit.util.JsonFormatUtils;
import com.valdanor.pinduoduo.lifecycle2.MapUtils;
import com.valdanor.pinduoduo.pmm.PMMReport;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PMMSamplingManager {
    private static final String SAMPLING_TAG = "PddReport.PMMSamplingManager";
    private static final String SAMPLING_CONFIG_KEY = "pmm.pmm-metric-sampling";
    private static final String SAMPLING_KILLSWITCH_KEY = "ab_pmm_ignore_sampling_5700";

    /**
     * Keyed by metricType#id and filled only during the initial parse, never cleared, so those
     * results stay fixed for the process even after configuration changes.
     */
    private final Map<String, Pair<Boolean, Integer>> samplingCache = new ConcurrentHashMap<>();

    /**
     * Replaced wholesale on each successful parse; while it is null, every metric type is treated
     * as having no config.
     */
    private PMMSamplingConfig samplingConfig;
    /**
     * Computed once in initSampling; when true, isInSampling reports every non-empty id as sampled
     * with factor 1.
     */
    private boolean closeSampling;

    public static PMMSamplingManager getInstance() {
        if (instance == null) {
            instance = SingletonHolder.instance;
        }
        return instance;
    }

    private PMMSamplingManager() {
        initSampling();
    }

    private void initSampling() {
        parseSamplingConfig(ConfigManager.getInstance().getConfiguration(SAMPLING_CONFIG_KEY, ""), "init");
        ConfigManager.getInstance().registerListener(SAMPLING_CONFIG_KEY, new ConfigChangeListener() {
            @Override
            public void onConfigChanged(String key, String oldValue, String newValue) {
                // Re-reads the stored configuration rather than using newValue, and passes a
                // non-init opportunity so the cold-start cache is not rebuilt.
                if (SAMPLING_CONFIG_KEY.equals(key)) {
                    parseSamplingConfig(ConfigManager.getInstance().getConfiguration(SAMPLING_CONFIG_KEY, ""), "onConfigChanged");
                }
            }
        });
        closeSampling = AimiGlobalConfig.debuggable || PMMReport.getInstance().isTestMode();
        closeSampling = closeSampling || AbTestManager.getInstance().isFlowControl(SAMPLING_KILLSWITCH_KEY, false);
        Logger2.info(SAMPLING_TAG, "init, isCloseSampling: %b", closeSampling);
    }

    private void parseSamplingConfig(String samplingConfigStr, String opportunity) {
        try {
            Logger2.info(SAMPLING_TAG, "parsePMMSamplingConfig, samplingConfigStr: %s, opportunity: %s", samplingConfigStr, opportunity);
            PMMSamplingConfig samplingConfig = JsonFormatUtils.fromJson(samplingConfigStr, PMMSamplingConfig.class);
            // A null parse keeps the previous configuration instead of clearing it, and an
            // exception does the same.
            if (null == samplingConfig) {
                return;
            }
            this.samplingConfig = samplingConfig;
            // Cold-start results are computed only here, against the configuration in effect at
            // the initial parse.
            if ("init".equals(opportunity)) {
                parseColdStartOnlyConfigs();
            }
        } catch (Throwable throwable) {
            Logger2.error(SAMPLING_TAG, "parsePMMSamplingConfig throw " + throwable);
        }
    }

    /**
     * Only metric types "100", "200", "201" and "400" honour coldStartOnlyList.
     */
    private void parseColdStartOnlyConfigs() {
        cacheColdStartConfig("100");
        cacheColdStartConfig("200");
        cacheColdStartConfig("201");
        cacheColdStartConfig("400");
        Logger2.info(SAMPLING_TAG, "parseColdStartOnlyConfig: " + samplingCache);
    }

    private void cacheColdStartConfig(String metricType) {
        PMMModelConfig modelConfig = getModelConfig(metricType);
        if (null == modelConfig) {
            return;
        }
        List<String> coldStartOnlyList = modelConfig.getColdStartOnlyList();
        if (MapUtils.isEmpty(coldStartOnlyList)) {
            return;
        }
        for (String id : coldStartOnlyList) {
            // Passes extraRate 10000 so that, for "400", isCustomSampled always passes because
            // bucket values are below 10000, and the custom factor is 1.
            Pair<Boolean, Integer> sample = calculateSampling(metricType, id, SamplingUtil.TEN_THOUSAND);
            String samplingId = buildSamplingId(metricType, id);
            samplingCache.put(samplingId, sample);
        }
    }

    /*
     * @brief 计算 item 的采样结果
     * @param metricType : 指标类型
     * @param id         : 用于获取指定的 item 采样上报配置
     * @param extraRate  : 自定义采样率
     * @return Pair.first : 是否被采到
     * @return Pair.second: 采样放大倍数
     * @note 冷启动配置的 item 直接返回缓存的采样结果
     */
    public Pair<Boolean, Integer> isInSampling(String metricType, String id, int extraRate) {
        // The checks run in this order: empty id, then the kill switch, then the cold-start cache,
        // then a fresh calculation. Any exception reports the item as sampled with factor 1.
        try {
            if (TextUtils.isEmpty(id)) {
                return new Pair<>(false, 0);
            }
            if (closeSampling) {
                return new Pair<>(true, 1);
            }
            String samplingId = buildSamplingId(metricType, id);
            Pair<Boolean, Integer> sampling = samplingCache.get(samplingId);
            if (null != sampling) {
                return sampling;
            }
            return calculateSampling(metricType, id, extraRate);
        } catch (Exception e) {
            Logger2.error(SAMPLING_TAG, "isPMMInSampling throw e, type: %s, id: %s", metricType, id);
        }
        return new Pair<>(true, 1);
    }

    private Pair<Boolean, Integer> calculateSampling(String metricType, String id, int extraRate) {
        PMMModelConfig modelCfg = getModelConfig(metricType);
        if (null == modelCfg) {
            return new Pair<>(true, 1);
        }
        // Stays 1 when the id is exempt from the global gate, so the global rate has no part in
        // the factor.
        int globalMarginRate = 1;
        if (!modelCfg.isIgnoreGlobalSampling(id)) {
            int globalRate = modelCfg.getGlobalSamplingRate();
            // A zero global rate drops the item with factor 0 and keeps the division below from
            // dividing by zero.
            if (globalRate == 0) {
                return new Pair<>(false, 0);
            }
            // For example, a global rate of 2500 gives round(10000/2500) = 4, and 3000 gives
            // round(3.33) = 3.
            globalMarginRate = Math.round(SamplingUtil.TEN_THOUSAND / (float) globalRate);
            if (!SamplingUtil.isGlobalSampled(globalRate)) { // 全局采样
                return new Pair<>(false, globalMarginRate);
            }
        }
        // 自定义采样
        int extraMarginRate = 1;
        // Applies only to "400" with extraRate in [0, 10000]; any other value skips this gate and
        // leaves the custom factor at 1.
        if ("400".equals(metricType) && extraRate >= 0 && extraRate <= SamplingUtil.TEN_THOUSAND) {
            if (extraRate == 0 || !SamplingUtil.isCustomSampled(extraRate)) {
                return new Pair<>(false, 0);
            }
            // 如果被自定义采样，需要计算自定义数跟1W的比例，作为最后结果的放大基数
            extraMarginRate = Math.round(SamplingUtil.TEN_THOUSAND / (float) extraRate);
        }
        int samplingRate = modelCfg.getSamplingRate(id);
        // A zero per-id rate drops the item and reports only the global factor, leaving out the
        // custom factor.
        if (samplingRate == 0) { // 采样率为0时返回全局放大倍数
            return new Pair<>(false, globalMarginRate);
        }
        // 局部采样
        SamplingStrategyParams strategyParams = modelCfg.getSamplingStrategyParams(id);
        boolean isSampled;
        // With no strategy, the day-stable pid bucket decides. The algorithm "random" draws anew
        // per call, and any other algorithm hashes the configured identity and salts.
        if (null == strategyParams) {
            isSampled = SamplingUtil.isDefaultSampled(samplingRate);
        } else {
            if (SamplingUtil.SAMPLING_METHOD_RANDOM.equals(strategyParams.algorithm)) {
                isSampled = SamplingUtil.isRandomSampled(samplingRate);
            } else {
                isSampled = SamplingUtil.isSampledBySalt(samplingRate, strategyParams.fixedSalt,
                        strategyParams.identity, strategyParams.variableSalt);
            }
        }
        // 将采样率转换成比例然后四舍五入
        int marginRate = Math.round(SamplingUtil.TEN_THOUSAND / (float) samplingRate);
        // The three factors multiply: a per-id rate of 5000 (factor 2), a global rate of 2500
        // (factor 4) and a custom rate of 10000 (factor 1) give 8.
        return new Pair<>(isSampled, marginRate * globalMarginRate * extraMarginRate);
    }

    private String buildSamplingId(String metricType, String id) {
        return metricType + "#" + id;
    }

    private PMMModelConfig getModelConfig(String metricType) {
        if (samplingConfig == null) {
            return null;
        }
        // An unknown metric type returns null, and calculateSampling then samples the item with
        // factor 1.
        switch (metricType) {
            case "100":
                return samplingConfig.getApiConfig();
            case "200":
                return samplingConfig.getAppPageConfig();
            case "201":
                return samplingConfig.getWebPageConfig();
            case "300":
            case "301":
            case "302":
                return samplingConfig.getStaticConfig();
            case "400":
                return samplingConfig.getDefinedConfig();
            case "500":
                return samplingConfig.getApiErrorConfig();
            case "501":
                return samplingConfig.getResourceErrorConfig();
            case "502":
                return samplingConfig.getCustomErrorConfig();
            case "600":
                return samplingConfig.getFrontLogConfig();
            case "CONN_ACCESS":
                return samplingConfig.getConnAccessConfig();
            default:
                return null;
        }
    }

    private static class SingletonHolder {
        private static final PMMSamplingManager instance = new PMMSamplingManager();
    }

    private static PMMSamplingManager instance = null;

}
