/*
 * Receives a crash's ExceptionBean through onCrash, a no-op by default, beside ExtraInfoProvider's
 * hooks.
 */
package com.valdanor.pinduoduo.apm.callback;

import com.valdanor.pinduoduo.apm.common.base.ExtraInfoProvider;
import com.valdanor.pinduoduo.apm.crash.data.ExceptionBean;

public interface JavaCrashCallback extends ExtraInfoProvider {
    default void onCrash(ExceptionBean bean) {
    }
}
