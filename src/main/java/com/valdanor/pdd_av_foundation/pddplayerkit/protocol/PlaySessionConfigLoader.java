package com.valdanor.pdd_av_foundation.pddplayerkit.protocol;

import android.text.TextUtils;

import com.google.gson.reflect.TypeToken;
import com.valdanor.pdd_av_foundation.services.ExpConfigShell;
import com.valdanor.pdd_av_foundation.services.JsonFormatUtils;
import com.valdanor.pdd_av_fundation.pddplayer.config.PlayerConfigs;
import com.valdanor.pdd_av_fundation.pddplayer.protocol.BusinessConfig;
import com.valdanor.pdd_av_fundation.pddplayer.util.PlayerLogger;

import java.util.List;

/**
 * Loads the preloader's session config: the JSON list under the preloader config key of the
 * video type, with the model suffix, and the first entry whose business and sub-business match
 * ("*" matching any). Null when the config is empty, unreadable or has no match.
 */
public class PlaySessionConfigLoader {

    private static final String TAG = "PlaySessionConfigLoader";

    public static BusinessConfig loadPlaySessionConfig(String biz, String subBiz, int videoType, String modelSuffix) {
        String key = PlayerConfigs.getPreloaderConfigKey("", videoType, modelSuffix);
        String json = ExpConfigShell.getInstance().getStringWithFallback(key, "");
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        List<BusinessConfig> list = null;
        try {
            list = JsonFormatUtils.getInstance().fromJsonList(json, "business_player_type_configs", new TypeToken<List<BusinessConfig>>() {
            }.getType());
        } catch (Throwable e) {
            PlayerLogger.e(TAG, "", "loadPlaySessionConfig error " + key);
        }
        if (list == null) {
            return null;
        }
        for (BusinessConfig config : list) {
            if (isMatch(biz, config.getBusinessId()) && isMatch(subBiz, config.getSubBusinessId())) {
                return config;
            }
        }
        return null;
    }

    private static boolean isMatch(String target, String ref) {
        return TextUtils.equals("*", ref) || TextUtils.equals(target, ref);
    }
}
