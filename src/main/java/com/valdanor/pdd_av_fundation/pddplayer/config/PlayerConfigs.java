/*
 * Resolves the PlayerConfig for a business and sub-business from an experiment JSON string, and
 * builds config keys from the stream-type prefix. getDynamicProtocol reads the string stored under
 * getCoreConfigKey and parses its business_player_type_configs list. It turns the first matching
 * entry into a config with that entry's play policy and a default buffer config plus the entry's
 * options. With no usable match it returns the default config for the video type.
 */
package com.valdanor.pdd_av_fundation.pddplayer.config;

import android.text.TextUtils;

import com.google.gson.reflect.TypeToken;
import com.valdanor.pdd_av_foundation.services.ExpConfigShell;
import com.valdanor.pdd_av_foundation.services.JsonFormatUtils;
import com.valdanor.pdd_av_fundation.pddplayer.protocol.BusinessConfig;
import com.valdanor.pdd_av_fundation.pddplayer.protocol.PlayerBufferConfig;
import com.valdanor.pdd_av_fundation.pddplayer.protocol.PlayerConfig;
import com.valdanor.pdd_av_fundation.pddplayer.protocol.StreamTypes;
import com.valdanor.pdd_av_fundation.pddplayer.util.PlayerLogger;

import java.util.List;

public class PlayerConfigs {
    private static final String TAG = "a";

    public static String getCoreConfigKey(int videoType) {
        return StreamTypes.getTypePrefix(videoType) + "pddplayer_core_config";
    }

    /**
     * A null model adds nothing: prefix "a_" and model "m1" give "a_" + type prefix +
     * "player_preloader_configm1", and a null model gives the same without "m1".
     */
    public static String getPreloaderConfigKey(String configPrefix, int videoType, String model) {
        return configPrefix + StreamTypes.getTypePrefix(videoType) + "player_preloader_config" + (model != null ? model : "");
    }

    public static PlayerConfig getDynamicProtocol(String biz, String subBiz, int videoType) {
        PlayerConfig config = null;
        String key = getCoreConfigKey(videoType);
        String json = ExpConfigShell.getInstance().getStringWithFallback(key, "");
        List<BusinessConfig> list = null;
        try {
            list = JsonFormatUtils.getInstance().fromJsonList(json, "business_player_type_configs", new TypeToken<List<BusinessConfig>>() {
            }.getType());
        } catch (Throwable e) {
            e.printStackTrace();
            PlayerLogger.e(TAG, "", "getDynamicProtocol error");
        }
        if (list != null) {
            // Entries are tried in list order, and the first one whose business and sub-business
            // both match wins.
            for (BusinessConfig businessConfig : list) {
                if (isBusinessMatch(biz, businessConfig.getBusinessId()) && isBusinessMatch(subBiz, businessConfig.getSubBusinessId())) {
                    config = new PlayerConfig();
                    config.setType(businessConfig.getPlayPolicy());
                    config.setBufferConfig(PlayerBufferConfig.newDefault().addOptions(businessConfig.getTronOptions()));
                    break;
                }
            }
        }

        if (config == null) {
            return PlayerConfig.createForType(videoType);
        }
        return config;
    }

    /**
     * A ref of "*" matches any target, null included; otherwise TextUtils.equals requires equal
     * strings or both null.
     */
    private static boolean isBusinessMatch(String target, String ref) {
        return TextUtils.equals("*", ref) || TextUtils.equals(target, ref);
    }
}
