/*
 * Builds the player option list for a play request. It merges a common option group chosen by
 * protocol and scenario with business-specific options chosen by protocol, business id and
 * sub-business id, then appends the protocol itself. Both parts are parsed from JSON config
 * strings through shared group and type parsers into PlayerOption objects. Parsed lists are cached
 * under the config key plus scenario or sub-business id, and a second map records which cache keys
 * each config key produced. Cache lookup and parse run under one lock, and a listener is
 * registered at most once per config key.
 */
package com.valdanor.pdd_av_foundation.playcontrol.policy.config;

import android.text.TextUtils;

import com.valdanor.pdd_av_foundation.services.ExpConfigService;
import com.valdanor.pdd_av_fundation.pddplayer.protocol.PlayerOption;
import com.valdanor.pdd_av_fundation.pddplayer.util.PlayerCoreConfig;
import com.valdanor.pdd_av_fundation.pddplayer.util.PlayerLogger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 播放器配置管理类
 * 管理AB配置和Setting配置
 */
public class PlayerOptionConfigManager {

    /**
     * Volatile so the double-checked creation below publishes a fully built instance to other
     * threads.
     */
    private static volatile PlayerOptionConfigManager instance;

    /**
     * Maps each config key to the cache keys built from it, for example one setting key to its
     * "_0" and "_1" scenario entries.
     */
    private final Map<String, List<String>> configKeyToCacheKeys = new ConcurrentHashMap<>();
    private final Map<String, List<PlayerOption>> optionsCache = new ConcurrentHashMap<>(); // 基于配置key和场景缓存
    // 注册过的监听器，避免相同配置重复注册
    private final Map<String, ExpConfigService.ExpListener> registeredListeners = new ConcurrentHashMap<>();
    // 使用显式锁
    private final ReentrantLock cacheLock = new ReentrantLock();

    private PlayerOptionConfigManager() {
    }

    public static PlayerOptionConfigManager getInstance() {
        if (instance == null) {
            synchronized (PlayerOptionConfigManager.class) {
                if (instance == null) {
                    instance = new PlayerOptionConfigManager();
                }
            }
        }
        return instance;
    }

    /**
     * The listener is stored only when listen() reports success, so a failed key is attempted
     * again on the next request.
     */
    private void registerListener(ConfigSource configSource) {
        if (!registeredListeners.containsKey(configSource.getKey())) {
            ExpConfigService.ExpListener listener = new ExpConfigService.ExpListener() {
            };
            if (configSource.listen(false, listener)) {
                PlayerLogger.i("PlayerConfigManager", "", "[registerListener] success, configKey: " + configSource.getKey());
                registeredListeners.put(configSource.getKey(), listener);
            } else {
                PlayerLogger.i("PlayerConfigManager", "", "[registerListener] fail, configKey: " + configSource.getKey());
            }
        }
    }

    /**
     * 通过bizId和scenario获取动态配置
     *
     * @param bizId    业务ID
     * @param scenario 场景
     * @return List<PlayerOption>
     */
    public List<PlayerOption> getPlayerOptions(String bizId, String subBizId, int scenario, int protocol) {
        // The result is never null and holds at least the play_protocol entry.
        PlayerLogger.i("PlayerConfigManager", "", "[getPlayerOptionConfig] bizId: " + bizId + " subBizId: " + subBizId + " scenario: " + scenario + " protocol: " + protocol);
        PlayerCoreConfig.getCoreName(scenario);

        List<PlayerOption> ret = mergePlayerOptions(protocol, scenario, bizId, subBizId);
        PlayerLogger.i("PlayerConfigManager", "", "[getPlayerOptionConfig] playerOption config size : " + ret.size());
        return ret;
    }

    private void registerListeners(ConfigSource[] configSources) {
        if (configSources != null) {
            for (ConfigSource configSource : configSources) { //listener注册
                registerListener(configSource);
            }
        }
    }

    private List<PlayerOption> mergePlayerOptions(int protocol, int scenario, String bizId, String subBizId) {
        List<PlayerOption> commonOpt = getCommonOptions(protocol, scenario);
        List<PlayerOption> specialOpt = getSpecialBizOptions(protocol, bizId, subBizId);
        // Order is common options, then business options, then play_protocol. The fresh list also
        // keeps callers from adding to the cached lists, whose contents are shared.
        List<PlayerOption> ret = new ArrayList<>();
        if (commonOpt != null) {
            ret.addAll(commonOpt);
        }
        if (specialOpt != null) {
            ret.addAll(specialOpt);
        }
        // 添加上层协议
        ret.add(new PlayerOption("play_protocol", 4, (long) protocol));
        return ret;
    }

