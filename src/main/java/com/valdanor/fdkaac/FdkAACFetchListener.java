/*
 * Path callback that only logs the path it receives, at info level under a fixed tag.
 */
package com.valdanor.fdkaac;

import com.tencent.mars.xlog.PLog;
import com.valdanor.pinduoduo.dynamicso.DynamicSoUtil;

class FdkAACFetchListener implements DynamicSoUtil.SoPathCallback {
    private static final String TAG = "FdkAACFetchInfo";

    @Override
    public void accept(String soPath) {
        PLog.i(TAG, "fetch success,soName=" + soPath);
    }
}
