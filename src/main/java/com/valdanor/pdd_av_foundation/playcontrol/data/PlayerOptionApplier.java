/*
 * Fetches the option list configured for a PlayControlState's business, sub-business, scenario and
 * cache mode from PlayerOptionConfigManager. It applies two named entries directly through state
 * setters and hands the remaining entries back to the state as its player options.
 */
package com.valdanor.pdd_av_foundation.playcontrol.data;

import com.valdanor.pdd_av_foundation.playcontrol.controller.PlayControlState;
import com.valdanor.pdd_av_foundation.playcontrol.policy.config.PlayerOptionConfigManager;
import com.valdanor.pdd_av_fundation.pddplayer.protocol.PlayerOption;

import java.util.ArrayList;
import java.util.List;

/**
 * 将PlayerOption的配置项，转换为PlayControlState对应的定义
 */
public class PlayerOptionApplier {
    private PlayControlState config;

    public PlayerOptionApplier(PlayControlState playConfig) {
        config = playConfig;
    }

    /**
     * 应用PlayerOption
     * 1、src json key: force_use_flv
     * 2、src json key: config_id
     * 其余配置项交给PlayControlState
     */
    public void applyOptions() {
        // With no state there is nothing to read the lookup keys from or write results to.
        if (null == config) {
            return;
        }
        List<PlayerOption> playerOptionList = PlayerOptionConfigManager.getInstance().getPlayerOptions(config.getBusinessId(),
                config.getSubBusinessId(), config.getPlayScenario(), config.getCacheMode());
        // A null or empty list returns before setPlayerOptions, so the state's existing options
        // stay as they were.
        if (null == playerOptionList || 0 == playerOptionList.size()) {
            return;
        }
        List<PlayerOption> filterOptionList = new ArrayList<>();
        for (int index = 0; index < playerOptionList.size(); index++) {
            PlayerOption playerOption = playerOptionList.get(index);
            // An option with a null longVal joins the passed-on list even when its name matches.
            // Example: force_use_flv with longVal 1 sets full screen true, and any other number
            // sets it false.
            if (null != playerOption.longVal
                    && "force_use_flv".equals(playerOption.optName)) {
                config.setFullScreen(1 == playerOption.longVal.intValue());
            } else if ("config_id".equals(playerOption.optName) && null != playerOption.longVal) {
                // The config_id value is written unchanged as the start position.
                config.setStartPosition(playerOption.longVal.longValue());
            } else {
                filterOptionList.add(playerOption);
            }
        }

        config.setPlayerOptions(filterOptionList);
    }
}