    /**
     * Called with cacheLock held. An existing key list is extended in place and put back, and a
     * cache key already present is not added twice.
     */
    private void cacheOptions(List<PlayerOption> options, ConfigSource configSource, String cacheKey) {
        // 记录配置key与缓存key的对应关系
        List<String> list = configKeyToCacheKeys.get(configSource.getKey());
        if (list == null) {
            list = new ArrayList<>();
            list.add(cacheKey);
        } else {
            if (!list.contains(cacheKey)) {
                list.add(cacheKey);
            }
        }
        configKeyToCacheKeys.put(configSource.getKey(), list);
        optionsCache.put(cacheKey, options);
    }

    /**
     * 获取相同业务内，相同场景的通用配置
     *
     * @param protocol 协议
     * @param scenario 场景
     * @return List<PlayerOption>
     */
    private List<PlayerOption> getCommonOptions(int protocol, int scenario) {
        // Only protocols 1, 2 and 3 have a common setting key, and any other protocol gets null.
        ConfigSource configSource = null;
        if (protocol == 1) {
            configSource = new SettingConfigSource("player_base.pdd_player_setting");
        } else if (protocol == 2) {
            configSource = new SettingConfigSource("player_base.pdd_rtc_setting");
        } else if (protocol == 3) {
            configSource = new SettingConfigSource("player_base.pdd_rtc_low_setting");
        }
        if (configSource == null) return null;
        registerListener(configSource);

        // For example, protocol 1 and scenario 1 give the cache key
        // "player_base.pdd_player_setting_1".
        String cacheKey = configSource.getKey() + "_" + scenario;
        cacheLock.lock();
        try {
            List<PlayerOption> ret = optionsCache.get(cacheKey);
            if (ret != null) {
                return ret;
            }

            String settingValue = configSource.getValue();
            // An empty value or a JSON parse failure caches nothing, so the setting is read again
            // on every later call.
            if (!TextUtils.isEmpty(settingValue)) {
                try {
                    ret = parseCommonOptions(settingValue, scenario);
                    cacheOptions(ret, configSource, cacheKey);
                    PlayerLogger.i("PlayerConfigManager", "", "[getPlayerOptionConfig]find configKey: " + cacheKey + " playerOption config size : " + ret.size());
                    return ret;
                } catch (JSONException e) {
                    PlayerLogger.e("PlayerConfigManager", "", e.getMessage());
                }
            }
        } finally {
            cacheLock.unlock();
        }

        PlayerLogger.i("PlayerConfigManager", "", "[getPlayerOptionConfig] " + cacheKey + " no playerOption config");
        return null;
    }

    /**
     * Each protocol has an A/B source followed by a setting source. The first source with a cached
     * or parsable value wins, and the setting source is consulted only when the A/B one yields
     * nothing.
     */
    private List<PlayerOption> getSpecialBizOptions(int protocol, String bizId, String subBizId) {
        ConfigSource[] configSources = null;
        if (protocol == 1) {
            configSources = new ConfigSource[]{
                    new AbTestConfigSource("pinduoduo_Android.special_biz_config." + bizId),
                    new SettingConfigSource("special_biz_config." + bizId)
            };
        } else if (protocol == 2) {
            configSources = new ConfigSource[]{
                    new AbTestConfigSource("pinduoduo_Android.rtc_special_biz_config." + bizId),
                    new SettingConfigSource("rtc_special_biz_config." + bizId)
            };
        } else if (protocol == 3) {
            configSources = new ConfigSource[]{
                    new AbTestConfigSource("pinduoduo_Android.rtc_low_special_biz_config." + bizId),
                    new SettingConfigSource("rtc_low_special_biz_config." + bizId)
            };
        }

        if (configSources == null) return null;
        registerListeners(configSources);

        for (ConfigSource configSource : configSources) {
            // The cache key uses the sub-business id while the config key holds the business id.
            // For example, business "live" with sub-business "a" caches under
            // "pinduoduo_Android.special_biz_config.live_a".
            String cacheKey = configSource.getKey() + "_" + subBizId;
            cacheLock.lock();
            try {
                // 检查缓存
                List<PlayerOption> ret = optionsCache.get(cacheKey);
                if (ret != null) {
                    return ret;
                }

                String settingValue = configSource.getValue();
                if (!TextUtils.isEmpty(settingValue)) {
                    try {
                        // A parse that finds no matching entry still returns an empty list, which
                        // is cached and returned, so the setting source is not tried for that key.
                        ret = parseSubBusinessOptions(settingValue, subBizId);
                        cacheOptions(ret, configSource, cacheKey);
                        PlayerLogger.i("PlayerConfigManager", "", "[getPlayerOptionConfig]" + "find configKey: " + cacheKey + " playerOption config size : " + ret.size());
                        return ret;
                    } catch (JSONException e) {
                        PlayerLogger.e("PlayerConfigManager", "", e.getMessage());
                    }
                }

            } finally {
                cacheLock.unlock();
            }
        }

        PlayerLogger.i("PlayerConfigManager", "", "[getPlayerOptionConfig] specialBiz no playerOption config");
        return null;
    }

