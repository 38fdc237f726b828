package com.valdanor.pinduoduo.basekit.util;

import android.app.PddActivityThread;

import com.valdanor.pinduoduo.basekit.BaseKit;

/**
 * Start-up of the base kit, run once the user has agreed to the privacy terms.
 */
public class BaseKitUtil {

    public static void init() {
        if (BaseKit.context == null) {
            BaseKit.context = PddActivityThread.getApplication();
        }
    }
}
