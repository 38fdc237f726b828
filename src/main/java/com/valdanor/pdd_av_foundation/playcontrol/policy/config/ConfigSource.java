/*
 * Common contract for one config key: read its current string value and register a listener,
 * returning whether registration succeeded.
 */
package com.valdanor.pdd_av_foundation.playcontrol.policy.config;

import com.valdanor.pdd_av_foundation.services.ExpConfigService;

/**
 * 配置来源接口，用于统一abtest和setting开关
 * 统一数据源，支持多来源
 */
public interface ConfigSource {

    String getKey();

    String getValue();

    /**
     * The option manager stores the listener only when this returns true, so a false result lets
     * registration be tried again on the next request.
     */
    boolean listen(boolean ignoreChange, ExpConfigService.ExpListener listener);
}
