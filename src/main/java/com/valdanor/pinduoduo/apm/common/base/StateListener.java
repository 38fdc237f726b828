/*
 * Callbacks for reporting an operation's failure, with a code and message, or its completion.
 */
package com.valdanor.pinduoduo.apm.common.base;

public interface StateListener {

    void onError(int errorCode, String errorMsg);

    void onFinish();
}