    private List<PlayerOption> parseCommonOptions(String configValue, int scenario) throws JSONException {
        JSONObject obj = new JSONObject(configValue);
        List<PlayerOption> retList = new ArrayList<>();
        String scenarioStr = null;
        // Scenarios 0 and 2 share the live group, 1 reads video and 3 reads audio. Any other
        // scenario picks no group name.
        if (scenario == 0 || scenario == 2) {
            scenarioStr = "live_common_setting";
        } else if (scenario == 1) {
            scenarioStr = "video_common_setting";
        } else if (scenario == 3) {
            scenarioStr = "audio_common_setting";
        }

        return parseOptionGroups(obj.optJSONObject(scenarioStr), retList);
    }

    private List<PlayerOption> parseSubBusinessOptions(String configValue, String subBizId) throws JSONException {
        JSONObject obj = new JSONObject(configValue);
        List<PlayerOption> retList = new ArrayList<>();
        // Ids are collapsed to one known name by substring. For example, "home_first_video_2"
        // becomes "first_video", and other ids are looked up as given.
        if (subBizId.contains("first_video")) {
            subBizId = "first_video";
        } else if (subBizId.contains("next_video")) {
            subBizId = "next_video";
        } else if (subBizId.contains("music_pict")) {
            subBizId = "music_pict";
        }
        JSONObject jsonObject = obj.optJSONObject("sub_business_list");
        if (jsonObject != null) {
            // An exact sub-business entry takes priority, and "*" is the fallback. With neither,
            // or with no sub_business_list, the result is an empty list.
            if (jsonObject.has(subBizId)) {
                retList = parseOptionGroups(jsonObject.optJSONObject(subBizId), retList);
            } else if (jsonObject.has("*")) {
                retList = parseOptionGroups(jsonObject.optJSONObject("*"), retList);
            }
        }
        return retList;
    }

    private List<PlayerOption> parseOptionGroups(JSONObject parent, List<PlayerOption> retList) {
        if (parent == null) {
            return retList;
        }
        for (Iterator<String> it = parent.keys(); it.hasNext(); ) {
            String groupWithTypeKey = it.next();
            // A key must split into exactly three parts on "_": group, an ignored middle part, and
            // type. For example, "codec_opt_int" gives group codec and type int, while
            // "player_int" has two parts and is skipped.
            String[] keySplit = groupWithTypeKey.split("_");
            JSONObject groupObject = parent.optJSONObject(groupWithTypeKey);
            if (keySplit.length == 3) {
                String groupKey = keySplit[0];
                String typeKey = keySplit[2];
                retList = parseTypedOptions(groupObject, groupKey, retList, typeKey);
            }
        }
        return retList;
    }

    private List<PlayerOption> parseTypedOptions(JSONObject optionsGroup, String groupKey, List<PlayerOption> retList, String typeKey) {
        if (optionsGroup != null) {
            int categoryId = getCategoryId(groupKey);
            for (Iterator<String> it = optionsGroup.keys(); it.hasNext(); ) {
                String optionName = it.next();
                PlayerOption option = null;
                switch (typeKey) {
                    case "int":
                        // optInt yields 0 for a missing or non-numeric value and truncates
                        // decimals, so 3.7 becomes 3, and the result is then widened to long.
                        long int_value = (long) optionsGroup.optInt(optionName);
                        option = new PlayerOption(optionName, categoryId, int_value);
                        break;
                    case "string":
                        String str_value = optionsGroup.optString(optionName);
                        option = new PlayerOption(optionName, categoryId, str_value);
                        break;
                    case "float":
                        // optDouble is narrowed to float, so very precise values lose digits.
                        float float_value = (float) optionsGroup.optDouble(optionName);
                        option = new PlayerOption(optionName, categoryId, float_value);
                        break;
                }
                retList.add(option);
            }
        }
        return retList;
    }

    private int getCategoryId(String groupKey) {
        // The group names map to fixed category ids, with swr at 5 and player at 4. An unknown
        // group falls to 0.
        switch (groupKey) {
            case "format":
                return 1;
            case "codec":
                return 2;
            case "sws":
                return 3;
            case "swr":
                return 5;
            case "player":
                return 4;
            default:
                return 0;
        }
    }
}
