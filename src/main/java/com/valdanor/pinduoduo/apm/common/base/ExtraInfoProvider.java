/*
 * Supplies extra string pairs for a throwable; unless getDefaultExtraInfo is overridden, both
 * methods return null.
 */
package com.valdanor.pinduoduo.apm.common.base;

import java.util.Map;

public interface ExtraInfoProvider {

    default Map<String, String> getExtraInfo(Throwable throwable) {
        return getDefaultExtraInfo();
    }

    default Map<String, String> getDefaultExtraInfo() {
        return null;
    }

}
