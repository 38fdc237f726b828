/*
 * An IOException that carries a ConfigErrorCode and a FailureResult, so config failures can travel
 * through IOException-based callbacks while UpgradeFreezer reads the failure action.
 */
package com.valdanor.pinduoduo.arch.config.mango.error;

import java.io.IOException;

public class ConfigException extends IOException {

    public ConfigErrorCode errorCode;
    public FailureResult failureResult;
    public String message;

    private ConfigException(ConfigErrorCode code, FailureResult action, String msg) {
        super(msg != null? msg: "");
        this.errorCode = code;
        // A null action becomes NO_MORE, so failureResult is never null and recordFailure can read
        // its action directly.
        this.failureResult = action != null ? action: FailureResult.noMore();
        this.message = msg;
    }

    public static ConfigException create(ConfigErrorCode errorCode) {
        return createFull(errorCode, FailureResult.noMore(), null);
    }

    public static ConfigException createFull(ConfigErrorCode errorCode, FailureResult action, String msg) {
        return new ConfigException(errorCode, action, msg != null ? msg : "");
    }

    public static ConfigException createWithMessage(ConfigErrorCode code, String msg) {
        return createFull(code, FailureResult.noMore(), msg);
    }
}
