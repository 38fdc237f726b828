package com.valdanor.pinduoduo.apm.callback;

import com.valdanor.pinduoduo.apm.common.base.ExtraInfoProvider;

/**
 * Told when the process receives an ANR signal; its extra info goes into the ANR report.
 */
public interface AnrCallback extends ExtraInfoProvider {
    default void onAnr() {
    }
}
